package nz.co.prinotor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nz.co.prinotor.managers.UserPrefsManager;

public class NavDrawerAdapter extends ArrayAdapter<String> {

	/**
	 * Own reference to the labels, used for lookup by position.
	 */
	private String[] labels;
	
	public NavDrawerAdapter(Context context, String[] labels) {
		super(context, R.layout.drawer_list_item, labels);
		this.labels = labels;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// assign the view we are converting to a local variable
		View v = convertView;
		ViewHolder holder;

		// first check to see if the view is null. if so, we have to inflate it.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Cast requires the layout root to be a RelativeLayout. A null parent means the root's
			// XML layout params are not applied.
			v = (RelativeLayout) inflater.inflate(R.layout.drawer_list_item, null);

			// set up the ViewHolder
			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.name);			
			holder.icon = (ImageView) v.findViewById(R.id.icon);			
			// store the holder with the view.
			v.setTag(holder);
		}
		else {
			// reuse the holder stored with the recycled view
			holder = (ViewHolder) v.getTag();
		}
		
		// Items are matched by exact label text; renaming an entry changes its badge and styling.
		String label = labels[position];
		
		holder.name.setText(labels[position]);
		
		if (label.equals("Messages")) {
			// Count is read on every bind, so a change shows on the next redraw.
			int count = new UserPrefsManager(getContext()).getUnreadMessageCount();
			
			if (count > 0) {
				// Separate badge for counts 1 to 5; any count above 5 shares one badge.
				if (count == 1)		holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.message_drawer_new_1));
				else if (count == 2)holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.message_drawer_new_2));
				else if (count == 3)holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.message_drawer_new_3));
				else if (count == 4)holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.message_drawer_new_4));
				else if (count == 5)holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.message_drawer_new_5));
				else if (count > 5)	holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.message_drawer_new_5plus));
	
				// Visibility is set on every branch because recycled rows keep the previous state.
				holder.icon.setVisibility(View.VISIBLE);
			}
			else {
				holder.icon.setVisibility(View.GONE);
			}
		}
		else {
			holder.icon.setVisibility(View.GONE);
		}
		
		// Secondary items are small grey bold; both branches set colour, size and typeface so
		// recycled rows lose the old style.
		if (label.equals("Terms & Conditions") || label.equals("Logout") || label.equals("Help")) {
			holder.name.setTextColor(Color.parseColor("#c7c7c7"));
			holder.name.setTextSize(16);
			holder.name.setTypeface(null, Typeface.BOLD);
		}
		else {
			holder.name.setTextColor(getContext().getResources().getColor(R.color.white));
			holder.name.setTextSize(19);
			holder.name.setTypeface(null, Typeface.NORMAL);
		}
		
		return v;
	}
	
	// this is used so you only ever have to do
	// inflation and finding by ID once ever per View
	static class ViewHolder {
		TextView name;
		ImageView icon;
	}
}
