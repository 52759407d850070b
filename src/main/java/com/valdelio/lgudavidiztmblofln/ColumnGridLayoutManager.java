/*
 * Extends GridLayoutManager so that, when adaptive columns are on, the column count grows until
 * cells come close to a reference width divided by the requested minimum count. The spanCount
 * field keeps that minimum, set through the overridden setSpanCount, while the grid gets the
 * computed count through super.setSpanCount. When the attached RecyclerView has no width yet, the
 * computation waits for a one-shot global layout listener.
 */
package com.valdelio.lgudavidiztmblofln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The minimum column count; it changes only through the overridden setSpanCount.
     */
    protected int spanCount;

    /**
     * Weak so the manager does not keep a detached view alive; it holds null while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Example: reference width 1200 and a minimum of 3 give a desired width of 400; at width 2000,
     * 3 columns miss by 266, 4 by 100, 5 by 0 and 6 by 67, so the loop stops and returns 5.
     */
    protected final int computeSpanCount(int minSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return minSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // wait for the layout to be complete
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return minSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (DisplayHelper.usesAdaptiveColumns(context)) {
            final int currentWidth = recyclerView.getWidth();
            final int desiredCellWidth = DisplayHelper.getReferenceWidth(context) / minSpanCount;
            int currentSpanCount = minSpanCount;
            // Both errors start at Integer.MAX_VALUE, so the first step always becomes the best so
            // far.
            int bestError = Integer.MAX_VALUE;
            int previousError = Integer.MAX_VALUE;

            // Determine how close to the desired cell width the grid cells would be
            // for span counts between minSpanCount and minSpanCount + 8.
            for (int step = 0; step < 9; ++step) {
                int spanCount = minSpanCount + step;
                int cellWidth = currentWidth / spanCount;
                int error = Math.abs(cellWidth - desiredCellWidth);
                if (error < bestError) {
                    bestError = error;
                    currentSpanCount = spanCount;
                } else if (error > previousError) {
                    // If the error is decreasing then beginning to increase then
                    // we've probably found the optimal span count.
                    break;
                }
                previousError = error;
            }

            return currentSpanCount;
        } else {
            return minSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The computed count goes to the grid only; spanCount keeps the minimum it derives from.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    final protected class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        final public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before API 16 the listener must be removed under its older method name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the outer class's super so that the minimum kept in spanCount is not
            // overwritten by the computed count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
