/*
 * Binds a selectable tile that shows a gradient image and a check mark on the selected one, and
 * forwards taps to the callback with the tile's adapter position.
 */
package us.syvitro.marine.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.musicplayers.musicplayers.R;

import us.syvitro.callbacks.AdapterCallback;

public final class SelectionViewHolder extends RecyclerView.ViewHolder {

    private ImageView gradientView;
    private final ImageView checkView;

    public SelectionViewHolder(View itemView, final AdapterCallback callback) {
        super(itemView);

        gradientView = (ImageView) itemView.findViewById(R.id.img_gradient);
        checkView = (ImageView) itemView.findViewById(R.id.img_check);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback != null) {
                    callback.onItemClick(view, getAdapterPosition());
                }
            }
        });
    }

    /**
     * Shows the check only when selection equals this holder's current adapter position. Every
     * other tile hides it, so recycled tiles do not keep a stale check.
     */
    public void setGradient(int resourceId, int selection) {
        gradientView.setImageResource(resourceId);
        if(selection == getAdapterPosition()) {
            checkView.setVisibility(View.VISIBLE);
        } else {
            checkView.setVisibility(View.GONE);
        }
    }

}
