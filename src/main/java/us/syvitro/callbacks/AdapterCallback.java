/*
 * Lets an adapter hand item taps and long presses back to the screen that owns it.
 */
package us.syvitro.callbacks;

import android.view.View;

/**
 * Taps and long presses on a grid or list item.
 */
public interface AdapterCallback {
    void onItemClick(View view, int position);

    void onItemLongClick(int position);
}
