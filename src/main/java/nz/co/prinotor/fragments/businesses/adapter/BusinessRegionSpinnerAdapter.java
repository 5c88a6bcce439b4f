/*
 * Supplies region names to a spinner as plain strings, using one layout for the closed spinner and
 * another for the drop-down rows. Both views read their text straight from the list passed to the
 * constructor, and item ids are just positions.
 */
package nz.co.prinotor.fragments.businesses.adapter;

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
public class BusinessRegionSpinnerAdapter extends ArrayAdapter<String> 
{

	private Context context;
	private ArrayList<String> objectList;
	private String fragmentType;


	public BusinessRegionSpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> objectList, String fragType)
	{
		// The same list goes to ArrayAdapter and is also kept here, so the overrides below and the
		// base class work on the same items.
		super(context, textViewResourceId, objectList);
		this.context = context;
		this.objectList = objectList;
		this.fragmentType = fragType;
	}

	@Override
	public int getCount() 
	{
		return objectList.size();
	}

	@Override
	public String getItem(int position) 
	{
		return objectList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// convertView is ignored here. A fresh closed layout is inflated on every call, and only
		// its label is returned, holding the string at position.
		LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.spinner_layout_closed, parent, false);

		final TextView label = (TextView) layout.findViewById(R.id.label);
		label.setText(objectList.get(position));

		return label;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{

		TextView filterName;

		// A new row inflates the filter drop-down layout once and sets end ellipsis. A recycled
		// row only looks the label up again, since its ellipsis is already set.
		if (convertView == null)
		{

			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.spinner_layout_dropdown_filter, parent, false);

			filterName = (TextView) layout.findViewById(R.id.label);
			filterName.setEllipsize(TextUtils.TruncateAt.END);
			convertView = layout;
		}

		// Reused row
		else
		{
			filterName = (TextView) convertView.findViewById(R.id.label);
		}

		filterName.setText(objectList.get(position));

		return convertView;
	}
}
