/*
 * Shows a reorderable, checkable list of CheckableItem rows for the advrecyclerview drag manager.
 * Checkbox changes are written straight into the items, and drags started from a row's handle
 * reorder the same list in place, so getItems returns the user's edited order and choices. The row
 * layout follows the dark or light theme at the time the holder is created.
 */
package us.syvitro.marine.adapter;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.musicplayers.musicplayers.R;

import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.model.CheckableItem;
import us.syvitro.util.ViewUtils;

public final class DragListAdapter extends RecyclerView.Adapter implements DraggableItemAdapter {
    private List<CheckableItem> items;

    public List<CheckableItem> getItems() {
        return items;
    }

    public DragListAdapter(List<CheckableItem> items) {
        this.items = items;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from each item's hashCode, so two items with equal hash codes share an
        // id.
        return items.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int res = BaseActivity.isDarkTheme() ? R.layout.drag_drop_list_item_dark : R.layout.drag_drop_list_item_light;
        final View v = inflater.inflate(res, parent, false);

        return new DragViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final DragViewHolder holder = (DragViewHolder) viewHolder;
        final CheckableItem item = items.get(position);

        // Detaching the old listener first stops setChecked on a recycled holder from writing the
        // new state into the item it was last bound to.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.isChecked());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                item.setChecked(isChecked);
            }
        });

        holder.lineOne.setText(item.getLabel());
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder viewHolder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left
        final DragViewHolder holder = (DragViewHolder) viewHolder;
        final View containerView = holder.container;
        final View dragHandleView = holder.dragHandle;

        // Touch coordinates arrive relative to the itemView; subtracting the container's left edge
        // plus its rounded translation makes them relative to the container. For example, left 0
        // with translation 12.6 gives offset 13, so a touch at x 40 is tested at 27.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        return ViewUtils.isTouchInsideView(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        // no drag-sortable range specified
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d("MyDraggableItemAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        if (fromPosition == toPosition) {
            return;
        }

        final CheckableItem item = items.get(fromPosition);

        items.remove(item);
        items.add(toPosition, item);

        // The list is edited before this call, so the adapter's data already matches the new order
        // when RecyclerView animates the move.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Any drop target is accepted.
        return true;
    }

    /**
     * Holds the row views, looked up once at creation; container and dragHandle feed the drag hit
     * test.
     */
    public static final class DragViewHolder extends AbstractDraggableItemViewHolder {

        public RelativeLayout container;
        public View dragHandle;
        public TextView lineOne;
        public CheckBox checkBox;

        public DragViewHolder(View v) {
            super(v);

            container = (RelativeLayout) v.findViewById(R.id.container1);
            dragHandle = v.findViewById(R.id.drag_handle);
            lineOne = (TextView) v.findViewById(R.id.line_one);
            checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        }

    }
}
