/*
 * Loads the albums for an artist page off the main thread. The id and the name are forwarded to
 * MusicQuery unchanged, so a null name reaches it as null.
 */
package us.syvitro.loaders;

import android.support.v7.app.AppCompatActivity;

import java.util.List;

import us.syvitro.model.TrackInfo;
import us.syvitro.util.MusicQuery;

/**
 * The albums of one artist whose album artist is the given name.
 */
public final class AlbumLoader extends ListLoader<TrackInfo> {

    private final long artistId;
    private final String artistName;

    public AlbumLoader(AppCompatActivity activity, long artistId, String artistName) {
        super(activity);
        this.artistId = artistId;
        this.artistName = artistName;
    }

    @Override
    public List<TrackInfo> loadInBackground() {
        return MusicQuery.getAlbumsByArtist(getContext(), artistId, artistName);
    }
}
