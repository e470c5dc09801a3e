/*
 * A grid layout manager that keeps the given span count in portrait and, in landscape, raises it
 * so items come out about as wide as in portrait. The count is worked out again from the
 * constructor's portrait value each time the manager is attached. If the RecyclerView has no width
 * yet, a one-shot global layout listener repeats the calculation after layout. The view is held
 * weakly and dropped on detach, and with no view the portrait count is used.
 */
package com.velvevia.laguwali.fulloffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the count last given to setSpanCount. portraitSpanCount keeps the constructor value as
     * the base for every recalculation.
     */
    protected int spanCount;
    private final int portraitSpanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        portraitSpanCount = spanCount;
    }

    /**
     * Aims for an item width of screen height divided by the portrait count. It tries counts from
     * spanCount up to spanCount+8 and stops once the gap to that width starts to grow. Example: a
     * portrait count of 3 and a screen height of 1080 give 360. On a view 1920 wide, 3, 4, 5 and 6
     * spans give widths 640, 480, 384 and 320, with gaps 280, 120, 24 and 40, so the loop stops at
     * 6 and returns 5.
     */
    protected final int calculateSpanCount(int spanCount) {
        int newSpanCount;
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            newSpanCount = spanCount;
        } else if (recyclerView.getWidth() == 0) {
            //Layout not yet measured, try to measure later
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            newSpanCount = spanCount;
        } else {

            final Context context = recyclerView.getContext();
            if (DisplayUtils.isLandscape(context)) {
                //in landscape ajust span count to the height so the size of items is the same
                // Tries to get items about the same size as in portrait
                final int desired_width = DisplayUtils.getScreenHeight(context) / spanCount;

                // Try to find a more optimal number of spans
                int min_difference = Integer.MAX_VALUE;
                int min_spans = spanCount;
                int previous_difference = Integer.MAX_VALUE;
                final int recyclerView_width = recyclerView.getWidth();

                for (int i = 0; i < 9; ++i) {
                    final int spans = spanCount + i;
                    final int item_width = recyclerView_width / spans;
                    final int difference = Math.abs(item_width - desired_width);
                    if (difference < min_difference) {
                        min_difference = difference;
                        min_spans = spans;
                    } else
                        if (difference > previous_difference) break; //moving further away from a good number

                    previous_difference = difference;
                }
                newSpanCount = min_spans;
            } else
                newSpanCount = spanCount;
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // Starts from the portrait span count, not from one already adjusted.
        setSpanCount(calculateSpanCount(portraitSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // remove observer
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
                // deprecated name. The listener removes itself first, so it runs once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(portraitSpanCount));
        }
    }

}
