/*
 * Reuses EndlessRefreshListView's paging the other way round. Rows stack from the bottom, the
 * load-more view goes in the header, and loading starts when the first row is visible.
 */
package nz.co.prinotor.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Conversation list: rows fill from the bottom (newest last) and older pages are loaded when the
 * top is reached. The load-more view sits in the header row (row 0), above the pull indicator, so
 * adapter index = position - 1 as in EndlessRefreshListView.
 */
public class ReverseEndlessRefreshListView extends EndlessRefreshListView {

	/**
	 * Declared here so that it can be imported by this class's name.
	 */
	public interface EndlessLoadListener extends EndlessRefreshListView.EndlessLoadListener {
	}

	public ReverseEndlessRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set in the constructor so the list opens at its newest, bottom rows.
		setStackFromBottom(true);
	}

	@Override
	protected ViewGroup getLoadMoreContainer() {
		return header;
	}

	@Override
	protected boolean isAtLoadMoreEdge(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only the top edge counts; visibleItemCount and totalItemCount are ignored. Row 0 is the
		// header that holds the load-more view.
		return firstVisibleItem == 0;
	}
}
