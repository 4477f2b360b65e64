package com.norverex.dangdutorgen;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose column count, on tablets, is adjusted so that column width comes close to screen
 * width divided by the requested span.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Span count last set through setSpanCount.
     */
    protected int spanCount;
    /**
     * Held weakly and cleared on detach so the layout manager does not keep a detached
     * RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the number of columns to fit the screen. Has no effect for phones.
     * @param spanCount the initial value of the span count as set by the client
     * @return the new span count
     */
    protected final int calculateSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;
        // The width is 0 before the first layout, so the calculation is put off to a global layout
        // listener. Each such call adds another listener.
        if (recyclerView.getWidth() == 0) {
            final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            int gridWidth = recyclerView.getWidth();
            // For example, a 1200 px screen with span 3 gives 400 px. In a 1000 px grid, span 3
            // gives 333 (off by 67) and span 4 gives 250 (off by 150), so 3 is kept. A span of 0
            // would divide by zero.
            int columnBestWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int bestDiffWidth = Integer.MAX_VALUE;
            int prevDiffWidth = Integer.MAX_VALUE;
            int span = 0;
            // Tries spanCount through spanCount + 8, never fewer columns than requested, and stops
            // as soon as the difference grows.
            for (int i = 0; i < 9; i++) {
                span = spanCount + i;
                int spanWidth = gridWidth / span;
                int diffWidth = Math.abs(spanWidth - columnBestWidth);
                if (diffWidth < bestDiffWidth) {
                    bestDiffWidth = diffWidth;
                    bestSpanCount = span;
                } else if (diffWidth > prevDiffWidth) { // stop checking when starts to get worse
                    return bestSpanCount;
                }
                prevDiffWidth = diffWidth;
            }
            return bestSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Starts from the last span set, so each attach feeds the previous result back in.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * OnGlobalLayoutListener used to set the number of columns of the grid after the first layout pass.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /** the recyclerView for which the column number will be calculated */
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself so it runs only once. Before JELLY_BEAN only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }

    }

}
