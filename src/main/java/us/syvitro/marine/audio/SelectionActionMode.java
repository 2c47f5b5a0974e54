/*
 * Runs the contextual action bar for selecting several items and passes its menu clicks and its
 * end to a SelectionListener. Callers report the selection count through updateSelectionMode(),
 * which starts the mode at the first selected item, finishes it at zero and keeps the title
 * showing the count. The active ActionMode is kept in a field so later calls reuse it instead of
 * starting another one.
 */
package us.syvitro.marine.audio;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.musicplayers.musicplayers.R;

public final class SelectionActionMode implements ActionMode.Callback {

    private SelectionListener listener;
    private ActionMode actionMode;

    public SelectionActionMode(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Each item id is its string resource id, so the listener can tell the four actions apart
        // by R.string values.
        menu.add(Menu.NONE, R.string.add_to_queue, Menu.NONE, R.string.add_to_queue).setIcon(R.drawable.ic_add_to_queue_white_24dp);
        menu.add(Menu.NONE, R.string.add_to_playlist, 1, R.string.add_to_playlist).setIcon(R.drawable.ic_playlist_add_white_24dp);
        menu.add(Menu.NONE, R.string.play_next, 1, R.string.play_next).setIcon(R.drawable.ic_queue_play_next_white_24dp);
        menu.add(Menu.NONE, R.string.delete, 1, R.string.delete).setIcon(R.drawable.ic_delete_white_24dp);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false tells the framework the menu was not changed, because the items are fixed once
        // created.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Without a listener every click is reported as unhandled.
        return listener != null && listener.onMenuItemSelected(item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (listener != null) {
            listener.onSelectionCleared();
        }
        // Only the mode this object holds is forgotten, so a later updateSelectionMode() can start
        // a new one.
        if (mode == actionMode) {
            actionMode = null;
        }
    }

    public void updateTitle(Context context, int size) {
        boolean selected = size > 0;

        // Unlike updateSelectionMode(), this never starts a mode; it only ends it at a count of 0
        // or updates the title of a running one.
        if (!selected && actionMode != null) actionMode.finish();
        if (actionMode != null)
            actionMode.setTitle(context.getResources().getString(R.string.no_of_selected, size));
    }

    /**
     * Starts the mode on the first selected item, with this instance as its callback so that
     * onDestroyActionMode forgets it; ends it when size falls to 0.
     */
    public void updateSelectionMode(AppCompatActivity activity, int size) {
        boolean selected = size > 0;

        if (selected && actionMode == null) {
            actionMode = activity.startSupportActionMode(this);
        } else if (!selected && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null)
            actionMode.setTitle(activity.getResources().getString(R.string.no_of_selected, size));
    }

    public void finishSelection() {
        if (actionMode != null) actionMode.finish();
    }

    public interface SelectionListener {
        void onSelectionCleared();

        boolean onMenuItemSelected(MenuItem item);
    }
}
