/*
 * Lists every album by reusing the recent-albums tab and changing only where its data comes from.
 * isRecent answers false, and the loader queries all albums, not the recent ones.
 */
package us.syvitro.marine.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.util.List;

import us.syvitro.loaders.ListLoader;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.MusicQuery;

/**
 * The albums tab (loader id 2): every album, with the layouts, menus and selection of the recent
 * albums tab.
 */
public class AlbumFragment extends RecentAlbumsFragment {

    public AlbumFragment() {
    }

    @Override
    protected boolean isRecent() {
        return false;
    }

    @Override
    public Loader<List<TrackInfo>> onCreateLoader(int id, Bundle args) {
        return new ListLoader<TrackInfo>(activity) {
            @Override
            public List<TrackInfo> loadInBackground() {
                // Runs on the loader's background thread. getContext is the loader's own context,
                // so the query does not touch the fragment.
                return MusicQuery.getAllAlbums(getContext());
            }
        };
    }
}
