/*
 * Lets a folder list adapter report three separate touch targets per row to the screen that owns
 * it.
 */
package us.syvitro.listeners;

import android.view.View;

import us.syvitro.model.SortableItem;

/**
 * Taps on a folder row: its art (play the path with an action), its menu button and the row.
 */
public interface FolderClickListener {
    void onArtworkClick(String path, int action);

    void onOptionClick(View view, SortableItem item, int position);

    void onItemClick(View view, int position);
}
