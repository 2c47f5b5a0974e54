/*
 * Binds a list of SortableItem folders to RecyclerView rows showing the sort name, the name, the
 * song count and one of three artwork choices. Taps on a row, its artwork or its option button go
 * to a FolderClickListener. A Filter narrows the shown list by sort name against a copy of the
 * list, and setItems and removeItem keep that copy in step with the shown list. The shown list is
 * held by reference, so clear empties the caller's list too.
 */
package us.syvitro.marine.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.listeners.FolderClickListener;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.model.SortableItem;
import us.syvitro.util.AppSettings;

/**
 * Folder rows. Filtering matches the sort name against a copy of the list taken the first time the
 * filter runs after setItems.
 */
public final class FolderAdapter extends BaseRecyclerAdapter implements Filterable {

    /**
     * The list the rows are drawn from; setItems and every published filter result replace it, and
     * it may be null, which getItemCount reports as zero rows.
     */
    private List<SortableItem> items;
    /**
     * Copy of items used as the base for filtering; it stays null until the first filter run after
     * construction or setItems.
     */
    private List<SortableItem> originalItems;
    FolderClickListener listener;
    private Drawable placeholder, defaultArtwork;

    public FolderAdapter(Context context, List<SortableItem> folders, FolderClickListener listener, Drawable placeholder) {
        this.items = folders;
        this.listener = listener;
        // Layout choice: folder_layout 0 gives track rows and any other value gives cards, each in
        // its dark variant when the theme is dark or transparent; for example, folder_layout 1
        // with a light, non-transparent theme inflates card_list_item.
        int layoutMode = AppSettings.getInstance(context).getInt("folder_layout", 0);
        switch (layoutMode) {
            case 0:
                if (BaseActivity.isDarkTheme() || ThemeUtils.isTransparentTheme()) {
                    layoutRes = R.layout.track_list_item_dark;
                } else layoutRes = R.layout.track_list_item;
                break;
            default:
                if (BaseActivity.isDarkTheme() || ThemeUtils.isTransparentTheme()) {
                    layoutRes = R.layout.card_list_item_dark;
                } else layoutRes = R.layout.card_list_item;
                break;
        }
        defaultArtwork = ContextCompat.getDrawable(context, R.drawable.default_artwork);
        defaultArtwork.setColorFilter(new PorterDuffColorFilter(BaseActivity.primaryColor, PorterDuff.Mode.MULTIPLY));
        this.placeholder = placeholder;
    }

    /**
     * Swaps the list without notifying, so the caller must trigger a refresh. The filter copy is
     * dropped, so the next filter starts from the new list.
     */
    public void setItems(List<SortableItem> items) {
        this.items = items;
        originalItems = null;
    }

    public List<SortableItem> getItems() {
        return items;
    }

    /**
     * Rebuilds the tinted default artwork with the current primary colour and swaps the
     * placeholder without notifying, so rows show the new drawables only once they are rebound.
     */
    public void updateArtwork(Context context, Drawable placeholder) {
        defaultArtwork = ContextCompat.getDrawable(context, R.drawable.default_artwork);
        defaultArtwork.setColorFilter(new PorterDuffColorFilter(BaseActivity.primaryColor, PorterDuff.Mode.MULTIPLY));
        this.placeholder = placeholder;
    }

    /**
     * Empties the current list in place and redraws; originalItems is left as it is, so a later
     * empty query brings the copied rows back.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new FolderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
        final SortableItem folder = getItem(position);
        folderViewHolder.title.setText(folder.getSortName());
        folderViewHolder.subtitle.setText(folder.getName());
        // The count text and the literal word Songs are joined by one space, so count text 12
        // shows as 12 Songs.
        folderViewHolder.songCount.setText(folder.getCountText() + " " + "Songs");
        // 0: given placeholder, 1: tinted default artwork, 2: app icon
        switch (folder.getIndex()) {
            // An index outside 0 to 2 matches no case and leaves the artwork untouched, so a
            // recycled row keeps the image it last showed.
            case 0:
                folderViewHolder.artwork.setImageDrawable(placeholder);
                break;
            case 1:
                folderViewHolder.artwork.setImageDrawable(defaultArtwork);
                break;
            case 2:
                folderViewHolder.artwork.setImageResource(R.drawable.icon_default);
                break;
        }
        // Listeners are rebuilt on each bind so they capture the folder bound now; the artwork tap
        // sends the folder name with a fixed 0.
        folderViewHolder.artwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onArtworkClick(folder.getName(), 0);
            }
        });
        folderViewHolder.optionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at tap time, so the position reflects any moves or
                // removals made since this row was bound.
                listener.onOptionClick(view, folder, folderViewHolder.getAdapterPosition());
            }

        });
    }

    @Override
    public long getItemId(int position) {
        // The row id is the folder's index, the same value the bind step uses to pick the artwork.
        return items.get(position).getIndex();
    }

    public SortableItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint,
                                          Filter.FilterResults results) {

                // Runs on the UI thread after performFiltering; after an empty query, items
                // becomes the copy list itself, so changes to one show in the other.
                items = (List<SortableItem>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                // Android runs performFiltering on a background worker thread, so items and
                // originalItems are read off the UI thread here.
                Filter.FilterResults results = new Filter.FilterResults();
                List<SortableItem> filteredArrList = new ArrayList<>();

                // The copy is taken once per list. Every later query filters that copy, so an
                // empty query brings back the full list.
                if (originalItems == null)
                    originalItems = new ArrayList<>(items);

                if (constraint == null || constraint.length() == 0) {
                    results.count = originalItems.size();
                    results.values = originalItems;

                } else {
                    // Matching is a case-insensitive substring test on the sort name; for example,
                    // the query Rock becomes rock and matches a sort name of Classic Rock.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {
                        SortableItem data = originalItems.get(i);
                        if (data.getSortName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredArrList.add(data);
                        }
                    }

                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                }
                return results;
            }
        };
    }

    public void removeItem(int position) {
        // Positions at or past the end are ignored. The row leaves the filter copy as well.
        if (items != null && items.size() > position) {
            // The removed element is then dropped from the copy by equality, which takes out its
            // first equal entry.
            SortableItem item = items.remove(position);
            if (originalItems != null)
                originalItems.remove(item);
            notifyDataSetChanged();
        }
    }

    final class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title, subtitle, songCount;
        ImageView artwork;
        ImageButton optionButton;

        public FolderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.line_one);
            subtitle = (TextView) itemView.findViewById(R.id.line_two);
            artwork = (ImageView) itemView.findViewById(R.id.albumart);
            optionButton = (ImageButton) itemView.findViewById(R.id.optionbutton);
            songCount = (TextView) itemView.findViewById(R.id.time);
            if (ThemeUtils.isTransparentTheme()) {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Uses getLayoutPosition, the position as currently laid out, and makes no call
                // when no listener was given.
                listener.onItemClick(v, getLayoutPosition());
            }
        }
    }
}
