/*
 * Holds the option button, artwork, two text lines and time view of a list row, found once by id,
 * along with a data listener.
 */
package us.syvitro.marine.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import us.syvitro.listeners.DataListener;

public final class ItemViewParts {

    public ImageButton optionButton;
    public ImageView albumArtView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView timeView;
    private DataListener listener;

    /**
     * Each view is looked up by id inside itemView. An id that is absent from the row's layout
     * leaves its field null.
     */
    public ItemViewParts(View itemView, DataListener listener) {
        super();
        optionButton = (ImageButton) itemView.findViewById(R.id.optionbutton);
        this.listener = listener;
        albumArtView = (ImageView) itemView.findViewById(R.id.albumart);
        titleView = (TextView) itemView.findViewById(R.id.line_one);
        subtitleView = (TextView) itemView.findViewById(R.id.line_two);
        timeView = (TextView) itemView.findViewById(R.id.time);
    }

}
