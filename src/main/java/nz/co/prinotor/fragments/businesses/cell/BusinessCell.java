/*
 * Builds one business row: the constructor inflates the row layout into this RelativeLayout and
 * caches its child views, and setBusiness fills them from a Business. Because list cells are
 * recycled, setBusiness sets visibility, header colour and icon tint in both branches, so nothing
 * from a previous business is left over. Featured businesses take the colour the adapter passes
 * in.
 */
package nz.co.prinotor.fragments.businesses.cell;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nz.co.prinotor.R;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.UniversalImageLoadingListener;
import nz.co.prinotor.fragments.businesses.data.Business;
import nz.co.prinotor.managers.ImageManager;

import org.apache.http.util.TextUtils;

public class BusinessCell extends RelativeLayout
{
	private Business business;

	private static final String TAG = "BussinessCell";

	private ImageView orgIcon;
	private TextView  topHeader;
	private TextView  secondHeader;
	private TextView  thirdHeader;
	private TextView  distance;
	private LinearLayout webContainer;
	private LinearLayout descriptionContainer;
	private ImageView websiteIcon;
	private TextView descriptionText;
	private ImageView locationIcon;
	private ProgressBar spinner;

	public BusinessCell(Context context)
	{
		super(context);

		init();
	}

	private void init()
	{
		// The layout is attached as this view's children, so the findViewById calls below search
		// it.
		inflate(getContext(), R.layout.listview_layout_businesses_fragment, this);

		topHeader = (TextView) findViewById(R.id.topHeader);
		secondHeader = (TextView) findViewById(R.id.secondHeader);
		thirdHeader = (TextView) findViewById(R.id.thirdHeader);

		orgIcon = (ImageView) findViewById(R.id.icon);

		spinner = (ProgressBar) findViewById(R.id.loading);

		distance = (TextView) findViewById(R.id.distanceNumberText);
		webContainer = (LinearLayout) findViewById(R.id.businessWebContainer);
		descriptionContainer = (LinearLayout) findViewById(R.id.businessDescriptionContainer);	
		descriptionText = (TextView)findViewById(R.id.businessDescriptionText);
		websiteIcon = (ImageView)findViewById(R.id.businessWebIcon);
		locationIcon = (ImageView)findViewById(R.id.businessLocationIcon);
	}

	public void setBusiness(Business business, String featuredColour)
	{
		// A null business leaves the cell showing whatever it held before.
		if (business != null)
		{
			this.business = business;

			// Long names are trimmed on normal and small screens.
			final boolean trimHeader;
			String businessName = business.getTitle();

			// A name one character over HEADER_CHARACTER_LIMIT keeps its first limit characters
			// and gains "...", ending two characters longer than the limit. Large and extra-large
			// screens show the name whole.
			if ((getResources().getConfiguration().screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK) ==
					Configuration.SCREENLAYOUT_SIZE_NORMAL)
			{
				trimHeader = true;
			}
			else if ((getResources().getConfiguration().screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK) ==
					Configuration.SCREENLAYOUT_SIZE_SMALL)
			{
				trimHeader = true;
			}
			else
			{
				trimHeader = false;
			}

			if (trimHeader)
			{
				if (businessName.length() > AppConstants.HEADER_CHARACTER_LIMIT)
				{
					businessName = businessName.substring(0, AppConstants.HEADER_CHARACTER_LIMIT);
					businessName += "...";
				}
			}

			topHeader.setText(businessName);

			String businessAddress = business.getAddress();

			
			if(TextUtils.isEmpty(business.getWebsite()) || business.getWebsite().equals("http://"))
			{
				webContainer.setVisibility(View.GONE);
				descriptionContainer.setVisibility(View.VISIBLE);
				descriptionText.setText(business.getDescription());
			}
			else
			{			
				webContainer.setVisibility(View.VISIBLE);
				descriptionContainer.setVisibility(View.GONE);

				String website = business.getWebsite().replaceAll("(http://|http://www\\.|www\\.)", "");
				
				secondHeader.setText(website);				
			}

			thirdHeader.setText(businessAddress);
			
			//featured businesses
			if(business.getFeatured().equals("1"))
			{
				// Color.parseColor throws IllegalArgumentException on text it cannot parse, so the
				// featured colour must be a valid colour string whenever a featured business is
				// bound.
				int color = Color.parseColor(featuredColour);
				topHeader.setTextColor(color);
				// mutate gives this icon its own drawable state, so the tint does not spread to
				// other views sharing the same resource.
				websiteIcon.getDrawable().mutate().setColorFilter(new LightingColorFilter(color, color));
				locationIcon.getDrawable().mutate().setColorFilter(new LightingColorFilter(color, color));
				
			}
			//not featured businesses
			else
			{
				// Resetting to black matters for recycled cells that last showed a featured
				// business.
				int color = this.getResources().getColor(R.color.black);
				topHeader.setTextColor(color);
				websiteIcon.getDrawable().mutate().setColorFilter(new LightingColorFilter(color, color));
				locationIcon.getDrawable().mutate().setColorFilter(new LightingColorFilter(color, color));
			}

			// The thumbnail name is appended to a fixed base path, and the progress bar is handed
			// to the listener for this load.
			ImageManager.getInstance().displayImage("https://www.directory.example/images/business/thumb/" + business.getImageThumb(),
					orgIcon,
					new UniversalImageLoadingListener(spinner));
		}
	}
}
