/*
 * Pages through a list of AlbumArtItem images, creating one ImageView per page and loading its
 * picture by path and key through the shared ImageLoader. The list can be replaced, shortened or
 * reordered, and each change calls notifyDataSetChanged. Because getItemPosition always answers
 * POSITION_NONE, the pager then destroys and rebuilds every page rather than keeping existing
 * ones.
 */
package us.syvitro.marine.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.musicplayers.musicplayers.R;

import java.util.List;

import us.syvitro.marine.image.ImageLoader;
import us.syvitro.marine.model.AlbumArtItem;
import us.syvitro.util.AppSettings;

public final class AlbumArtPagerAdapter extends PagerAdapter {


    private List<AlbumArtItem> albumArts;

    private Context context;

    public AlbumArtPagerAdapter(Context context, List<AlbumArtItem> albumArts) {
        this.albumArts = albumArts;
        this.context = context;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }


    @Override
    public int getCount() {
        // A null list is shown as zero pages rather than throwing.
        return albumArts != null ? albumArts.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View layout = inflater.inflate(R.layout.viewpager_albumart_items, container, false);
        ImageView songimage = (ImageView) layout.findViewById(R.id.songimage);
        // When the stored setting is true, which is also the default, the image is stretched to
        // fill with FIT_XY; otherwise it uses CENTER_CROP.
        if (AppSettings.getInstance(context).getBoolean2("crop_album_art", true)) {
            songimage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            songimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        ImageLoader.getInstance(context).loadImage(songimage, getAlbumArt(position).path, getAlbumArt(position).key);
        // The ImageView itself is both added to the container and returned as the page key, so
        // isViewFromObject can match it by identity and destroyItem can remove it with a cast.
        container.addView(songimage);
        return songimage;
    }

    private AlbumArtItem getAlbumArt(int position) {
        return albumArts.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setAlbumArts(List<AlbumArtItem> arts) {
        this.albumArts = arts;
        this.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        if (position < 0 || position >= getCount()) return;
        albumArts.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void moveItem(int oldPosition, int newPosition) {
        int length = albumArts.size();
        // Clamps an out-of-range target to the end: with 5 items, a move to 7 becomes 4, which is
        // still valid because the removal leaves 4 items and add then appends.
        if (newPosition >= length) {
            newPosition = length - 1;
        }
        AlbumArtItem item = getAlbumArt(oldPosition);
        albumArts.remove(oldPosition);
        albumArts.add(newPosition, item);
        notifyDataSetChanged();
    }
}
