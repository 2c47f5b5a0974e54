package us.syvitro.marine.adapter;

import android.support.v7.widget.RecyclerView;

import us.syvitro.marine.image2.ImageLoader;

/**
 * Base for RecyclerView adapters. Header and footer flags start as false.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected ImageLoader imageLoader;
    protected int viewMode;

    protected boolean headerVisible = false;

    protected boolean footerVisible = false;


}
