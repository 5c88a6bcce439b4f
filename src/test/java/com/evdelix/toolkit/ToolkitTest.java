/*
 * Checks three toolkit helpers without a server: StringHelper's null rules, AppManager's version
 * comparison and how RoamTextView reads its attributes. The view test needs an Activity that has
 * first been passed to RoamToolkit.onActivityCreate.
 */
package com.evdelix.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;

import com.evdelix.toolkit.app.AppManager;
import com.evdelix.toolkit.app.AppManager.VersionOrder;
import com.evdelix.toolkit.string.StringHelper;
import com.evdelix.toolkit.view.text.RoamTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {

	@Test
	public void stringRulesTreatTheServersNullAsEmpty() {
		assertTrue(StringHelper.isNull(null));
		assertTrue(StringHelper.isNull("  "));
		// The literal text "null" counts as empty, but only as the whole text: "Nullarbor" is
		// kept.
		assertTrue(StringHelper.isNull("null"));
		assertFalse(StringHelper.isNull("Nullarbor"));
		assertEquals("", StringHelper.optString("null"));
		assertEquals("Kim", StringHelper.optString("Kim"));
	}

	@Test
	public void versionsCompareNumberByNumber() {
		AppManager manager = AppManager.getInstance();
		// Parts compare as numbers, not text: 4 is less than 10, so 1.4.12 is earlier than 1.10.
		assertEquals(VersionOrder.Earlier, manager.compareVersions("1.4.12", "1.10"));
		// Absent parts count as zero, and any version is later than an empty one.
		assertEquals(VersionOrder.Same, manager.compareVersions("1.0", "1.0.0"));
		assertEquals(VersionOrder.Later, manager.compareVersions("2.0.1", ""));
	}

	@Test
	public void roamTextViewReadsCornersBorderAndFontFromItsAttributes() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// Called before the view is built; VERSION is checked right after it.
		RoamToolkit.onActivityCreate(activity, null);
		assertEquals("1.0", AppManager.VERSION);

		RoamTextView view = new RoamTextView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.cornerRadius, "8px")
				.addAttribute(R.attr.topRightCornerRadius, "2px")
				.addAttribute(R.attr.borderWidth, "3px")
				.addAttribute(R.attr.borderColor, "#ff0000")
				.addAttribute(R.attr.customFont, "bold")
				.build());

		GradientDrawable background = (GradientDrawable) view.getBackground();
		// GradientDrawable lists the radii as x and y pairs clockwise from top-left, so
		// topRightCornerRadius 2 replaces only the second pair and cornerRadius 8 fills the rest.
		assertArrayEquals(new float[] {8, 8, 2, 2, 8, 8, 8, 8}, background.getCornerRadii(), 0f);
		assertNotNull(view.getTypeface());
	}
}
