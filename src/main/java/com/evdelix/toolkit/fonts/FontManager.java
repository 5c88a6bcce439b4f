/*
 * Lazily loads one Typeface per customFont index from the app's assets and caches it. setContext
 * must run first. getFont then checks the index, creates the typeface on its first request and
 * returns the cached one afterwards. It is synchronized so that two threads never both create the
 * same font.
 */
package com.evdelix.toolkit.fonts;

import android.content.Context;
import android.graphics.Typeface;

import com.evdelix.toolkit.logging.RLog;

/**
 * Typefaces for the customFont attribute, loaded from the assets once and kept.
 */
public class FontManager {
	public static final int LIGHT = 0;
	public static final int BOLD = 1;
	public static final int SYMBOL = 2;

	// Asset file of each font, indexed by the customFont values above (see attrs.xml).
	private static final String[] FONT_FILES = { "font_light.ttf", "font_bold.ttf", "font_symbol.ttf" };

	private static final FontManager INSTANCE = new FontManager();

	private final Typeface[] typefaces = new Typeface[FONT_FILES.length];
	private Context context;

	public static FontManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Set by RoamToolkit.onActivityCreate; until then getFont returns null.
	 */
	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * @param font One of LIGHT, BOLD and SYMBOL; -1 (no customFont) or any other value gives null,
	 *            the default typeface.
	 */
	public synchronized Typeface getFont(int font) {
		if (font < 0 || font >= FONT_FILES.length || context == null) {
			return null;
		}
		// A failed load leaves the slot null, so each later call tries the asset again and returns
		// null in the meantime.
		if (typefaces[font] == null) {
			try {
				typefaces[font] = Typeface.createFromAsset(context.getAssets(), FONT_FILES[font]);
			} catch (RuntimeException e) {
				RLog.e("Font not loaded:", FONT_FILES[font], e);
			}
		}
		return typefaces[font];
	}
}
