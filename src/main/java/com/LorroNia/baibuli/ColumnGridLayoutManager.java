package com.LorroNia.baibuli;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This is the manager class that adapts the content views to the size of the screen, so you can always change the
 * number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** The most recently set number of columns. */
    protected int spanCount;

    /**
     * A weak reference, so the layout manager does not keep its RecyclerView alive. It is cleared
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    /**
     * A one-shot listener. It removes itself on the first layout pass and then recomputes the span
     * count once the view has a width.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView view = recyclerView;
            // Before API 16 only removeGlobalOnLayoutListener exists. removeOnGlobalLayoutListener
            // was added in API 16.
            if (Build.VERSION.SDK_INT < 16) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * This method computes the span count according to the screen dimensions of the device. If the RecyclerView
     * has not been laid out yet, the computation is repeated after the next layout pass.
     *
     * @param spanCount the base span count
     * @return the adjusted span count depending on the screen dimensions
     */
    protected final int computeSpanCount(final int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if(recyclerView == null) {
            return spanCount;
        }
        // A width of 0 means the view has not been laid out yet, so the base count is returned and
        // the computation is retried after layout.
        if(recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            final int routeWidth = recyclerView.getWidth();
            // The spanCount must be at least 1, because it is a divisor here and in the loop
            // below.
            final int optimalWidth = DisplayUtils.getScreenWidth(context) / spanCount;

            int spanDiff;
            int minSpanDiff = Integer.MAX_VALUE;
            int lastMinSpanDiff = Integer.MAX_VALUE;
            int heuristicSpanCount = spanCount;

            final int factorRange = 9;

            // Tries the counts spanCount to spanCount+8 and keeps the one whose column width is
            // closest to optimalWidth. It stops as soon as the difference grows. Example: screen
            // 1080, base 2 and view width 2160 give an optimal width of 540. The widths are then
            // 1080, 720, 540 and 432, the difference rises after 4, and 4 is returned.
            for(int i = 0; i < factorRange; i++) {
                final int factor = spanCount + i;
                final int currentSpanWidth = routeWidth / factor;

                spanDiff = Math.abs(currentSpanWidth - optimalWidth);

                if(spanDiff < minSpanDiff) {
                    lastMinSpanDiff = spanDiff;
                    minSpanDiff = spanDiff;
                    heuristicSpanCount = factor;
                } else {
                    if(spanDiff > lastMinSpanDiff) {
                        return heuristicSpanCount;
                    } else {
                        lastMinSpanDiff = spanDiff;
                    }
                }
            }
            return heuristicSpanCount;
        } else {
            return spanCount;
        }
    }

}
