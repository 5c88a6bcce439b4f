/*
 * Supplies region names to a spinner, using one layout for the closed spinner and another for its
 * drop-down rows. Both views read the list passed to the constructor, so a position indexes that
 * list directly.
 */
package nz.co.prinotor.fragments.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.prinotor.R;

@SuppressLint("ResourceAsColor")
public class EventRegionSpinnerAdapter extends ArrayAdapter<String> {
	private Context context;
	private ArrayList<String> objectList;
	private String fragmentType;

	public EventRegionSpinnerAdapter(Context context, int resourceId,
			ArrayList<String> regionNames, String fragmentType) {

		super(context, resourceId, regionNames);
		this.context = context;
		this.objectList = regionNames;
		this.fragmentType = fragmentType;
	}

	@Override
	public int getCount() {
		return objectList.size();

	}

	@Override
	public String getItem(int position) {
		return objectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View listViewItem, ViewGroup parent) {

		// A new row is inflated on every call and its label view is returned; the passed-in view
		// is never reused here.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rowView;

		rowView = (RelativeLayout) inflater.inflate(
				R.layout.spinner_layout_closed, parent, false);

		TextView label;

		label = (TextView) rowView.findViewById(R.id.label);
		label.setText(objectList.get(position));

		return label;
	}

	@Override
	public View getDropDownView(int position, View listViewItem, ViewGroup parent) {
		TextView filterName;
		// Only inflate when there is no recycled view to reuse
		if (listViewItem == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout rowView;
			// Inflate a new listview item, as there is none yet		
			rowView = (LinearLayout) inflater.inflate(
					R.layout.spinner_layout_dropdown_filter, parent, false);


			filterName = (TextView) rowView.findViewById(R.id.label);

			// Long names end in an ellipsis; this is set only when the row is inflated, since a
			// recycled row keeps the setting.
			filterName.setEllipsize(TextUtils.TruncateAt.END);
			// Set the created view to the current view
			listViewItem = rowView;
		} else {
			// Reuse the recycled view
			filterName = (TextView) listViewItem.findViewById(R.id.label);
		}


		filterName.setText(objectList.get(position));

		return listViewItem;
	}

}
