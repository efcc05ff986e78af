/*
 * A TextView whose marquee keeps scrolling without real focus: it always reports itself focused
 * and swallows focus-loss events, while focus gains still pass through.
 */
package com.seltetra.radios.de.elsalvador;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link android.widget.TextView} that always reports being focused, so marquee text keeps
 * scrolling.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFocused() {
        // Returns true whatever the real focus is, and TextView checks this before starting or
        // keeping its marquee.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // A loss of focus is dropped, so the parent never handles focused=false, which would stop
        // the marquee.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        // Losing window focus is swallowed in the same way, and regaining it is passed on.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

}
