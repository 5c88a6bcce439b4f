/*
 * Adapts a list of EventTypeChild items for a spinner, showing each item's title in both the
 * closed field and the drop-down list. The closed view is inflated fresh on every call, while
 * drop-down rows reuse a recycled view when one is offered. The fragmentType string, fixed at
 * construction, picks black text for the closed view when it equals "Fragment_Events_Add".
 */
package nz.co.prinotor.fragments.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.prinotor.R;

@SuppressLint("ResourceAsColor")
public class EventTypeChildSpinnerAdapter extends ArrayAdapter<EventTypeChild> {
    private Context context;
    /**
     * The same list instance is handed to the superclass, and count, item and title lookups all
     * read it directly.
     */
    private ArrayList<EventTypeChild> objectList;
    /**
     * Must not be null, because both getView and the constructor's callers rely on calling equals
     * on it.
     */
    private String fragmentType;

    public EventTypeChildSpinnerAdapter(Context context, int textViewResourceId, ArrayList<EventTypeChild> objects, String fragmentType) {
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
    public EventTypeChild getItem(int position) {
        return objectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so an item's id changes whenever the list is reordered or
        // trimmed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored here, so a new row is inflated for every call rather than
        // recycled.
        RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.spinner_layout_closed, parent, false);
        TextView label = (TextView)row.findViewById(R.id.label);
        label.setText(objectList.get(position).getTitle());

        // The string is compared exactly, so any other value leaves the layout's own text colour
        // in place.
        if(fragmentType.equals("Fragment_Events_Add")){
            label.setTextColor(context.getResources().getColor(R.color.black));
        }

        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView filterName;
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.spinner_layout_dropdown, parent, false);

            filterName = ((TextView)convertView.findViewById(R.id.label));
            // Ellipsizing is set once at inflation, and recycled views keep the setting, so the
            // reuse branch does not repeat it.
            filterName.setEllipsize(TextUtils.TruncateAt.END);
        }
        else {
            filterName = ((TextView)convertView.findViewById(R.id.label));
        }
        filterName.setText(objectList.get(position).getTitle());
        return convertView;
    }
}
