/*
 * Keeps the shown list in items and, from the first filter run on, a snapshot in allItems that
 * every query filters afresh. performFiltering builds a new list of the snapshot items that
 * matches accepts, and publishResults makes that list the shown one and redraws. setItems drops
 * the snapshot, so the next filter copies the new list.
 */
package us.syvitro.marine.adapter;

import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over a list with a search filter. The filter runs over the list last set and keeps
 * the items that match the query in lower case; an empty query shows them all again.
 */
public abstract class FilterableAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter<VH>
        implements Filterable {

    /**
     * Public, and replaced wholesale by publishResults, so anyone holding an earlier reference
     * keeps the old list.
     */
    public List<T> items;
    /**
     * The list last set, taken when the first filter runs; the filter shows a part of it.
     */
    protected List<T> allItems;

    protected FilterableAdapter(List<T> items) {
        this.items = items;
    }

    /**
     * Whether the item matches a non-empty query, given in lower case.
     */
    protected abstract boolean matches(T item, String query);

    /**
     * Replaces the list without notifying.
     */
    public void setItems(List<T> items) {
        this.items = items;
        allItems = null;
    }

    public List<T> getItems() {
        return items;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public void clear() {
        // Replaces the list instead of emptying it, so a list the caller passed in stays intact;
        // the snapshot is dropped along with it.
        setItems(new ArrayList<T>());
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Taken once, so later queries search the full snapshot. For example, after "ab"
                // and then "a", items that "ab" dropped can come back.
                if (allItems == null) {
                    allItems = new ArrayList<>(items);
                }
                // A null constraint becomes an empty query, which keeps every item.
                String query = constraint == null ? "" : constraint.toString().toLowerCase();
                List<T> filtered = new ArrayList<>();
                for (T item : allItems) {
                    if (query.isEmpty() || matches(item, query)) {
                        filtered.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                items = (List<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
