/*
 * Adds the same spacing, in pixels, on all four sides of each RecyclerView item, so neighbouring
 * items end up twice that far apart; for example, spacing 8 gives 16 between items.
 */
package us.syvitro.marine.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;
        outRect.top = spacing;
    }

}
