package com.valnetia.keyboard;

/**
* Standard callback for any keyboard state changes and
* responses from the state
**/
public interface KeyboardStateCallback {

    /**
     * Callback triggered anytime the keyboard's state changes
     * @param showing - Indicator that it's showing
     * @param height  - Height the keyboard (or window adjustment) impacts
     * @param change  - Height of the view that remains
     */
    public void keyboardStateChanged(boolean showing, int height, int change);

}
