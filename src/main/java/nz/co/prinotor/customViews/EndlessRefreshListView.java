/*
 * Runs two loaders on one ListView. A header box grows as the user drags down at the top, and a
 * release past refreshHeight calls PullToRefreshListener. onScroll, registered on the list itself,
 * calls EndlessLoadListener when the load-more edge is newly reached. Each side sets a busy flag
 * that the caller clears with stopRefresh or stopLoadMore; while either is set no page is
 * requested, and while refreshing no pull is tracked. Subclasses can move the load-more view and
 * edge through getLoadMoreContainer and isAtLoadMoreEdge.
 */
package nz.co.prinotor.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView with pull-to-refresh and endless loading.
 * Row 0 is always the header holding the pull indicator, so adapter index = position - 1.
 * The last row is a footer that shows the load-more view while a page loads.
 */
public class EndlessRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface PullToRefreshListener {
		void onRefresh();
	}

	public interface EndlessLoadListener {
		void onLoadMore();
	}

	private static final int REFRESH_HEIGHT_DP = 50;

	protected LinearLayout header;
	protected LinearLayout footer;
	private FrameLayout refreshView;
	private ProgressBar refreshSpinner;
	private TextView refreshText;
	private View loadMoreView;

	private PullToRefreshListener pullToRefreshListener;
	private EndlessLoadListener endlessLoadListener;
	private boolean pullRefreshing;
	private boolean loadingMore;
	// The load-more edge must be reached again before another page is asked for
	private boolean wasAtLoadMoreEdge;
	/**
	 * -1 means no touch is tracked; otherwise the raw Y of the last event.
	 */
	private float lastTouchY = -1;
	/**
	 * True once a drag has opened the header and the list's own touch handling was cancelled.
	 */
	private boolean pulling;
	/**
	 * Trigger distance in pixels, e.g. 150 at density 3; a pull can open to twice this.
	 */
	private int refreshHeight;

	public EndlessRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshHeight = (int) (REFRESH_HEIGHT_DP * context.getResources().getDisplayMetrics().density);

		// Pull indicator: a spinner and a label at the bottom of a box whose height follows the pull
		LinearLayout indicator = new LinearLayout(context);
		indicator.setOrientation(LinearLayout.HORIZONTAL);
		indicator.setGravity(Gravity.CENTER);
		refreshSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		refreshSpinner.setVisibility(View.GONE);
		indicator.addView(refreshSpinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		refreshText = new TextView(context);
		refreshText.setPadding(refreshHeight / 5, 0, 0, 0);
		indicator.addView(refreshText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		refreshView = new FrameLayout(context);
		refreshView.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, refreshHeight, Gravity.BOTTOM));

		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		// Height 0, so the header row takes no space until pulled.
		header.addView(refreshView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.VERTICAL);
		addFooterView(footer, null, false);

		setHeaderDividersEnabled(false);
		setFooterDividersEnabled(false);
		// A ListView holds one scroll listener, so a later setOnScrollListener call would replace
		// this one and end endless loading.
		super.setOnScrollListener(this);
	}

	public void setPullToRefreshListener(PullToRefreshListener listener) {
		pullToRefreshListener = listener;
	}

	public void setEndlessLoadListener(EndlessLoadListener listener) {
		endlessLoadListener = listener;
	}

	/**
	 * Inflates the view shown while the next page loads. It stays hidden until then.
	 */
	public void setLoadMoreLoadingView(int layoutRes) {
		ViewGroup container = getLoadMoreContainer();
		// The old view is detached first, so repeated calls never stack views.
		if (loadMoreView != null) {
			((ViewGroup) loadMoreView.getParent()).removeView(loadMoreView);
		}
		loadMoreView = LayoutInflater.from(getContext()).inflate(layoutRes, container, false);
		// Matches a load that may already be running.
		loadMoreView.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
		container.addView(loadMoreView, 0);
	}

	public boolean isLoadingMore() {
		return loadingMore;
	}

	public boolean isPullRefreshing() {
		return pullRefreshing;
	}

	public void stopLoadMore() {
		loadingMore = false;
		if (loadMoreView != null) {
			loadMoreView.setVisibility(View.GONE);
		}
	}

	public void stopRefresh() {
		pullRefreshing = false;
		refreshSpinner.setVisibility(View.GONE);
		setRefreshViewHeight(0);
	}

	/**
	 * The row that holds the load-more view: the footer here.
	 */
	protected ViewGroup getLoadMoreContainer() {
		return footer;
	}

	/**
	 * Whether the rows shown reach the end where older/next pages are loaded: the last row here.
	 */
	protected boolean isAtLoadMoreEdge(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first 10, visible 8, total 18 gives 18 >= 18, so the footer row is showing.
		return firstVisibleItem + visibleItemCount >= totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Header and footer are excluded; with an empty adapter the total is 2 and dataCount is 0,
		// so an empty list never asks for a page.
		int dataCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
		boolean atEdge = dataCount > 0 && visibleItemCount > 0 && isAtLoadMoreEdge(firstVisibleItem, visibleItemCount, totalItemCount);
		// Fires only when the edge is first reached, and never while a page or a refresh is
		// running.
		if (atEdge && !wasAtLoadMoreEdge && endlessLoadListener != null && !loadingMore && !pullRefreshing) {
			loadingMore = true;
			if (loadMoreView != null) {
				loadMoreView.setVisibility(View.VISIBLE);
			}
			endlessLoadListener.onLoadMore();
		}
		// Updated even when no request was made, so a list still at the edge after stopLoadMore
		// asks again only after scrolling away and back.
		wasAtLoadMoreEdge = atEdge;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While refreshing, touches go straight to the list, so the header cannot be dragged.
		if (pullToRefreshListener == null || pullRefreshing) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// A move with no tracked down starts tracking here with dy 0.
				if (lastTouchY < 0) {
					lastTouchY = ev.getRawY();
				}
				float dy = ev.getRawY() - lastTouchY;
				lastTouchY = ev.getRawY();
				int current = getRefreshViewHeight();
				// Only while the header row is first visible; opening needs downward motion, but
				// an open header also follows upward motion to close.
				if (getFirstVisiblePosition() == 0 && (current > 0 || dy > 0)) {
					// Half the finger travel, so the pull feels heavier than a scroll
					int height = Math.max(0, Math.min(refreshHeight * 2, current + (int) (dy / 2)));
					// Example: refreshHeight 150, current 140, drag 30 px down gives 155, past the
					// trigger; results are clamped to 0..300.
					setRefreshViewHeight(height);
					refreshText.setText(height >= refreshHeight ? "Release to refresh" : "Pull to refresh");
					if (height > 0) {
						if (!pulling) {
							// The list must not turn this gesture into a click or long click
							pulling = true;
							cancelSuperTouch(ev);
						}
						// Consumed so the list does not scroll while the header moves.
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				lastTouchY = -1;
				if (pulling) {
					pulling = false;
					// A release at or past the trigger holds the header at exactly refreshHeight
					// while the listener works; a shorter one collapses it.
					if (getRefreshViewHeight() >= refreshHeight) {
						pullRefreshing = true;
						setRefreshViewHeight(refreshHeight);
						refreshSpinner.setVisibility(View.VISIBLE);
						refreshText.setText("Refreshing...");
						pullToRefreshListener.onRefresh();
					} else {
						setRefreshViewHeight(0);
					}
					// Consumed, since the list was already sent a CANCEL for this gesture.
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void cancelSuperTouch(MotionEvent ev) {
		// A copy, so the caller's event is left as it was.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	private int getRefreshViewHeight() {
		// Pull distance is read from the layout params, not the measured height, so it is current
		// before the next layout pass.
		return refreshView.getLayoutParams().height;
	}

	private void setRefreshViewHeight(int height) {
		ViewGroup.LayoutParams lp = refreshView.getLayoutParams();
		lp.height = height;
		refreshView.setLayoutParams(lp);
	}
}
