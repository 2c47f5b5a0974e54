/*
 * Backs the playback-queue list, binding each Song's title, duration and artist, making bold the
 * row whose id matches the player's current audio id, and loading album art through the shared
 * ImageLoader. Drag and swipe gestures from advrecyclerview become calls on a QueueActionListener.
 * onMoveItem only reports a move; the list itself changes through moveItem, removeItemAt,
 * deleteItem or setItems. Text filtering swaps items for a filtered list and keeps the unfiltered
 * list in originalItems, which removals also update and setItems discards. refreshVisibleItems
 * moves the bold mark when the current song changes.
 */
package us.syvitro.marine.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.listeners.DataListener;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.model.Song;
import us.syvitro.util.AppSettings;
import us.syvitro.util.CustomUriBuilder;
import us.syvitro.util.ViewUtils;

public final class QueueAdapter extends RecyclerView.Adapter
        implements Filterable, SwipeableItemAdapter, DraggableItemAdapter {


    private List<Song> items;
    /**
     * Unfiltered snapshot; it is null until the first filter pass copies items, and null again
     * after setItems.
     */
    private List<Song> originalItems;
    private int layoutRes;
    /**
     * The player's current audio id as last read; binding compares it with each Song's id to
     * choose bold or normal text.
     */
    private long currentSongId;
    /**
     * Passed to CustomUriBuilder, so the album-art key varies with this setting; it is reread on
     * each refreshVisibleItems call that finds a LinearLayoutManager.
     */
    private boolean preferEmbedded = false;
    private boolean showAlbumArt = false;
    private ImageLoader imageLoader;

    private View.OnClickListener itemClickListener;
    private View.OnClickListener menuClickListener;

    /**
     * Receives long clicks and option-button clicks, each with a row position.
     */
    DataListener longClickHandler;

    private QueueActionListener listener;


    public QueueAdapter(AppCompatActivity context, List<Song> items, DataListener longClickHandler) {
        this.items = items;
        this.longClickHandler = longClickHandler;
        // Read only here, so a change to the album-art setting takes effect only in a new adapter.
        showAlbumArt = AppSettings.getInstance(context).isLoadAlbumArt();
        loadPreferences(context);
        currentSongId = PlaybackController.getCurrentAudioId();
        imageLoader = ImageLoader.getInstance(context);
        layoutRes = BaseActivity.isDarkTheme() ? R.layout.queue_list_item_dark : R.layout.queue_list_item_light;


        // One shared listener for every row, which forwards the clicked row view itself.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v);
                }
            }
        };

        // Attached to each row's container, it forwards the enclosing row's itemView, so the
        // listener gets the same kind of view as for a plain row click.
        menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(RecyclerViewAdapterUtils.getParentViewHolderItemView(v));
                }

            }
        };

        // Ids come from getItemId, that is, from each song's cursor position.
        setHasStableIds(true);

    }

    private void loadPreferences(Context context) {
        this.preferEmbedded = AppSettings.getInstance(context).isPreferEmbedded();
    }

    /**
     * Rebinds only the rows whose id equals the new or the previous current id, so the old row
     * loses its bold title and the new one gains it. The scan runs from the first visible position
     * to three past the last, capped at the final index: visible rows 10 to 18 out of 30 scan 10
     * to 21, and out of 20 they scan 10 to 19.
     */
    public void refreshVisibleItems(Context context, RecyclerView recyclerView) {
        long lastSongId = currentSongId;
        currentSongId = PlaybackController.getCurrentAudioId();
        long currentId = currentSongId;
        if (recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            int next = last + 3;
            last = next >= layoutManager.getItemCount() ? layoutManager.getItemCount() - 1 : next;
            // Skips the loop when the positions are -1 because the list is empty.
            if (first <= last && first >= 0 && last >= 0) {
                try {
                    for (int i = first; i <= last; i++) {
                        if (getSongId(i) == currentId || getSongId(i) == lastSongId) {
                            notifyItemChanged(i);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException ignore) {
                    // If indexing fails, the whole list is rebound instead.
                    notifyDataSetChanged();
                }
            }
            loadPreferences(context);
        }
    }


    /**
     * Negative positions, such as -1 for no position, are clamped to 0 and read the first song; an
     * empty list still throws.
     */
    public long getSongId(int position) {
        if (position < 0) {
            position = 0;
        }
        return items.get(position).getId();
    }

    public Song getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0) {
            position = 0;
        }
        // The cursor position serves as the stable id, with the same clamp as getSongId.
        return items.get(position).getCursorPosition();
    }




    /**
     * All rows share one view type, so every holder is a QueueViewHolder.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new QueueViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final QueueViewHolder queueHolder = (QueueViewHolder) holder;
        final Song song = getItem(position);
        queueHolder.itemView.setOnClickListener(itemClickListener);
        // The long-click handler reports the position captured at bind time, whereas the option
        // button reads getAdapterPosition when it is clicked.
        queueHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return longClickHandler != null &&
                        longClickHandler.onItemLongClick(position);
            }
        });

        queueHolder.container.setOnClickListener(menuClickListener);

        queueHolder.title.setText(song.getTitle());
        queueHolder.artist.setText(song.getDurationText());
        // Rows whose id equals currentSongId are drawn bold.
        if (currentSongId == song.getId())
            queueHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
        else
            queueHolder.title.setTypeface(Typeface.DEFAULT);
        queueHolder.subtitle.setText(song.getArtistName());
        queueHolder.optionButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        longClickHandler.onOptionClick(v, song,
                                queueHolder.getAdapterPosition());
                    }
                });

        // The image key depends on the preferEmbedded flag as well as the song.
        String uri = CustomUriBuilder.buildSongKey(preferEmbedded, items.get(position));

        // When album art is turned off, no image request is issued for the row.
        if (showAlbumArt) {
            imageLoader.loadImage(queueHolder.albumArt, uri, song.getTitle());
        }

        // Compilation songs are bound already slid out past the left edge; all other songs sit at
        // offset 0.
        float offset = song.isCompilation() ? SwipeableItemConstants.OUTSIDE_OF_THE_WINDOW_LEFT : 0;

        queueHolder.setSwipeItemHorizontalSlideAmount(offset);
    }


    /**
     * Converts the touch from itemView-relative to container-relative coordinates, adding each
     * translation rounded to the nearest pixel, and tests the result against the drag handle. For
     * example, top 8 with translation -3.2 gives offset 8 + (int)(-2.7) = 6, so a touch at y 30 is
     * tested at 24.
     */
    private static boolean isInDragRange(QueueViewHolder queueHolder, int x, int y) {
        final View container = queueHolder.container;
        final View dragHandle = queueHolder.dragHandle;

        final int offsetX = container.getLeft() + (int) (ViewCompat.getTranslationX(container) + 0.5f);
        final int offsetY = container.getTop() + (int) (ViewCompat.getTranslationY(container) + 0.5f);

        return ViewUtils.isTouchInsideView(dragHandle, x - offsetX, y - offsetY);
    }

    @Override
    public int onGetSwipeReactionType(RecyclerView.ViewHolder viewHolder, int position, int x, int y) {
        // no swiping while the touch is on the drag handle
        if (isInDragRange((QueueViewHolder) viewHolder, x, y)) {
            return 0;
        } else {
            // Away from the handle, swipes in either horizontal direction are allowed.
            return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
        }
    }


    @Override
    public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
    }

    /**
     * Left swipes move the row to the swiped side and report onItemSwipe; right swipes remove the
     * row and report onRemoveItem. Any other result returns null, so no action follows.
     */
    @Override
    public SwipeResultAction onSwipeItem(RecyclerView.ViewHolder viewHolder, final int position, int result) {
        Log.d("MyDSItemAdapter", "onSwipeItem(result = " + result + ")");
        switch (result) {
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                return new MoveSwipeAction(this, position);
            // remove item
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                return new RemoveSwipeAction(this, position);
            default:
                return null;
        }
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return null;
    }

    /**
     * Only reports the move to the listener, with the song at fromPosition; items is left
     * unchanged here, and with no listener the move is dropped.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d("MyDSItemAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        if (fromPosition == toPosition) {
            return;
        }
        if (listener != null) {
            Song current = items.get(fromPosition);
            listener.onItemMove(current, fromPosition, toPosition);
        }
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return isInDragRange((QueueViewHolder) holder, x, y);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true; // everywhere
    }

    public interface QueueActionListener {
        void onItemClick(View view);

        void onItemSwipe(int position);

        void onItemMove(Song song, int from, int to);

        void onRemoveItem(int position);
    }

    /**
     * Removes the entry at from and inserts the song argument, so callers must pass the song at
     * from for the list to keep its contents. A target past the end is clamped: with 6 songs, a
     * move to 9 becomes 5.
     */
    public void moveItem(Song song, int from, int to) {
        int length = items.size();
        if (to >= length) {
            to = length - 1;
        }
        items.remove(from);
        items.add(to, song);
        notifyItemMoved(from, to);
    }

    /**
     * Removes the row only from this adapter's list and its filter snapshot, not from the playback
     * queue.
     */
    public void removeItemAt(int position) {
        Song song = items.remove(position);
        if (originalItems != null)
            originalItems.remove(song);
        notifyItemRemoved(position);
    }

    /**
     * Removes the playback-queue entry at the same index as the adapter row, then drops the song
     * from items and from the snapshot as removeItemAt does.
     */
    public void deleteItem(int position) {
        // The row's own queue entry goes, not the song's other copies.
        PlaybackController.removeQueueItem(position);
        Song song = items.remove(position);
        if (originalItems != null)
            originalItems.remove(song);
        notifyItemRemoved(position);
    }


    public List<Song> getItems() {
        return items;
    }

    public void setOnItemActionListener(QueueActionListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing the snapshot makes the next filter pass copy the new list.
     */
    public void setItems(List<Song> songs) {
        this.items = songs;
        originalItems = null;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Song> list = new ArrayList<>();
                if (originalItems == null) {
                    originalItems = new ArrayList<>(items);
                }

                if (constraint != null && constraint.length() != 0) {
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {
                        final Song song = originalItems.get(i);
                        if (song.getTitle().toLowerCase()
                                .contains(constraint.toString().toLowerCase()) ||
                                song.getArtistName().toLowerCase().contains(
                                        constraint.toString().toLowerCase())) {
                            list.add(song);
                        }
                    }
                    results.count = list.size();
                    results.values = list;
                } else {
                    results.count = originalItems.size();
                    results.values = originalItems;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; after an empty constraint, items becomes the same list
                // object as originalItems.
                items = (List<Song>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Keeps the adapter reference only until onCleanUp clears it; the swiped position is stored at
     * creation and reported to onItemSwipe when the action runs.
     */
    private static final class MoveSwipeAction
            extends SwipeResultActionMoveToSwipedDirection {
        private QueueAdapter adapter;
        private final int position;

        MoveSwipeAction(QueueAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            if (adapter.listener != null) {
                adapter.listener.onItemSwipe(position);
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            adapter = null;
        }
    }

    /**
     * Pausing and resuming pass straight to the shared ImageLoader.
     */
    public void resumeImageLoading() {
        imageLoader.resumeRequests();
    }

    public void pauseImageLoading() {
        imageLoader.pauseRequests();
    }


    /**
     * Built the same way as MoveSwipeAction, but it reports onRemoveItem under the library's
     * remove action; items is not edited here.
     */
    private static final class RemoveSwipeAction
            extends SwipeResultActionRemoveItem {
        private QueueAdapter adapter;
        private final int position;

        RemoveSwipeAction(QueueAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            if (adapter.listener != null) {
                adapter.listener.onRemoveItem(position);
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            adapter = null;
        }
    }

    /**
     * Counts flagged songs in items, which is the filtered list while a filter is active; a null
     * list counts zero.
     */
    public int countSelected() {
        int count = 0;

        if (items == null) return 0;
        for (Song s : items) {
            if (s.isFlagged())
                count += 1;
        }
        return count;
    }

    /**
     * Unflags only the songs in the current items, then rebinds every row.
     */
    public void clearSelection() {
        for (Song s : items) {
            s.setFlagged(false);

        }
        notifyDataSetChanged();
    }

    /**
     * Row views for one queue entry; the field named artist holds the R.id.time view, which
     * binding fills with the duration.
     */
    public static final class QueueViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        TextView title;
        ImageButton optionButton;
        TextView artist;
        TextView subtitle;
        ImageView albumArt;
        View container;
        public View dragHandle;

        public QueueViewHolder(View v) {

            super(v);
            title = (TextView) v.findViewById(R.id.line_one);
            artist = (TextView) v.findViewById(R.id.time);
            subtitle = (TextView) v.findViewById(R.id.line_two);
            albumArt = (ImageView) v.findViewById(R.id.albumart);
            optionButton = (ImageButton) v.findViewById(R.id.optionbutton);
            container = v.findViewById(R.id.container);
            dragHandle = v.findViewById(R.id.drag_handle);
            // When ThemeUtils asks for it, the row's background is made transparent.
            if (ThemeUtils.shouldClearBackground())
                v.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * The container is the part that slides on a swipe, and it is also the frame of reference
         * for the drag-handle hit test.
         */
        @Override
        public View getSwipeableContainerView() {
            return container;
        }

    }
}
