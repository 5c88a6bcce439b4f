/*
 * Feeds a list view with business rows. It holds a list of Business items plus one featured
 * colour, and getView binds each item into a BusinessCell, reusing a recycled cell when the list
 * view supplies one. Callers either replace the whole list with updateData or append a page with
 * addData. Both also replace the colour and call notifyDataSetChanged so the view redraws.
 */
package nz.co.prinotor.fragments.businesses.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import nz.co.prinotor.fragments.businesses.cell.BusinessCell;
import nz.co.prinotor.fragments.businesses.data.Business;

public class BusinessAdapter extends BaseAdapter
{
    private static final String TAG = "BusinessAdapter";

    /**
     * Starts empty, so getCount returns 0 until data arrives.
     */
    private List<Business> businesses = new ArrayList<Business>();

    private String featuredColor;
    private Context context;

    public BusinessAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return businesses.size();
    }

    @Override
    public Business getItem(int position)
    {
        return businesses.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BusinessCell businessCell;

        // Recycled views are cells this method returned earlier, which is why the cast holds.
        if (convertView == null)
            businessCell = new BusinessCell(context);
        else
            businessCell = (BusinessCell) convertView;

        Business business = getItem(position);

        businessCell.setBusiness(business, this.featuredColor);

        return businessCell;
    }

    public void updateData(List<Business> businesses, String color)
    {
        // Keeps the given list object itself rather than a copy, so a later addData appends into
        // that same list.
        this.businesses = businesses;
        this.featuredColor = color;
        notifyDataSetChanged();
    }

    public void addData(List<Business> businesses, String color)
    {
        this.businesses.addAll(businesses);
        this.featuredColor = color;
        notifyDataSetChanged();
    }

}
