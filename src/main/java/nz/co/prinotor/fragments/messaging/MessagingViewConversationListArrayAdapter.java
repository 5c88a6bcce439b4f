/*
 * Shows one conversation with a single other user as left and right chat bubbles. Rows come from a
 * DatabaseFetch of KEAMessage, not from the list passed to the constructor. The adapter is the
 * fetch's predicate: with() filters on otherUserId and orders by createdDate. It is also the
 * fetch's listener: databaseContentChanged triggers a redraw. getCount, getItem and getView all
 * read from fetchedMessages. createDate and getDayOfMonthSuffix format each bubble's timestamp.
 */
package nz.co.prinotor.fragments.messaging;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.valnetia.appdatabase.fetch.DatabaseFetch;
import com.valnetia.appdatabase.fetch.DatabaseFetchListener;
import com.valnetia.appdatabase.fetch.Predicate;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nz.co.prinotor.R;
import nz.co.prinotor.managed.KEAMessage;

/**
 * The list given to super is not what the rows show; the overridden getCount and getItem redirect
 * ArrayAdapter to the database fetch.
 */
public class MessagingViewConversationListArrayAdapter extends ArrayAdapter<KEAMessage> implements Predicate<KEAMessage>, DatabaseFetchListener {
	/**
	 * Holds the fetched messages; every row index the list view uses is an index into this fetch.
	 */
	private DatabaseFetch<KEAMessage> fetchedMessages;
	/**
	 * Serves two purposes: it filters the query in with(), and it decides which side each bubble
	 * sits on in getView.
	 */
	private String otherUserId;
	private boolean trimHeader;

	public MessagingViewConversationListArrayAdapter(Context context, ArrayList<KEAMessage> objectList, String otherUserId) {
		super(context, R.layout.listview_layout_messaging_view_conversation, objectList);

		this.otherUserId = otherUserId;

		// The predicate and listener are attached before the constructor calls performFetch. The
		// query used by that call therefore goes through with(), and later change notices reach
		// databaseContentChanged.
		fetchedMessages = new DatabaseFetch<KEAMessage>(context, KEAMessage.class);
		fetchedMessages.setPredicate(this);
		fetchedMessages.setListener(this);

		fetchedMessages.performFetch();
	}

	@Override
	public void databaseContentChanged(DatabaseFetch databaseFetch) {
		// Asks the list view to re-read getCount and rebind visible rows from the updated fetch.
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is enabled, so each bubble can be selected or clicked.
		return true;
	}

	@Override
	public void with(QueryBuilder<KEAMessage, Integer> queryBuilder) throws SQLException {
		// The column names are plain strings and must match KEAMessage's stored column names. The
		// ascending order puts the oldest message first and the newest last.
		queryBuilder.where().eq("otherUserId", otherUserId);
		queryBuilder.orderBy("createdDate", true);
	}

	@Override
	public int getCount() {
		// The row count is whatever the fetch currently holds, not the size of the constructor's
		// list.
		return fetchedMessages.size();
	}

	@Override
	public KEAMessage getItem(int position) {
		return fetchedMessages.get(position);
	}

	public void addToFront(KEAMessage data) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Reuses a recycled row's holder from its tag, or inflates the layout and caches its child
		// views the first time.
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listview_layout_messaging_view_conversation, null);
			holder = new ViewHolder();
			holder.messageWrapper = (LinearLayout) convertView.findViewById(R.id.messageWrapper);
			holder.messageContent = (TextView) convertView.findViewById(R.id.messageContent);
			holder.messageTime = (TextView) convertView.findViewById(R.id.messageTime);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		KEAMessage message = fetchedMessages.get(position);
		holder.messageContent.setText(message.message);
		holder.messageTime.setText(createDate(message));

		// Fresh LayoutParams are created on every bind. Reusing the old ones would keep the
		// ALIGN_PARENT rule from the row's previous message, leaving both left and right rules
		// set.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Received messages sit on the left, sent messages on the right
		if (message.senderId.equals(otherUserId)) {
			// A received bubble gets a 10 top margin and a 50 right margin, so it never spans the
			// full width. It uses the receive background with black text.
			layoutParams.setMargins(0, 10, 50, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.messageWrapper.setLayoutParams(layoutParams);
			holder.messageWrapper.setBackgroundResource(R.drawable.message_receive_bg);
			holder.messageWrapper.setGravity(Gravity.LEFT);
			holder.messageContent.setGravity(Gravity.LEFT);
			holder.messageContent.setTextColor(Color.BLACK);
			holder.messageTime.setGravity(Gravity.LEFT);
			holder.messageTime.setTextColor(Color.BLACK);
		} else {
			// Mirror of the received case: a 50 left margin, right alignment, the send background
			// and white text.
			layoutParams.setMargins(50, 10, 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.messageWrapper.setLayoutParams(layoutParams);
			holder.messageWrapper.setBackgroundResource(R.drawable.message_send_bg);
			holder.messageWrapper.setGravity(Gravity.RIGHT);
			holder.messageContent.setGravity(Gravity.RIGHT);
			holder.messageContent.setTextColor(Color.WHITE);
			holder.messageTime.setGravity(Gravity.RIGHT);
			holder.messageTime.setTextColor(Color.WHITE);
		}

		return convertView;
	}


	/**
	 * Caches a bubble row's child views so findViewById runs only when the row is first inflated.
	 */
	static class ViewHolder {
		LinearLayout messageWrapper;
		TextView messageContent;
		TextView messageTime;
	}

	/**
	 * Produces the same "Today, 2:05 pm" or "Mar 22nd <year>, 2:05 pm" style label as the list
	 * adapter, from message.createdDate in the default time zone.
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

		Calendar today = Calendar.getInstance();
		// Writes the default time zone id to standard output each time a bubble's date is
		// formatted.
		System.out.println(TimeZone.getDefault().getID());
		today.setTimeZone(TimeZone.getDefault());
		tDate = today.get(Calendar.DAY_OF_MONTH);
		tMonth = today.get(Calendar.MONTH);
		tYear = today.get(Calendar.YEAR);

		messageDate = message.createdDate;
		
		Calendar messageDateDetails = Calendar.getInstance();
		messageDateDetails.setTime(messageDate);

		mDate = messageDateDetails.get(Calendar.DAY_OF_MONTH);
		mMonth = messageDateDetails.get(Calendar.MONTH);
		mYear = messageDateDetails.get(Calendar.YEAR);

		// Calendar.HOUR runs 0–11, so 14:05 gives hour 2 and minute 5.
		mHour = messageDateDetails.get(Calendar.HOUR);
		mMinute = messageDateDetails.get(Calendar.MINUTE);
		mHourString = String.valueOf(mHour);
		// Hour 0 on the 12-hour clock is shown as 12
		if (mHourString.equals("0")) {
			mHourString = "12";
		}
		mMinuteString = String.valueOf(mMinute);
		// Pads single-digit minutes, so 7 becomes "07".
		if (mMinuteString.length() == 1) {
			mMinuteString = "0" + mMinuteString;
		}
		ampm = messageDateDetails.get(Calendar.AM_PM);
		String messageTime;

		// Only an exact match on year, month and day of month counts as "Today"; yesterday at any
		// hour gets the full month, day and year label.
		if (tYear == mYear && tMonth == mMonth && tDate == mDate) {
			messageTime = "Today, " + mHourString + ":" + mMinuteString + " " + ampms[ampm].toLowerCase();
		} else {
			messageTime = months[mMonth] + " " + mDate + getDayOfMonthSuffix(mDate) + " " + mYear + ", " + mHourString + ":" + mMinuteString + " " + ampms[ampm].toLowerCase();
		}
		return messageTime;
	}

	/**
	 * Days 11–13 always take "th". Otherwise the last digit decides: 1 gives "st" (31st), 2 gives
	 * "nd", 3 gives "rd" (23rd), and anything else gives "th".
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
