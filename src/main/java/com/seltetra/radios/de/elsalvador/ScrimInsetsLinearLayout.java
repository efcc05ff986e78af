package com.seltetra.radios.de.elsalvador;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}; i.e. the
 * area of the layout that ends up under the status bar and navigation bar.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Read from the first styleable attribute. When it is null, nothing is drawn over the insets.
     */
    private Drawable scrimDrawable;
    // Will contain the top, bottom, left and right insets
    private Rect lastInsets;
    // Reusable rect for drawing each inset area
    private Rect insetsBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Initialise layout using the parent context and attributes set on the declaration in layout XML
     */
    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // Uses ScrimInsetsFrameLayout's styleable, so the same XML attribute sets the drawable
        // here. The TypedArray must be recycled after reading.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) return;
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until fitSystemWindows supplies insets and finds a drawable.
        setWillNotDraw(true);
    }

    /**
     * Draws the scrim drawable over the insets: top, bottom, left and right.
     */
    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // Example: on a 1080x1920 view with top 63 and bottom 126, the top strip covers y 0-63 and
        // the bottom strip 1794-1920. The side strips span 63-1794, so no corner is drawn twice.
        if (lastInsets != null && scrimDrawable != null) {
            final int saveCount = canvas.save();
            // Offsets by the scroll position so the scrim stays on the visible edges when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            insetsBounds.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(insetsBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            insetsBounds.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(insetsBounds);
            scrimDrawable.draw(canvas);

            // Left
            insetsBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            scrimDrawable.setBounds(insetsBounds);
            scrimDrawable.draw(canvas);

            //   Right
            insetsBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            scrimDrawable.setBounds(insetsBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }

    }

    /**
     * Stores the system window insets and requests a redraw
     */
    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copied so that later changes to the caller's Rect leave the stored insets intact.
        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views do not receive them.
        return true;
    }

    /**
     * Registers this view as the scrim drawable's callback
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view. It is cleared on detach so the drawable no
            // longer holds the view.
            scrimDrawable.setCallback(this);
        }
    }

    /**
     * Remove the scrim drawable callback
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Sets the insets callback.
     */
    public void setOnInsetsCallback(final OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback interface for insets
     */
    public interface OnInsetsCallback {
    }

}
