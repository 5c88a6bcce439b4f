/*
 * Backs a list view with events and draws each one as an EventCell, passing a shared featured
 * colour to every cell. The data can be swapped with updateData or extended with addData, and both
 * refresh the list.
 */
package nz.co.prinotor.fragments.events;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class EventAdapter extends BaseAdapter {

    private static final String TAG = "EventAdapter";

    private List<Event> events = new ArrayList<Event>();
    private Context context;
    private String featuredColor = "";

    public EventAdapter(Context context) {
        super();

        this.context = context;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Event getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventCell eventCell;

        if (convertView != null) {
            // The cast holds because this adapter only ever hands out EventCell views, so any
            // recycled view is one of them.
            eventCell = (EventCell) convertView;
        } else {
            eventCell = new EventCell(context);
        }

        Event event = getItem(position);
        eventCell.setEvent(event, featuredColor);

        return eventCell;
    }

    public void updateData(List<Event> events, String featuredColor) {
        // The caller's list itself is kept, so a later addData call appends to that same list.
        this.events = events;
        this.featuredColor = featuredColor;
        notifyDataSetChanged();
    }

    public void addData(List<Event> events, String featuredColor) {
        this.events.addAll(events);
        this.featuredColor = featuredColor;
        notifyDataSetChanged();
    }
}
