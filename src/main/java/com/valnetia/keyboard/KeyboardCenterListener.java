package com.valnetia.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Core class for receiving view level changes and sending them off to listeners.
 * Currently supports overlays AND shrinking.  Keyboards that do neither require
 * a view patch to adjust themselves.
 */
public class KeyboardCenterListener extends View implements ViewTreeObserver.OnGlobalLayoutListener {

    private boolean layoutComplete;
    private int startHeight;
    private int offset;

    public KeyboardCenterListener(Context context) {
        super(context);
        layoutComplete = false;
        offset = 0;
    }

    /* Record the initial height once drawn and start listening for layout changes */
    private void layoutComplete() {
        // The starting height is taken at the first draw, when the view has a real size. Layout
        // listening starts only then, so resizingHeight always has a baseline.
        layoutComplete = true;
        startHeight = getHeight();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /* Measure the height that is not visible on the device compared to the one contained on
    *  the window  */
    private int panningHeight() {
        int offWindow = getHeightInWindow();
        // offset is kept between calls and stops the result going negative. If offWindow is -20,
        // offset becomes 20 and this returns 0, and a later offWindow of 300 then returns 320.
        if (offset + offWindow < 0) offset = -offWindow; // Bound on tests
        return offWindow + offset;
    }

    /* Height lost since the initial layout, as when the window is resized */
    private int resizingHeight() {
        // Measured in raw pixels. With startHeight 1200 and a current height of 700, this returns
        // 500.
        return startHeight - getHeight();
    }


    /**
     * Method called when the layout (view content) has changed.
     * This triggers a notification (underlying) to the KeyboardCenter and needs to
     * determine the height of what the Keyboard is covering up on the display.
     */
    @Override
    public void onGlobalLayout() {
        int pH = panningHeight();
        int rH = resizingHeight();
        // The larger value covers both panning and resizing windows. showing is height != 0, and
        // change is what remains: 1200 - 500 = 700.
        int height = Math.max(pH, rH);
        KeyboardCenter.mainCenter().notifyCenter(this, height != 0, height, startHeight - height);
    }

    /* Fetch the height of the part that is obscured DUE to the keyboard  */
    private int getHeightInWindow() {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        // View height minus the visible frame height. A 1200 view with a 900 visible frame gives
        // 300.
        return getHeight() - (r.bottom - r.top);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs on the first draw only, so the listener is registered once per view.
        if (!layoutComplete) layoutComplete();
    }

}
