/*
 * Shows the app's tabs in a drag-to-reorder list inside a themed Material dialog. On OK it saves
 * their order and checked state as one string under the choose_tab setting; Cancel just dismisses
 * without writing anything. A drag-drop manager wraps the adapter and does the reordering, and it
 * is kept in a field so onPause can cancel a drag in progress.
 */
package us.syvitro.marine.dialogs;

import android.app.Dialog;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.musicplayers.musicplayers.R;

import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.marine.adapter.DragListAdapter;
import us.syvitro.model.CheckableItem;
import us.syvitro.util.AppSettings;

public final class ChooseTabsDialog extends DialogFragment {
    /**
     * Set in onCreateDialog; onPause calls into it, so it must exist before the fragment pauses.
     */
    RecyclerViewDragDropManager dragDropManager;
    private AppCompatActivity activity;
    private int okLabel = R.string.ok;

    /** Creates dialog */
    @Override
    public final Dialog onCreateDialog( final Bundle savedInstanceState) {
        activity = (AppCompatActivity) getActivity();

        // Inflated with no parent, so the dialog's custom-view container supplies the layout
        // parameters.
        View rootDialogView = activity.getLayoutInflater().inflate(R.layout.dialog_recyclerview, null, false);

        RecyclerView tabsList = (RecyclerView) rootDialogView.findViewById(R.id.tabs_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

        tabsList.setLayoutManager(layoutManager);

        final DragListAdapter dragListAdapter;

        // The second flag compares two fixed strings and is always false; the list's starting
        // order and checks come from AppSettings.
        dragListAdapter = new DragListAdapter(AppSettings.getInstance(activity).getTabs(false, "musicplayer".equalsIgnoreCase("pluto")));

        dragDropManager = new RecyclerViewDragDropManager();
        // This shadow is drawn under an item while it is being dragged.
        NinePatchDrawable draggingDrawable = (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3);
        dragDropManager.setDraggingItemShadowDrawable(draggingDrawable);

        // The list gets the wrapped adapter so the manager can intercept and animate moves, while
        // dragListAdapter itself is what onPositive reads.
        RecyclerView.Adapter wrappedDragListAdapter = dragDropManager.createWrappedAdapter(dragListAdapter);

        final RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();

        tabsList.setAdapter(wrappedDragListAdapter);
        tabsList.setItemAnimator(animator);

        boolean lollipopOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // Before Lollipop, views have no elevation, so item shadows are drawn by a decoration
        // instead.
        if (!lollipopOrAbove) {
            NinePatchDrawable decorator = (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1);
            tabsList.addItemDecoration(new ItemShadowDecorator(decorator));
        }

        // Done last, once the adapter, animator and decoration are in place, to hook the manager's
        // touch handling into the list.
        dragDropManager.attachRecyclerView(tabsList);

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.title(activity.getString(R.string.choose_tabs));

        // Follows the activity's theme flag so the dialog matches the app's dark or light look.
        Theme theme = (BaseActivity.isDarkTheme()) ? Theme.DARK : Theme.LIGHT;

        return dialogBuilder
                .customView(rootDialogView, false)
                .positiveText(okLabel)
                .negativeText(R.string.cancel)
                .theme(theme)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        AppSettings appSettings = AppSettings.getInstance(activity);
                        // Items are read in the adapter's current order, so any drag made in the
                        // dialog decides the saved order.
                        List<CheckableItem> tabs = dragListAdapter.getItems();

                        StringBuilder sb = new StringBuilder();

                        // stored as "name:y;name:n;..."
                        for (int i = 0, len = tabs.size(); i < len; i++) {
                            CheckableItem tab = tabs.get(i);
                            sb.append(tab.getType());
                            sb.append(":");
                            sb.append((tab.isChecked()) ? "y" : "n");

                            // No separator follows the last entry: tab type A checked then B
                            // unchecked gives A:y;B:n, and an empty list saves an empty string.
                            if (i != len - 1)
                                sb.append(";");
                        }

                        appSettings.setString("choose_tab", sb.toString());
                        dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        dismiss();
                    }
                })
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops any drag still in progress, so it does not carry on while the fragment is paused.
        dragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
