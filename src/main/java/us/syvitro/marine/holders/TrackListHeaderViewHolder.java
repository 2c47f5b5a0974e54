/*
 * Shows the header of a track list: a title, a second line, a count, album art and a play button.
 * The constructor looks up the six views and colors the texts and the button background with
 * BaseActivity.primaryColor. bind fills the texts from a SortableItem and asks the ImageLoader for
 * art. The art key depends on the item's index and the id passed in, and the sort name is the
 * placeholder text.
 */
package us.syvitro.marine.holders;

import android.content.ContentUris;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import us.syvitro.activities.BaseActivity;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.model.SortableItem;
import us.syvitro.util.CustomUriBuilder;

/**
 * The text and play button colors are read from the theme once, when the holder is created. Later
 * theme changes show only on new holders.
 */
public class TrackListHeaderViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = TrackListHeaderViewHolder.class.getName();
    private TextView titleView;
    private TextView artistView;
    private TextView totalView;
    private ImageButton optionButton;
    private ImageView albumArtView;
    private ImageButton playButton;

    public TrackListHeaderViewHolder(View v) {
        super(v);
        // The layout must contain all six ids. The text views and the play button are used
        // straight away below.
        titleView = (TextView) v.findViewById(R.id.cur_songTitle);
        artistView = (TextView) v.findViewById(R.id.cur_artist);
        totalView = (TextView) v.findViewById(R.id.total);
        optionButton = (ImageButton) v.findViewById(R.id.option);
        albumArtView = (ImageView) v.findViewById(R.id.albumart);
        playButton = (ImageButton) v.findViewById(R.id.play);
        artistView.setTextColor(BaseActivity.primaryColor);
        totalView.setTextColor(BaseActivity.primaryColor);
        titleView.setTextColor(BaseActivity.primaryColor);
        // The tint goes on the play button's background drawable, so that button needs a
        // background.
        Drawable d = playButton.getBackground();
        // MULTIPLY tints the play button background with the theme color.
        d.setColorFilter(new PorterDuffColorFilter(BaseActivity.primaryColor, PorterDuff.Mode.MULTIPLY));
    }

    /**
     * @param item item to show.
     * @param imageLoader imageloader
     * @param id id of the shown item.
     */
    public void bind(SortableItem item, ImageLoader imageLoader, long id) {
        // The sort name is the title, the name the second line and the count text the total.
        titleView.setText(item.getSortName());
        artistView.setText(item.getName());
        totalView.setText(item.getCountText());
        // the image key depends on the kind of item shown
        String loadImage = "";
        // The item index picks the image key format. Any other index leaves the key empty.
        switch (item.getIndex()) {
            case 2:
                loadImage = CustomUriBuilder.buildFolderKey(ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"), id)
                        .toString(), item.getSortName(), item.getName());
                break;
            case 3:
                // Adds the sort name after the id. For example, id 7 with sort name "Rock" gives
                // "custom:;3;7;Rock".
                loadImage = "custom:;3;" + Long.toString(id) + ";" + item.getSortName();
                break;
            case 4:
                // id 12 gives "custom:;4;12".
                loadImage = "custom:;4;" + Long.toString(id);
                break;
            case 5:
                loadImage = "custom:;5;" + Long.toString(id);
                break;
            case 6:
                // The only key built from the name instead of the id.
                loadImage = "custom:;6;" + item.getName();
                break;
            default:
                break;
        }
        // Called even when no case matched and the key is empty. The sort name is passed as the
        // placeholder text.
        imageLoader.loadImageWithPlaceholder(albumArtView, loadImage,item.getSortName());
    }

}
