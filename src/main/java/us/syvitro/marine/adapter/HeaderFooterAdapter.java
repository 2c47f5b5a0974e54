/*
 * Base for RecyclerView adapters that place an optional header before a list of items and an
 * optional footer after it. View types split rows into header (-2), footer (-3) and item (-1), and
 * subclasses supply the holders and the binding for each kind. A header shows whenever one is set;
 * a footer needs both a footer object and the private hasFooter flag to be true.
 */
package us.syvitro.marine.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.logger.DebugLog;

public abstract class HeaderFooterAdapter<VH extends RecyclerView.ViewHolder, H, T, F> extends BaseRecyclerAdapter<VH> {


    public List<T> items = Collections.emptyList();
    public List<T> backupItems = Collections.emptyList();
    protected H header;
    protected F footer;

    protected AdapterCallback listener;

    private boolean hasFooter = false;


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        boolean isHeader = viewType == -2;
        boolean isFooter = viewType == -3;

        if (isHeader) {
            return createHeaderViewHolder(parent);
        } else if (isFooter) {
            return createFooterViewHolder();
        } else {
            return createItemViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Footer rows get no bind call. Item rows get the raw adapter position, which counts the
        // header slot, so getItem is the way to reach the right item.
        if (isHeaderPosition(position)) {
            bindHeaderViewHolder(holder);
        } else if (!isFooterPosition(position)) {
            bindItemViewHolder(holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = -1;
        if (isHeaderPosition(position)) {
            viewType = -2;
         } else if (isFooterPosition(position)) {
            viewType = -3;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        if (hasHeader()) {
            count++;
        }
        if (hasFooter()) {
            count++;
        }
        return count;
    }

    public final H getHeader() {
        return header;
    }

    public T getItem(int position) {
        // Shifts past the header: with a header set, adapter position 1 maps to items index 0.
        if (hasHeader() && items.size() > 0) {
            position--;
        }
        return items.get(position);
    }

    public final void setHeader(H header) {
        this.header = header;
    }

    private boolean isHeaderPosition(int position) {
        return hasHeader() && (position == 0);
    }

    private boolean isFooterPosition(int position) {
        // The footer, when shown, is always the last position of the combined count.
        final int lastItemPosition = getItemCount() - 1;
        return hasFooter() && (position == lastItemPosition);
    }

    private boolean hasHeader() {
        return null != header;
    }

    private boolean hasFooter() {
        return null != footer && hasFooter;
    }

    protected abstract VH createHeaderViewHolder(ViewGroup parent);

    protected abstract void bindHeaderViewHolder(VH holder);

    protected abstract VH createFooterViewHolder();

    protected abstract void bindItemViewHolder(VH holder, int position);

    protected abstract VH createItemViewHolder(ViewGroup parent);


    public void clear() {
        items.clear();
    }

    /**
     * Removes the item without notifying the RecyclerView, so the caller has to issue the notify
     * call. The position indexes items directly, so with a header it is the item index, not the
     * adapter position.
     */
    public final void removeItem(int position) {
        if (items != null && items.size() > position) {
            items.remove(position);
        } else {
            DebugLog.logError("Adapter", "list is null or invalid position");
        }
    }

    public List<T> getItems() {
        return items;
    }


    public final void setListener(AdapterCallback listener) {
        this.listener = listener;
    }
}
