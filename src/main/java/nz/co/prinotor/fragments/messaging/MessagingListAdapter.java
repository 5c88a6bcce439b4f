/*
 * Binds a list of KEAMessage objects to rows of a list view. Each row shows the sender name, the
 * message text, a formatted timestamp and a round sender thumbnail fetched by ImageManager. Unread
 * messages are drawn bold and larger, with a new-message icon. getView reuses recycled rows
 * through a ViewHolder stored as the view tag. createDate, helped by getDayOfMonthSuffix, turns
 * the message's createdDate into either a "Today, time" label or a month, day, year and time
 * label.
 */
package nz.co.prinotor.fragments.messaging;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nz.co.prinotor.R;
import nz.co.prinotor.customViews.UniversalImageLoadingListenerCircle;
import nz.co.prinotor.managed.KEAMessage;
import nz.co.prinotor.managers.ImageManager;

/**
 * The suppression covers the deprecated Resources.getDrawable(int) call made when an unread row is
 * bound.
 */
@SuppressWarnings("deprecation")
public class MessagingListAdapter extends ArrayAdapter<KEAMessage> {
	private final Context context;
	private List<KEAMessage> objectList;
	private boolean trimHeader;

	public MessagingListAdapter(Context context, List<KEAMessage> objectList) {
		// The same list is handed to ArrayAdapter and kept in objectList, so the count
		// ArrayAdapter reports and the items getView reads come from one list.
		super(context, R.layout.listview_layout_messaging_fragment, objectList);
		this.objectList = objectList;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A null convertView means there is no recycled row, so the layout is inflated once and
		// its child views are cached in a holder. Otherwise the holder is taken from the tag set
		// here.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent.
			convertView = inflater.inflate(R.layout.listview_layout_messaging_fragment, null);
			holder = new ViewHolder();
			holder.topHeader = (TextView) convertView.findViewById(R.id.topHeader);
			holder.secondHeader = (TextView) convertView.findViewById(R.id.secondHeader);
			holder.thirdHeader = (TextView) convertView.findViewById(R.id.thirdHeader);
			holder.orgIcon = (ImageView) convertView.findViewById(R.id.icon);
			holder.spinner = (ProgressBar) convertView.findViewById(R.id.loading);
			holder.distance = (TextView) convertView.findViewById(R.id.distanceNumberText);
			holder.insetContainer = (RelativeLayout) convertView.findViewById(R.id.insetContainer);

			holder.messageIcon = (ImageView) convertView.findViewById(R.id.newMessageIcon);

			// Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the screen size bucket;
			// only normal and small screens set trimHeader.
			if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				trimHeader = true;
			} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				trimHeader = true;
			}

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		KEAMessage message = objectList.get(position);
		String messageContents = message.message;

		// Both branches set the typeface, text size and icon visibility. Without the else branch,
		// a recycled row that last showed an unread message would keep its bold text and icon.
		if (message.unread) {
			holder.topHeader.setTypeface(null, Typeface.BOLD);
			holder.topHeader.setTextSize(22);
			holder.messageIcon.setVisibility(View.VISIBLE);
			holder.messageIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.message_drawer_new_blank));
		} else {
			holder.topHeader.setTypeface(null, Typeface.NORMAL);
			holder.topHeader.setTextSize(18);
			holder.messageIcon.setVisibility(View.GONE);
		}

		holder.topHeader.setText(message.getSenderName());
		holder.secondHeader.setText( messageContents );
		holder.thirdHeader.setText(createDate(message));

		// The thumbnail URL is a fixed base path plus getSenderImage(); the listener is given the
		// row's spinner so it can track the load.
		ImageManager.getInstance().displayImage(
				"https://www.appserver.example/images/user/thumb/" + message.getSenderImage(), holder.orgIcon,
				new UniversalImageLoadingListenerCircle(holder.spinner));
		
		return convertView;
	}

	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		TextView topHeader;
		TextView secondHeader;
		TextView thirdHeader;
		ImageView orgIcon;
		ProgressBar spinner;
		TextView distance;
		RelativeLayout insetContainer;
		ImageView messageIcon;
	}

	/**
	 * Builds the timestamp label. A message from the current calendar day gives "Today, 2:05 pm",
	 * and any other day gives a label such as "Mar 22nd <year>, 2:05 pm". Month names and am/pm
	 * strings come from the default locale's DateFormatSymbols.
	 */
	public String createDate(KEAMessage message) {
		DateFormatSymbols dfs = new DateFormatSymbols();
		String months[] = dfs.getShortMonths();
		String ampms[] = dfs.getAmPmStrings();

		int tDate;
		int tMonth;
		int tYear;
		int mDate;
		int mMonth;
		int mYear;
		Date messageDate;
		String mHourString;
		String mMinuteString;
		int mHour;
		int mMinute;
		int ampm;

		// Both calendars come from Calendar.getInstance, so the today-versus-message comparison is
		// made in the device's default time zone.
		Calendar today = Calendar.getInstance();
		today.setTimeZone(TimeZone.getDefault());

		tDate = today.get(Calendar.DAY_OF_MONTH);
		tMonth = today.get(Calendar.MONTH);
		tYear = today.get(Calendar.YEAR);

		messageDate = message.createdDate;
		// A missing createdDate falls back to epoch time 0, so the row shows that instant instead
		// of failing in setTime.
		if( null == messageDate )
			messageDate = new Date( 0 );
		
		Calendar messageDateDetails = Calendar.getInstance();
		messageDateDetails.setTime(messageDate);

		mDate = messageDateDetails.get(Calendar.DAY_OF_MONTH);
		mMonth = messageDateDetails.get(Calendar.MONTH);
		mYear = messageDateDetails.get(Calendar.YEAR);

		// Calendar.HOUR is the 12-hour value 0–11, so 14:05 yields hour 2 and minute 5.
		mHour = messageDateDetails.get(Calendar.HOUR);
		mMinute = messageDateDetails.get(Calendar.MINUTE);
		mMinuteString = String.valueOf(mMinute);
		// Pads single-digit minutes, so 5 becomes "05".
		if (mMinuteString.length() == 1) {
			mMinuteString = "0" + mMinuteString;
		}
		mHourString = String.valueOf(mHour);
		// Hour 0 on the 12-hour clock is shown as 12
		if (mHourString.equals("0")) {
			mHourString = "12";
		}
		// AM_PM is 0 or 1 and indexes the locale's am/pm strings, which are lowercased in the
		// label.
		ampm = messageDateDetails.get(Calendar.AM_PM);
		String messageTime;

		// The same day is detected by matching year, month and day of month; hours and minutes
		// play no part.
		if (tYear == mYear && tMonth == mMonth && tDate == mDate) {
			messageTime = "Today, " + mHourString + ":" + mMinuteString + " " + ampms[ampm].toLowerCase();
		} else {
			// Calendar.MONTH is zero-based, matching the index of getShortMonths().
			messageTime = months[mMonth] + " " + mDate + getDayOfMonthSuffix(mDate) + " " + mYear + ", " + mHourString + ":" + mMinuteString + " " + ampms[ampm].toLowerCase();
		}
		return messageTime;
	}

	/**
	 * Days 11, 12 and 13 are caught first so they get "th". Other days use the last digit: 1 gives
	 * "st" (21st), 2 gives "nd" (22nd), 3 gives "rd", and anything else gives "th".
	 */
	String getDayOfMonthSuffix(int day) {
		final String suffix;
		if (day >= 11 && day <= 13) {
			suffix = "th";
		} else {
			switch (day % 10) {
				case 1:
					suffix = "st";
					break;
				case 2:
					suffix = "nd";
					break;
				case 3:
					suffix = "rd";
					break;
				default:
					suffix = "th";
					break;
			}
		}
		return suffix;
	}
}
