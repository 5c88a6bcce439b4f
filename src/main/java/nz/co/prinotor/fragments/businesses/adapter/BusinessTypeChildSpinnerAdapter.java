/*
 * Shows BusinessTypeChild items in a spinner by their titles. The closed view is inflated anew on
 * each call, while drop-down rows are recycled. The fragType string picks the styling: when it
 * equals "Fragment_Businesses_Add", the closed label is drawn in black.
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
import nz.co.prinotor.fragments.businesses.data.BusinessTypeChild;

@SuppressLint("ResourceAsColor")
public class BusinessTypeChildSpinnerAdapter extends ArrayAdapter<BusinessTypeChild> 
{

	private Context context;
	private ArrayList<BusinessTypeChild> objectList;
	private String fragmentType;
	
	/**
	 * fragType must not be null, because getView calls equals on it.
	 */
	public BusinessTypeChildSpinnerAdapter(Context context, int textViewResourceId, ArrayList<BusinessTypeChild> objectList, String fragType) 
	{
		super(context, textViewResourceId, objectList);
		this.context = context;
		this.objectList = objectList;
		fragmentType = fragType;
	}

	@Override
	public int getCount() 
	{
		return objectList.size();
	}

	@Override
	public BusinessTypeChild getItem(int position) 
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
		// There is no recycling here: each call inflates spinner_layout_closed and returns its
		// label, set to the title of the item at position.
		LayoutInflater inflater = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.spinner_layout_closed, parent, false);

		final TextView label = (TextView) layout.findViewById(R.id.label);
		label.setText(objectList.get(position).getTitle());

		// Other fragment types keep whatever text colour the closed layout defines.
		if(fragmentType.equals("Fragment_Businesses_Add"))
		{
			label.setTextColor(context.getResources().getColor(R.color.black));
		}

		return label;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{

		TextView filterName;

		// Only the first inflation sets end ellipsis on the label. A reused row already has it, so
		// only its text is rebound below.
		if (convertView == null)
		{

			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.spinner_layout_dropdown, parent, false);

			filterName = (TextView) layout.findViewById(R.id.label);
			filterName.setEllipsize(TextUtils.TruncateAt.END);
			convertView = layout;
		}

		// Reused row
		else
		{
			filterName = (TextView) convertView.findViewById(R.id.label);
		}

		// The text comes from getTitle on each child, the same text the closed view shows.
		filterName.setText(objectList.get(position).getTitle());

		return convertView;
	}
}
