/*
 * Adapts a list of EventType values for a spinner, showing each value's name in the closed field
 * and in the drop-down list. The fragmentType string, fixed at construction, switches between an
 * adding form and a filter. For the adding form it styles the closed field like other form text
 * and marks the "Select type" placeholder as required. It also chooses which drop-down layout to
 * inflate.
 */
package nz.co.prinotor.fragments.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import nz.co.prinotor.R;
import nz.co.prinotor.managed.EventType;

@SuppressLint("ResourceAsColor")
public class EventTypeSpinnerAdapter extends ArrayAdapter<EventType> {
    private Context context;
    private List<EventType> objectList;
    /**
     * Compared by exact string, and it must not be null, since equals is called on it.
     */
    private String fragmentType;

    public EventTypeSpinnerAdapter(Context context, int textViewResourceId, List<EventType> objects, String fragmentType) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.objectList = objects;

        this.fragmentType = fragmentType;
    }

    @Override
    public int getCount() {
        return objectList.size();
    }

    @Override
    public EventType getItem(int position) {
        return objectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A row is inflated on every call because convertView is not reused.
        RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.spinner_layout_closed, parent, false);
        TextView label = (TextView)row.findViewById(R.id.label);
        label.setText(objectList.get(position).name);

        if(fragmentType.equals("Fragment_Events_Add")){
            label.setTextColor(Color.BLACK);
            // getDimension returns a value already converted to pixels, so the size is applied in
            // raw pixels to avoid scaling it twice.
            float textSize = context.getResources().getDimension(R.dimen.formTextSize);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            label.setTypeface(Typeface.DEFAULT);

            // Mark the "Select type" placeholder as required with a red asterisk
            if(label.getText().equals("Select type")) {
                // For an item named "Select type", the text becomes "Select type*" with only the
                // asterisk in red, because fromHtml turns the font tag into a coloured span.
                label.setText(Html.fromHtml("Select type" + "<font color='#FF0000'>*</font>"));
            }
        }

        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView filterName;
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            // The layout is chosen only when a row is first inflated. Recycled rows keep theirs,
            // which stays consistent because fragmentType never changes for the adapter.
            if(fragmentType.equals("Fragment_Events_Add")) {
                convertView = inflater.inflate(R.layout.spinner_layout_dropdown_adding, parent, false);
            }
            else { // for filter
                convertView = inflater.inflate(R.layout.spinner_layout_dropdown_filter, parent, false);
            }

            filterName = ((TextView)convertView.findViewById(R.id.label));
            // Long names are cut with an ellipsis at the end. Recycled rows keep this setting, so
            // it is set only once.
            filterName.setEllipsize(TextUtils.TruncateAt.END);
        }
        else {
            filterName = ((TextView)convertView.findViewById(R.id.label));
        }
        // Runs for both new and recycled rows, so a reused view always shows the name for the
        // current position.
        filterName.setText(objectList.get(position).name);
        return convertView;
    }
}
