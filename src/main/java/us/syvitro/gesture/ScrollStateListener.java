/*
 * Reduces RecyclerView scroll states to two abstract callbacks: dragging and settling count as
 * active, and any other state counts as idle.
 */
package us.syvitro.gesture;

import android.support.v7.widget.RecyclerView;

public abstract class ScrollStateListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_DRAGGING && newState != RecyclerView.SCROLL_STATE_SETTLING) {
            onScrollIdle();
        } else {
            onScrollActive();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

    public abstract void onScrollIdle();

    public abstract void onScrollActive();
}
