/*
 * Draws one event row with a title, a formatted start date, the location address and a thumbnail.
 * setEvent runs on every bind, including on recycled cells, so it sets every text, colour and
 * image each time. Featured events take the caller's colour for the title and both icons; the
 * others are set back to black.
 */
package nz.co.prinotor.fragments.events;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nz.co.prinotor.R;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.UniversalImageLoadingListener;
import nz.co.prinotor.managers.ImageManager;

public class EventCell extends RelativeLayout {

    private static final String TAG = "EventCell";
    private TextView topHeader;
    private TextView secondHeader;
    private TextView thirdHeader;
    private ImageView orgIcon;
    private ProgressBar spinner;

    private ImageView calendarIcon;
    private ImageView locationIcon;

    private Event event;

    public EventCell(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the row layout into this view and caches its children once, so setEvent only has to
     * update them.
     */
    private void init() {
        inflate(getContext(), R.layout.listview_layout_events_fragment, this);

        topHeader = (TextView) findViewById(R.id.eventTitle);
        secondHeader = (TextView) findViewById(R.id.eventDate);
        thirdHeader = (TextView) findViewById(R.id.eventLocation);
        orgIcon = (ImageView) findViewById(R.id.icon);
        spinner = (ProgressBar) findViewById(R.id.loading);
        calendarIcon = (ImageView) findViewById(R.id.eventDateAndTimeIcon);
        locationIcon = (ImageView) findViewById(R.id.eventLocationIcon);
    }

    public void setEvent(Event event, String featuredColour) {
        if (event != null) {
            this.event = event;

            boolean trimHeader = false;
            // Small and normal screen sizes trim the title; larger size classes show it whole.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                trimHeader = true;
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                trimHeader = true;
            }

            String title = event.getTitle();
            if (trimHeader) {
                // A title longer than the limit is cut to exactly the limit and gets "..."
                // appended, so the shown text is the limit plus three characters.
                if (title.length() > AppConstants.HEADER_CHARACTER_LIMIT) {
                    title = title.substring(0,
                            AppConstants.HEADER_CHARACTER_LIMIT);
                    title += "...";
                }
            }

            topHeader.setText(title);

            secondHeader.setText(createDate(event));

            thirdHeader.setText(event.getLocationAddress());

            // Only the exact string "1" counts as featured. The colour string must be one that
            // Color.parseColor accepts, or it throws IllegalArgumentException.
            if (event.getFeatured().equals("1")) {
                int color = Color.parseColor(featuredColour);
                topHeader.setTextColor(color);
                // mutate gives this view its own drawable state, so the filter does not also tint
                // the same icon in other rows that share it.
                calendarIcon.getDrawable().mutate()
                        .setColorFilter(new LightingColorFilter(color, color));
                locationIcon.getDrawable().mutate()
                        .setColorFilter(new LightingColorFilter(color, color));
            } else {
                // Non-featured rows are set back explicitly because a recycled cell may still
                // carry a featured tint.
                int color = getResources().getColor(R.color.black);
                topHeader.setTextColor(color);
                calendarIcon.getDrawable().mutate()
                        .setColorFilter(new LightingColorFilter(color, color));
                locationIcon.getDrawable().mutate()
                        .setColorFilter(new LightingColorFilter(color, color));
            }

            ImageManager
                    .getInstance()
                    .displayImage(
                            "https://www.community-portal.example/images/event/thumb/"
                                    + event.getImageThumb(), orgIcon,
                            new UniversalImageLoadingListener(spinner));
        }
    }

    /**
     * Parses the start date as yyyy-MM-dd and formats it as day with an ordinal suffix, then the
     * short month name for the default locale, then the year. If parsing fails, the value falls
     * back to Date(0), and that is what is shown.
     */
    private String createDate(Event event) {
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] monthNames = symbols.getShortMonths();

        Calendar cal = Calendar.getInstance();
        Date givenDateDetails = new Date(0);
        try {
            givenDateDetails = new SimpleDateFormat("yyyy-MM-dd").parse(event.getDateStart());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        cal.setTime(givenDateDetails);

        int eventDate = cal.get(Calendar.DATE);
        int eventMonth = cal.get(Calendar.MONTH);
        int eventYear = cal.get(Calendar.YEAR);

        return eventDate + getDayOfMonthSuffix(eventDate) + " "
                + monthNames[eventMonth] + " " + eventYear;
    }

    private String getDayOfMonthSuffix(int dayOfMonth) {
        String suffix;
        // Eleven to thirteen are checked first because they end in 1 to 3 but take "th". Otherwise
        // the last digit decides, so 21 gives "st", 22 "nd", 23 "rd" and 12 "th".
        if (dayOfMonth >= 11 && dayOfMonth <= 13) {
            suffix = "th";
        } else {
            switch (dayOfMonth % 10) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
                    break;
            }
        }

        return suffix;
    }
}
