/*
 * Builds one row for a blocked member. The constructor inflates the blocked-member layout into
 * this RelativeLayout and caches its header, icon and spinner views. setMember then writes the
 * member's full name, job title and company into the three headers and starts a thumbnail load
 * into the icon. setMember relies on init having run first, and a null member leaves whatever the
 * row already showed.
 */
package nz.co.prinotor.fragments.members.cells;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdelix.toolkit.string.StringHelper;

import nz.co.prinotor.R;
import nz.co.prinotor.customViews.UniversalImageLoadingListenerCircleBlocked;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.ImageManager;

public class BlockedMemberCell extends RelativeLayout {
    private static final String TAG = "BlockedMemberCell";
    private KEAMember member;

    private TextView topHeader, secondHeader, thirdHeader;
    private ImageView orgIcon;
    private ProgressBar spinner;

    public BlockedMemberCell(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.listview_layout_members_fragment_blocked, this);
        topHeader = (TextView) findViewById(R.id.topHeader);
        secondHeader = (TextView) findViewById(R.id.secondHeader);
        thirdHeader = (TextView) findViewById(R.id.thirdHeader);
        orgIcon = (ImageView) findViewById(R.id.icon);
        spinner = (ProgressBar) findViewById(R.id.loading);
    }

    public void setMember(KEAMember member) {
        if (member != null) {
            this.member = member;

            topHeader.setText(member.getFullname());
            secondHeader.setText(StringHelper.optString(member.jobTitle));
            thirdHeader.setText(StringHelper.optString(member.company));

            // The thumbnail address is a fixed base path with the member's image field appended as
            // it is.
            String imageUrl = "https://www.app-host.example/images/user/thumb/"
                    + member.image;
            // The load runs asynchronously, and the spinner is handed to the listener rather than
            // toggled here.
            ImageManager.getInstance().displayImage(imageUrl, orgIcon,
                    new UniversalImageLoadingListenerCircleBlocked(spinner));
        }
    }

}
