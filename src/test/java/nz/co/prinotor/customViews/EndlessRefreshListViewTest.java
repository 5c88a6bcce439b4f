/*
 * Builds EndlessRefreshListView and ReverseEndlessRefreshListView from the app's fragment layouts
 * inside a bare Activity, fills them with numbered string rows, and drives them with scrolls,
 * drags and added rows while counting the load and refresh callbacks. Every helper ends with
 * frame, so each assertion runs after the list has laid itself out. The counters are one-element
 * arrays so that lambdas can increment them. They are instance fields, and JUnit makes a new
 * instance for each test, so each test starts at zero.
 */
package nz.co.prinotor.customViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nz.co.prinotor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The list views in the app's own layouts, with 50 rows and the listeners that the fragments set. */
@RunWith(RobolectricTestRunner.class)
public class EndlessRefreshListViewTest {

	/**
	 * Counts endless-load callbacks across every list built in one test; the test resets it by
	 * hand before building a second list.
	 */
	private final int[] loads = new int[1];
	private final int[] refreshes = new int[1];

	/**
	 * Generic in T so callers get the concrete list type without a cast. The load listener is set
	 * before the first frame, so a list short enough to show its end asks for a page during that
	 * first layout.
	 */
	private <T extends EndlessRefreshListView> T list(int layout, int id, int count) {
		// touch mode, as after a person's first tap: a list keeps no selected row to jump back to
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(layout);
		T list = activity.findViewById(id);
		list.setLoadMoreLoadingView(R.layout.endless_scrollview_footer);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < count; i++) rows.add("row " + i);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		list.setEndlessLoadListener(() -> loads[0]++);
		frame();
		return list;
	}

	/** Scrolls the list to its top (-1) or end (1) as a fling does. */
	private static void scroll(EndlessRefreshListView list, int direction) {
		// Moves 200 pixels per step and stops as soon as the list can't go further; the cap of 100
		// steps (20000 pixels) bounds the loop.
		for (int i = 0; i < 100 && list.canScrollList(direction); i++) list.scrollListBy(direction * 200);
		frame();
	}

	/** The fragment's answer to a page: rows added to the adapter, which the list lays out again. */
	@SuppressWarnings("unchecked")
	private static void relayout(EndlessRefreshListView list, int added) {
		// Header and footer views make the list wrap the ArrayAdapter in a HeaderViewListAdapter.
		// New rows continue the numbering from the current count: with 50 rows, adding 10 gives
		// "row 50" to "row 59".
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < added; i++) adapter.add("row " + adapter.getCount());
		adapter.notifyDataSetChanged();
		frame();
	}

	/** Runs the main looper past the next frame, where the list lays out its rows. */
	private static void frame() {
		// Advances the main looper's clock by 50 ms and runs everything that falls due, which
		// includes the next layout pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Sends DOWN at fromY, four MOVEs 10 ms apart at quarter steps, then UP at toY, all at x 50.
	 * For example, 20 to 60 passes through 30, 40, 50 and 60.
	 */
	private static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, toY, 0));
		frame();
	}

	@Test
	public void loadsMoreOnceAtTheEndAndRefreshesOnALongPull() {
		EndlessRefreshListView list = list(R.layout.fragment_members, R.id.membersListView, 50);
		final int[] clicked = {-1};
		list.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);
		list.setPullToRefreshListener(() -> refreshes[0]++);

		// row 0 is the header: a tap on the first row gives position 1, the callers take position - 1
		assertEquals(1, list.getHeaderViewsCount());
		// Child 0 is the header view, so the first data row is child 1.
		View first = list.getChildAt(1);
		assertEquals("row 0", ((TextView) first).getText().toString());
		list.performItemClick(first, list.getPositionForView(first), 0);
		assertEquals(1, clicked[0]);
		assertEquals("row 0", list.getItemAtPosition(clicked[0]));
		assertEquals(0, loads[0]);

		// The footer's first child is the load-more view, which stays hidden until a load starts.
		View loadMore = ((ViewGroup) list.footer).getChildAt(0);
		assertEquals(View.GONE, loadMore.getVisibility());
		scroll(list, 1);
		assertEquals(1, loads[0]);
		assertTrue(list.isLoadingMore());
		assertEquals(View.VISIBLE, loadMore.getVisibility());
		scroll(list, -1);
		scroll(list, 1);
		// Leaving the end and coming back while a load is pending asks for nothing more: only one
		// load runs at a time.
		assertEquals(1, loads[0]);
		list.stopLoadMore();
		assertEquals(View.GONE, loadMore.getVisibility());
		// the page came: the end moves away, and reaching it again asks for the next
		relayout(list, 10);
		scroll(list, 1);
		assertEquals(2, loads[0]);
		list.stopLoadMore();

		// a short pull springs back; a long one refreshes, and no page loads until stopRefresh
		scroll(list, -1);
		// A 40 pixel pull is short and a 380 pixel pull is long; the threshold between them lives
		// in the list.
		drag(list, 20, 60);
		assertEquals(0, refreshes[0]);
		assertFalse(list.isPullRefreshing());
		drag(list, 20, 400);
		assertEquals(1, refreshes[0]);
		assertTrue(list.isPullRefreshing());
		scroll(list, 1);
		assertEquals(2, loads[0]);
		list.stopRefresh();
		assertFalse(list.isPullRefreshing());
		scroll(list, -1);
		scroll(list, 1);
		// Both the pending load (stopped earlier) and the refresh are now finished, so reaching
		// the end again asks for one more page.
		assertEquals(3, loads[0]);

		// a short list shows its end at once: one page asked, none more while it loads, nor after
		// an empty page while that end stays in view
		loads[0] = 0;
		// Three rows fit on screen, so the end is already in view after the first frame that list
		// runs.
		EndlessRefreshListView few = list(R.layout.fragment_members, R.id.membersListView, 3);
		assertEquals(1, loads[0]);
		relayout(few, 0);
		few.stopLoadMore();
		relayout(few, 0);
		assertEquals(1, loads[0]);
	}

	@Test
	public void reverseListLoadsOlderPagesAtItsTop() {
		ReverseEndlessRefreshListView list = list(R.layout.fragment_messaging_view_conversation, R.id.conversationListView, 50);
		// it opens at the newest (last) row and asks for nothing
		assertEquals(51, list.getLastVisiblePosition());
		assertEquals(0, loads[0]);
		assertEquals("row 0", list.getItemAtPosition(1));

		scroll(list, -1);
		assertEquals(1, loads[0]);
		// In the reverse list the load-more view is the header's first child, since older pages
		// arrive at the top.
		View loadMore = ((ViewGroup) list.header).getChildAt(0);
		assertEquals(View.VISIBLE, loadMore.getVisibility());
		scroll(list, -1);
		scroll(list, 1);
		assertEquals(1, loads[0]);
		list.stopLoadMore();
		assertEquals(View.GONE, loadMore.getVisibility());
		scroll(list, 1);
		scroll(list, -1);
		// Once stopLoadMore has run, leaving the top and coming back asks for the next page.
		assertEquals(2, loads[0]);
	}
}
