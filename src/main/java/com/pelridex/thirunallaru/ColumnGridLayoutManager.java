/*
 * A GridLayoutManager that may raise its column count so items on the RecyclerView's real width
 * stay close to the width they would have on a reference width. The preferred count is kept in the
 * spanCount field through setSpanCount, while the count applied to the grid is recomputed from it
 * on attach and, if the view has no width yet, after its next global layout. The adjustment runs
 * only when DisplayUtils.isColumnAdjustEnabled allows it.
 */
package com.pelridex.thirunallaru;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Preferred span count as last passed to setSpanCount; computeSpanCount uses it as its
     * starting point and smallest result.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached RecyclerView alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView aView) {
        super.onAttachedToWindow(aView);
        recyclerRef = new WeakReference<RecyclerView>(aView);
        // Calls super directly so the computed count does not overwrite the preferred one.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int preferredSpanCount) {
        int spans = preferredSpanCount;
        RecyclerView recycler = recyclerRef.get();
        if (recycler != null) {
            // not laid out yet, recompute once the layout is done
            if (0 == recycler.getWidth()) {
                recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recycler));
                return preferredSpanCount;
            }
            else {
                Context context = recycler.getContext();
                if (DisplayUtils.isColumnAdjustEnabled(context)) {
                    // Worked example: reference width 1200 and preference 3 give a target of 400;
                    // a measured width of 1800 tries 3 (600, off by 200), 4 (450, off by 50), 5
                    // (360, off by 40) and 6 (300, off by 100, stop), so 5 spans. A tie neither
                    // updates nor stops.
                    int itemMaxWidth = DisplayUtils.getReferenceWidth(context) / preferredSpanCount;
                    int measuredWidth = recycler.getWidth();
                    int maxSpans = preferredSpanCount;
                    int minExceededItemMaxWidth = Integer.MAX_VALUE;
                    // try up to 9 more spans, stop once the item width drifts away from the target again
                    for (int i = 0; i < 9; ++i) {
                        int itemWidth = measuredWidth / (maxSpans + i);
                        int exceededItemMaxWidth = Math.abs(itemWidth - itemMaxWidth);
                        if (exceededItemMaxWidth < minExceededItemMaxWidth) {
                            minExceededItemMaxWidth = exceededItemMaxWidth;
                            spans = maxSpans + i;
                        }
                        else if (exceededItemMaxWidth > minExceededItemMaxWidth) {
                            break;
                        }
                    }
                }
            }
        }
        return spans;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs only once per registration.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // Uses the outer class's super.setSpanCount so the stored preferred count stays
            // unchanged.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
