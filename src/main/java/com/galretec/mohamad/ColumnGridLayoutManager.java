/*
 * Chooses the grid's column count for a RecyclerView from its measured width. The count passed to
 * setSpanCount is kept as the default. When the manager is attached, and again after the first
 * layout if the view had no width yet, computeSpanCount fits a count to the width. It applies that
 * count through the parent's setter, so the stored default stays as it was.
 */
package com.galretec.mohamad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columns;
    /**
     * A weak reference, so the manager does not keep the view alive; it holds nothing while
     * detached, and computeSpanCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView rv = this.recyclerRef.get();
        if (rv == null) {
            return defaultSpanCount;
        }
        int spanCount = 0;
        int cellWidth = spanCount;
        // Zero width means the view has not been laid out yet, so the default is used for now and
        // a one-shot listener recomputes after layout.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return defaultSpanCount;
        }

        Context context = rv.getContext();
        if (DisplayUtils.isWideScreen(context)) {
            // Pick the column count (the default up to 8 more) whose cell width is closest to
            // the screen width divided by the default column count.
            spanCount = defaultSpanCount;
            cellWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
            int recyclerWidth = rv.getWidth();

            int bestDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;
            // As the count rises the cell width falls, so the loop stops at the first step whose
            // delta is larger than the one before. For example, with default 3, a 1200 px screen
            // (target 400) and a 1600 px view: 3 gives 533 (delta 133), 4 gives 400 (delta 0), and
            // 5 gives 320 (delta 80, a rise), so 4 is chosen.
            for (int increment = 0; increment < 9; ++increment) {
                int newCount = defaultSpanCount + increment;
                int newCellWidth = recyclerWidth / newCount;
                int newDelta = Math.abs(newCellWidth - cellWidth);
                if (newDelta < bestDelta) {
                    bestDelta = newDelta;
                    spanCount = newCount;
                } else if (newDelta > previousDelta) {
                    break;
                }
                previousDelta = newDelta;
            }
        } else {

            spanCount = defaultSpanCount;
            cellWidth = rv.getWidth();
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView rv) {
        super.onAttachedToWindow(rv);
        // Stored before computing, because computeSpanCount reads this reference; the result goes
        // through super so columns keeps the requested default.
        this.recyclerRef = new WeakReference<>(rv);
        super.setSpanCount(computeSpanCount(this.columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView rv, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(rv, recycler);
        // Cleared so a later computation falls back to the default instead of reading a detached
        // view.
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recomputation passes columns as its default, so it starts from the count set last. A
        // fitted count is set through super and leaves the default as it is.
        this.columns = spanCount;
    }

    // Recomputes the span count once the RecyclerView has been laid out
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView rv) {
            this.recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself so it runs only once; below API 16 the older removal
            // method is used because the newer one was added in that level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the parent's setter directly, as onAttachedToWindow does, so the fitted count
            // does not replace columns.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }
}
