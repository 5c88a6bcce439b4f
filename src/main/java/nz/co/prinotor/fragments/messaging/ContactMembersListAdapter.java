/*
 * Supplies one contacts-list row per member, reading from the list the adapter was built with.
 * getView inflates the contacts row layout only when no recycled view is passed in, and caches
 * that row's views in a ViewHolder stored as the view's tag. It then fills in the name, job title,
 * company and thumbnail for the member at that position. Every row reports itself enabled, so all
 * rows accept clicks.
 */
package nz.co.prinotor.fragments.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdelix.toolkit.string.StringHelper;

import java.util.ArrayList;

import nz.co.prinotor.R;
import nz.co.prinotor.customViews.UniversalImageLoadingListenerCircle;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.ImageManager;

public class ContactMembersListAdapter extends ArrayAdapter<KEAMember> {
    /**
     * This is the same list handed to the ArrayAdapter superclass, so items added through add()
     * appear here and getView reads them by position.
     */
    private ArrayList<KEAMember> objectList;
    private final Context context;

    public ContactMembersListAdapter(Context context, ArrayList<KEAMember> objectList) {
        super(context, R.layout.listview_layout_contacts_fragment, objectList);
        this.objectList = objectList;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
        // happen only once per inflated row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.listview_layout_contacts_fragment, null);
            holder = new ViewHolder();
            holder.topHeader = (TextView) convertView
                    .findViewById(R.id.topHeader);
            holder.secondHeader = (TextView) convertView
                    .findViewById(R.id.secondHeader);
            holder.thirdHeader = (TextView) convertView
                    .findViewById(R.id.thirdHeader);
            holder.orgIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.spinner = (ProgressBar) convertView
                    .findViewById(R.id.loading);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null element leaves the row with its recycled content.
        KEAMember member = objectList.get(position);

        if (member != null) {
            String firstName = member.firstName;
            String lastName = member.lastName;

            // First and last name are joined with a single space between them.
            String firstAndLastName = firstName + " " + lastName;

            holder.topHeader.setText(firstAndLastName);
            holder.secondHeader.setText(StringHelper.optString(member.jobTitle));
            holder.thirdHeader.setText(StringHelper.optString(member.company));

            // Builds the thumbnail address from a fixed base path plus member.image. A recycled
            // row's icon gets a fresh load on every bind.
            String imageUrl = "https://www.app-host.example/images/user/thumb/"
                    + member.image;
            ImageManager.getInstance().displayImage(imageUrl, holder.orgIcon,
                    new UniversalImageLoadingListenerCircle(holder.spinner));

        }

        return convertView;

    }

    /**
     * Both overrides return true, so no row is treated as a separator and every row can be
     * clicked.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    static class ViewHolder {
        TextView topHeader;
        TextView secondHeader;
        TextView thirdHeader;
        ImageView orgIcon;
        ProgressBar spinner;
    }
}
