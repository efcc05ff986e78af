/*
 * A RecyclerView that lets go of its adapter whenever the view is detached from its window, so a
 * list that is off screen no longer holds the adapter or its item views.
 */
package com.seltetra.radios.de.elsalvador;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with true removes and recycles the existing child views
        // instead of keeping them for a following adapter.
        swapAdapter(null, true);
    }
}
