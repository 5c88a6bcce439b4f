/*
 * Builds the rows of a newsfeed list that mixes events and businesses, choosing a layout and view
 * holder by each entry's runtime type. getView reuses a recycled row only when its tag holds the
 * matching holder type; otherwise it inflates the right layout and caches its child views in a new
 * holder. The shared trimHeader flag is set while a business row is inflated on a small or normal
 * screen, and both row kinds read it to shorten long titles. Event dates come from createDate,
 * which takes its ordinal ending from getDayOfMonthSuffix.
 */
package nz.co.prinotor.fragments.newsfeed;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nz.co.prinotor.R;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.UniversalImageLoadingListener;
import nz.co.prinotor.fragments.businesses.data.Business;
import nz.co.prinotor.fragments.events.Event;
import nz.co.prinotor.managers.ImageManager;

import org.apache.http.util.TextUtils;

public class NewsfeedAdapter extends ArrayAdapter<Entity>{
	
    private final Context context;
    private ArrayList<Entity> objectList;
    /**
     * Starts false and is set to true only while a business row is inflated; event rows read it
     * but never set it, so event titles are cut only after some business row has been inflated.
     */
    private boolean trimHeader = false;
    
	public NewsfeedAdapter(Context context, ArrayList<Entity> objectList) {
		super(context, R.layout.listview_layout_newsfeed_fragment_event, objectList);
		
		this.objectList = objectList;
        this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
    {
		Entity entity = objectList.get(position);
		View row = null;
		
		if (entity instanceof Event) {
			Event event = (Event) entity;
			EventViewHolder holder;
			row = convertView;
			// A recycled row may have been built for the other entry type, so it is reused only
			// when its tag is an EventViewHolder; inflate gets a null parent, so the row gets no
			// parent-based layout params.
			if(row == null || !(row.getTag() instanceof EventViewHolder)) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.listview_layout_newsfeed_fragment_event, null);
				holder = new EventViewHolder();
				holder.topHeader = (TextView) row.findViewById(R.id.eventTitle);
				holder.secondHeader = (TextView) row.findViewById(R.id.eventDate);
				holder.thirdHeader = (TextView) row.findViewById(R.id.eventLocation);
				holder.orgIcon = (ImageView) row.findViewById(R.id.icon);
				holder.spinner = (ProgressBar) row.findViewById(R.id.loading);
			    row.setTag(holder);
			} else {
				holder = (EventViewHolder) row.getTag();
			}
			
			String eventTitle = event.getTitle();
			// With a limit of 20, for example, a 25-character title keeps its first 20 characters
			// and gains "...", 23 characters in all; titles at or under the limit are unchanged.
			if (trimHeader && eventTitle.length() > AppConstants.HEADER_CHARACTER_LIMIT) {
				eventTitle = eventTitle.substring(0, AppConstants.HEADER_CHARACTER_LIMIT);
        		eventTitle = eventTitle + "...";
			}
		        	
			holder.topHeader.setText(eventTitle);
			holder.secondHeader.setText(createDate(event));
			holder.thirdHeader.setText(event.getLocationAddress());
	        // The thumbnail name is appended to a fixed base URL, and the listener is given this
	        // row's spinner.
	        ImageManager.getInstance().displayImage("https://www.newsportal.example/images/event/thumb/"+event.getImageThumb(), holder.orgIcon, new UniversalImageLoadingListener(holder.spinner));
	        
		} 
		else if (entity instanceof Business) {
			Business business = (Business) entity;
			BusinessViewHolder holder = null;
			
			row = convertView;
			
			if(row == null || !(row.getTag() instanceof BusinessViewHolder)) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.listview_layout_newsfeed_fragment_business, null);

				holder = new BusinessViewHolder();
				holder.topHeader = (TextView) row.findViewById(R.id.topHeader);
				holder.secondHeader = (TextView) row.findViewById(R.id.secondHeader);
				holder.thirdHeader = (TextView) row.findViewById(R.id.thirdHeader);
				holder.orgIcon = (ImageView) row.findViewById(R.id.icon);
				holder.spinner = (ProgressBar) row.findViewById(R.id.loading);
				holder.webContainer = (LinearLayout) row.findViewById(R.id.businessWebContainer);
				
				// The size class is masked out of screenLayout; only small and normal screens turn
				// trimming on, and larger ones leave the flag as it was.
				if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
		    		trimHeader = true;
		    	} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
		    		trimHeader = true;
		    	}
				
			    row.setTag(holder);
			} else {
				try {
					holder = (BusinessViewHolder) row.getTag();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			String businessName = business.getTitle();
		        	
		    if (trimHeader && businessName.length() > AppConstants.HEADER_CHARACTER_LIMIT) {
		    		businessName = businessName.substring(0, AppConstants.HEADER_CHARACTER_LIMIT);
		    		businessName = businessName + "...";
		    }

			holder.topHeader.setText(businessName);
			String businessAddress = business.getAddress();
			
			
			// The description area is shown only when there is description text; otherwise the
			// whole container is collapsed.
			if (!TextUtils.isEmpty(business.getDescription())) {
				holder.webContainer.setVisibility(View.VISIBLE);
				holder.secondHeader.setText(business.getDescription());
			} else {
				holder.webContainer.setVisibility(View.GONE);
			}
		        
	        holder.thirdHeader.setText(businessAddress);
			ImageManager.getInstance().displayImage("https://www.newsportal.example/images/business/thumb/" + business.getImageThumb(), holder.orgIcon, new UniversalImageLoadingListener(holder.spinner));
		}
		
        return row;
    }
	
	/**
	 * Caches one event row's child views so that rebinding a recycled row skips findViewById; it
	 * is stored as the row's tag.
	 */
	static class EventViewHolder {
		TextView topHeader;
		TextView secondHeader;
		TextView thirdHeader;
		ProgressBar spinner;
		ImageView orgIcon;
		TextView distance;
	}
	
	/**
	 * Business counterpart of the event holder, with the container that is toggled by whether a
	 * description is present.
	 */
	static class BusinessViewHolder {
		TextView topHeader;
		TextView secondHeader;
		TextView thirdHeader;
		ProgressBar spinner;
		ImageView orgIcon;
		LinearLayout webContainer;
	}
	
	/**
	 * Parses the start date and time together and renders day with ordinal, short month name and
	 * year, e.g. "2015-03-02" with "10:30:00" gives "2nd Mar 2015" when month names are English.
	 */
	public String createDate(Event event) {
		DateFormatSymbols symbols = new DateFormatSymbols();
		String[] monthNames;
		monthNames = symbols.getShortMonths();
		Calendar cal = Calendar.getInstance();
		// If parsing fails, the epoch date is shown instead, as in the events list's cells.
		Date givenDateDetails = new Date(0);
		try {
			givenDateDetails = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(event.getDateStart() + " " + event.getTimeStart());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		cal.setTime(givenDateDetails);
		
		int eventDate = cal.get(Calendar.DAY_OF_MONTH);
		// MONTH is zero-based, which matches the index into the short month names array.
		int eventMonth = cal.get(Calendar.MONTH);
		int eventYear = cal.get(Calendar.YEAR);
		
		return eventDate + getDayOfMonthSuffix(eventDate) + " " +
				monthNames[eventMonth] + " " +
				eventYear;
	}
	
	/**
	 * 11 to 13 take "th" whatever their last digit; otherwise the last digit decides, so 21 gives
	 * "st", 22 "nd", 12 "th" and 30 "th".
	 */
	String getDayOfMonthSuffix(final int n) {
	    if (n >= 11 && n <= 13) {
	        return "th";
	    }
	    switch (n % 10) {
	        case 1:  return "st";
	        case 2:  return "nd";
	        case 3:  return "rd";
	        default: return "th";
	    }
	}
}
