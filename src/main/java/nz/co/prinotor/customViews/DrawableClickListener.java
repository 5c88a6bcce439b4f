/*
 * Callback reporting which side of a view's drawable was clicked.
 */
package nz.co.prinotor.customViews;

public interface DrawableClickListener
{

    public static enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT };
    public void onClick(DrawablePosition target);
}
