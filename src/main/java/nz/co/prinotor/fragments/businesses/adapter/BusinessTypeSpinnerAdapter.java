/*
 * Presents BusinessType entries in a spinner by their name field, styled for one of two screens
 * chosen by fragType. With "Fragment_Businesses_Add", the closed label gets black, form-sized
 * default-typeface text and a red asterisk on the "Select type" prompt, and drop-down rows use the
 * adding layout. Any other value uses the filter drop-down layout and leaves the closed layout's
 * own styling.
 */
package nz.co.prinotor.fragments.businesses.adapter;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import nz.co.prinotor.R;
import nz.co.prinotor.managed.BusinessType;

@SuppressLint("ResourceAsColor")
public class BusinessTypeSpinnerAdapter extends ArrayAdapter<BusinessType>
{
	private Context context;
	private List<BusinessType> objectList; 
	private String fragmentType;
	
	/**
	 * fragType must be non-null, since both view methods call equals on it.
	 */
	public BusinessTypeSpinnerAdapter(Context context, int textViewResourceId, List<BusinessType> objectList, String fragType)
	{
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
	public BusinessType getItem(int position) 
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
		LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.spinner_layout_closed, parent, false);
		
		final TextView label = (TextView) layout.findViewById(R.id.label);
		label.setText(objectList.get(position).name);
		
		//for adding business
		if(fragmentType.equals("Fragment_Businesses_Add"))
		{
			label.setTextColor(Color.BLACK);
	        // getDimension already returns pixels, so the size is set with COMPLEX_UNIT_PX.
	        // Passing it as sp would scale it a second time.
	        float fontSize = context.getResources().getDimension(R.dimen.formTextSize);
        	label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            label.setTypeface(Typeface.DEFAULT);
            
            // Only a label reading exactly "Select type" is rewritten, turning the prompt into
            // "Select type*" with the asterisk in red.
            if(label.getText().equals("Select type"))
    		{
    			label.setText(Html.fromHtml("Select type<font color='#FF0000'>*</font>"));
    		}
		} 
		
		return label;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		
		TextView typeName;

		if (convertView == null)
		{
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is chosen only when a row is first inflated. Because fragmentType never
			// changes after construction, recycled rows already have the right layout.
			LinearLayout layout;
			//for adding business
			if(fragmentType.equals("Fragment_Businesses_Add"))
			{
				layout = (LinearLayout) inflater.inflate(R.layout.spinner_layout_dropdown_adding, parent, false);
			}
			else 
			{
				layout = (LinearLayout) inflater.inflate(R.layout.spinner_layout_dropdown_filter, parent, false);
			}
			typeName = (TextView) layout.findViewById(R.id.label);
			typeName.setEllipsize(TextUtils.TruncateAt.END);

			convertView = layout;
		}

		// Reused row
		else
		{
			typeName = (TextView) convertView.findViewById(R.id.label);
		}

		typeName.setText(objectList.get(position).name);
		
		return convertView;
	}
}
