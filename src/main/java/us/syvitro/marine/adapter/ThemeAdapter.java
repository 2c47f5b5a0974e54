/*
 * Shows a list of background drawable resource ids as tiles in a RecyclerView. Each tile is a
 * SelectionViewHolder that gets the shared callback, its resource and the selected position. The
 * selection starts at the index of the stored custom background and moves through
 * setSelectedPosition, which rebinds only the old and new tiles.
 */
package us.syvitro.marine.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.musicplayers.musicplayers.R;

import java.util.List;

import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.marine.holders.SelectionViewHolder;
import us.syvitro.marine.utils.ThemeUtils;

/**
 * Grid of background drawables with one of them drawn as selected at selectedPosition.
 */
public final class ThemeAdapter extends HeaderFooterAdapter<RecyclerView.ViewHolder, Object, Integer, Object> {
    private int selectedPosition = 0;
    private AdapterCallback callback;

    /**
     * The list is kept by reference, so clear also empties the caller's list.
     */
    public ThemeAdapter(AppCompatActivity activity, List<Integer> items, AdapterCallback callback) {
        this.items = items;
        this.callback = callback;
        // The starting selection is the stored custom background; -1 (none) checks no tile.
        selectedPosition = items.indexOf(ThemeUtils.getCustomBackground());
    }

    @Override
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Ids are plain positions, so a row's id changes when the list is cleared or reordered.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns the background drawable resource id at i; getItem delegates here.
     */
    public Integer getBackground(int i) {
        return items.get(i);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public List<Integer> getItems() {
        return items;
    }

    /**
     * Both tiles are rebound so each one sees the new selectedPosition; for example, moving from 2
     * to 5 notifies positions 2 and 5.
     */
    public void setSelectedPosition(int i) {
        int oldPos = selectedPosition;
        selectedPosition = i;
        notifyItemChanged(oldPos);
        notifyItemChanged(i);
    }

    /**
     * No header or footer holder is built here; both factory methods return null.
     */
    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {

    }

    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder() {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        return new SelectionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.theme_drawable_item, parent, false),
                callback);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ((SelectionViewHolder) viewHolder).setGradient(getBackground(position), selectedPosition);
    }

    @Override
    public Integer getItem(int position) {
        return getBackground(position);
    }
}
