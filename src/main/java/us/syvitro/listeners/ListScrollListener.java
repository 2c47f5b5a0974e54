/*
 * Two callbacks: one when a list settles and one when it starts moving.
 */
package us.syvitro.listeners;

/**
 * Scroll state of a list, for pausing image loading while it moves.
 */
public interface ListScrollListener {
    void onScrollIdle();

    void onScrollActive();
}
