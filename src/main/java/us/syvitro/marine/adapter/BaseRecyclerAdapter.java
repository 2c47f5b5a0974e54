/*
 * Holds what every adapter subclass reads when it creates and binds rows: the ImageLoader, the row
 * layout id and the two flags. Subclasses set these in their constructors.
 */
package us.syvitro.marine.adapter;

import android.support.v7.widget.RecyclerView;

import us.syvitro.marine.image.ImageLoader;

/**
 * Base for RecyclerView adapters: the row layout, and two flags that start as false: colour the
 * row from the artwork palette, and load artwork at all.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected ImageLoader imageLoader;
    protected int layoutRes;

    protected boolean paletteColors = false;

    protected boolean loadArtwork = false;


}
