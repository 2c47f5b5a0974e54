/*
 * Lists playlist entries by title and narrows them with a case-insensitive substring filter. items
 * holds what the list shows; the first filter run copies it into originalItems, and every later
 * query filters that copy, so an empty query brings the full list back. Filter runs
 * performFiltering off the main thread and publishResults on it, where items is swapped and the
 * view refreshed.
 */
package us.syvitro.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.R;
import us.syvitro.model.PlaylistEntry;

public final class FilterableListAdapter  extends BaseAdapter implements Filterable {

    private List<PlaylistEntry> items;
    private final LayoutInflater inflater;
    /**
     * Null until the first filter run, then the source for every query; changes made later to the
     * list passed to the constructor are not seen by filtering.
     */
    private List<PlaylistEntry> originalItems;
    public FilterableListAdapter(List<PlaylistEntry> items, LayoutInflater inflater) {
        this.items = items;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.title_list_item, parent, false);
            holder = new ItemHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.item_title);
            convertView.setTag(holder);
        } else{
            holder = (ItemHolder) convertView.getTag();
        }
        String title =  items.get(position).getTitle();
        holder.titleView.setText(title);
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Returns the entry's own id, not its position, so ids stay the same when filtering moves
        // rows.
        return items.get(position).getId();
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    @Override
    public int getCount() {
        if (items.size() == 0 ){
            return 0;
        }
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // For an empty query this is originalItems itself, so the adapter then shows the
                // snapshot list.
                items = (List<PlaylistEntry>)filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                FilterResults results = new FilterResults();
                List<PlaylistEntry> filteredArrayList = new ArrayList<PlaylistEntry>();

                // The snapshot lives on the adapter, so it is shared by every Filter that
                // getFilter returns.
                if ( originalItems == null ){
                    originalItems = new ArrayList<PlaylistEntry>(items);
                }

                if ( charSequence == null || charSequence.length() == 0 ){
                    results.count = originalItems.size();
                    results.values = originalItems;
                }else{
                    // Query and title are both lowercased before contains, so "Rock" matches a
                    // title "Classic ROCK".
                    charSequence = charSequence.toString().toLowerCase();

                    for (int i = 0; i < originalItems.size(); i++) {
                        PlaylistEntry entry =originalItems.get(i);
                        String data = entry.getTitle();
                        if (data.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filteredArrayList.add(entry);
                        }
                    }
                    results.count = filteredArrayList.size();
                    results.values = filteredArrayList;
                }
                return results;
            }
        };
    }

    final class ItemHolder {
        TextView titleView;
    }
}
