/*
 * Builds one row for a member list, like the blocked-member row but with an extra distance or
 * location line. init inflates the layout and caches every view once. setMember then fills the
 * name, job title and company. It turns the member's distance string into either a rounded
 * distance with a metre or kilometre unit, or a "city, country" label, and then starts the
 * thumbnail load. Only one of the two info containers is left visible after each call, and a null
 * member leaves the row unchanged.
 */
package nz.co.prinotor.fragments.members.cells;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdelix.toolkit.logging.RLog;
import com.evdelix.toolkit.string.StringHelper;

import nz.co.prinotor.R;
import nz.co.prinotor.customViews.UniversalImageLoadingListenerCircle;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.ImageManager;

public class MemberCell extends RelativeLayout {
    private static final String TAG = "MemberCell";
    private KEAMember member;

    private TextView topHeader, secondHeader, thirdHeader, distance, distanceUnit, locInfoText;
    private ImageView orgIcon, pinIcon;
    private ProgressBar spinner;
    private LinearLayout textContainer;
    private RelativeLayout distInfoContainer;
    private RelativeLayout locInfoContainer;


    public MemberCell(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.listview_layout_members_fragment, this);
        topHeader = (TextView) findViewById(R.id.topHeader);
        secondHeader = (TextView) findViewById(R.id.secondHeader);
        thirdHeader = (TextView) findViewById(R.id.thirdHeader);
        orgIcon = (ImageView) findViewById(R.id.icon);
        spinner = (ProgressBar) findViewById(R.id.loading);
        distance = (TextView) findViewById(R.id.distanceNumberText);
        textContainer = (LinearLayout) findViewById(R.id.textContainer);
        distanceUnit = (TextView) findViewById(R.id.measurementText);
        distInfoContainer = (RelativeLayout) findViewById(R.id.distInfo);
        locInfoContainer = (RelativeLayout) findViewById(R.id.locationInfo);
        locInfoText = (TextView) findViewById(R.id.cityAndCountry);
        pinIcon = (ImageView) findViewById(R.id.pinIcon);

    }

    public void setMember(KEAMember member) {
        if (member != null) {
            this.member = member;

            // A name that fails StringHelper.notNull shows the fixed text "Unknown Name" instead.
            if (StringHelper.notNull(member.getFullname())) {
                topHeader.setText(member.getFullname());
            } else {
                topHeader.setText("Unknown Name");
            }

            secondHeader.setText(StringHelper.optString(member.jobTitle));
            thirdHeader.setText(StringHelper.optString(member.company));

            String distanceString = "";
            // A null or empty distance string keeps 0.0, which lands in the metre branch and shows
            // "0" with "m away".
            double distanceKm = 0.0;

            if (member.distance != null && !member.distance.equals("")) {
                distanceKm = Double.parseDouble(member.distance);
            }

            // noDist switches the row to the city and country label, and km picks the unit text
            // below. Both start false, so a value that matches no branch (a negative number other
            // than -1) shows an empty number with "m away".
            boolean noDist = false;
            boolean km = false;

            double distanceValue;
            float roundedValue;

            if(distanceKm == -1) {
                // Used to set the string to a city, country pair
                noDist = true;
            }
            else if (distanceKm >= 0 && distanceKm < 1) {

                // Under 1 km the value is rounded to the nearest 0.05 km and shown in metres. For
                // example, 0.37 becomes 7.4, rounds to 7, divides back to 0.35 km and prints
                // "350".
                distanceValue = distanceKm;
                distanceValue = distanceValue * 20;
                roundedValue = Math.round(distanceValue);
                distanceValue = roundedValue / 20;
                distanceValue = distanceValue * 1000; // Convert to meters
                distanceString = String.format("%.0f", distanceValue);

            } else if (distanceKm >= 1 && distanceKm < 10) {

                // From 1 to under 10 km the value is rounded to the nearest half kilometre with
                // one decimal. For example, 3.3 becomes 6.6, rounds to 7 and prints "3.5" with "km
                // away".
                distanceValue = distanceKm;
                distanceValue = distanceValue * 2;
                roundedValue = Math.round(distanceValue);
                distanceValue = roundedValue / 2;
                distanceString = String.format("%.1f", distanceValue);

                km = true;
            } else if (distanceKm >= 10 && distanceKm < 99) {

                // From 10 to under 99 km the value is rounded to the nearest whole kilometre, so
                // 42.6 prints "43". The multiply and divide by 1 leave the value unchanged.
                distanceValue = distanceKm;
                distanceValue = distanceValue * 1;
                roundedValue = Math.round(distanceValue);
                distanceValue = roundedValue / 1;
                distanceString = String.format("%.0f", distanceValue);

                km = true;
            } else if (distanceKm >= 99 && distanceKm < 200) {

                // From 99 to under 200 km, multiplying by 0.02 and dividing back rounds to the
                // nearest 50 km. For example, 137 becomes 2.74, rounds to 3 and prints "150".
                distanceValue = distanceKm;
                distanceValue = distanceValue * .02f;
                roundedValue = Math.round(distanceValue);
                distanceValue = roundedValue / .02f;
                distanceString = String.format("%.0f", distanceValue);

                km = true;
            } else if (distanceKm >= 200) {

                // At 200 km or more the row shows the city and country when both are non-empty.
                // Otherwise it uses the same 50 km rounding, so 263 becomes 5.26, rounds to 5 and
                // prints "250".
                if(!TextUtils.isEmpty(member.city) && !TextUtils.isEmpty(member.country)){
                    noDist = true;
                }
                else{
                    distanceValue = distanceKm;
                    distanceValue = distanceValue * .02f;
                    roundedValue = Math.round(distanceValue);
                    distanceValue = roundedValue / .02f;
                    distanceString = String.format("%.0f", distanceValue);

                    km = true;
                }
            }

            // Distance mode shows the distance container, hides the location container and fills
            // in the number and unit. Location mode below does the reverse.
            if (!noDist) {
                distInfoContainer.setVisibility(View.VISIBLE);
                locInfoContainer.setVisibility(View.GONE);
                distance.setText(distanceString);

                if (km) {
                    distanceUnit.setText("km away");
                } else {
                    distanceUnit.setText("m away");
                }
            } else {
                distInfoContainer.setVisibility(View.GONE);
                locInfoContainer.setVisibility(View.VISIBLE);

                // Format current location with no null/empty strings
                String current_city = member.city != null ? member.city.trim() : "";
                // Both parts are trimmed and a null becomes empty. In the check below, the literal
                // text "null" counts the same as an empty part.
                String current_country = member.country != null ? member.country.trim() : "";

                // Any empty or "null" part rejects the pair, and the label falls back to "Unknown
                // Location". Otherwise the trimmed parts are joined, so city " Paris" and country
                // "France" give "Paris, France".
                if (TextUtils.isEmpty(current_city) || current_city.equals("null")
                        || TextUtils.isEmpty(current_country) || current_country.equals("null")) {

                    // Current Location is bad.
                    // Format location with no null/empty strings
                    String location_city = member.city != null ? member.city.trim() : "";
                    String location_country = member.country != null ? member.country.trim() : "";

                    if (TextUtils.isEmpty(location_city) || location_city.equals("null")
                            || TextUtils.isEmpty(location_country) || location_country.equals("null")) {

                        // Location is invalid. Set to unknown.
                        locInfoText.setText("Unknown Location");
                    } else {
                        // Location is valid. Set it.
                        RLog.e("Setting location text", location_city + ", " + location_country);
                        locInfoText.setText(location_city + ", " + location_country);

                        locInfoContainer.setVisibility(View.VISIBLE);
                        pinIcon.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Valid Current Location. Set it.
                    RLog.e("Setting current text", current_city + ", " + current_country);
                    locInfoText.setText(current_city + ", " + current_country);

                }
            }

            // Uses the same thumbnail path as the blocked row, but loads it with
            // UniversalImageLoadingListenerCircle instead of the blocked variant.
            String imageUrl = "https://www.app-host.example/images/user/thumb/"
                    + member.image;
            ImageManager.getInstance().displayImage(imageUrl, orgIcon,
                    new UniversalImageLoadingListenerCircle(spinner));
        }
    }

}
