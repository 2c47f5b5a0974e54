/*
 * Loads songs on the loader's thread from one of several MusicQuery queries, chosen by which
 * constructor argument is non-null. Once a higher filter is set, every lower one is ignored, and
 * artistIdExtra only matters together with albumId. With every argument null it returns the whole
 * library, while the artist page sets only artistId.
 */
package us.syvitro.loaders;

import android.content.Context;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.util.MusicQuery;

/**
 * The songs of one album, artist, playlist, genre or folder, in that order of precedence; with
 * none of them set, every song. An album opened from an artist (artistIdExtra >= 0) keeps only
 * that artist's songs.
 */
public final class AlbumCursorLoader extends ListLoader<Song> {

    private final Long artistId;
    private final Long albumId;
    private final Long playlistId;
    private final Long genreId;
    /**
     * Boxed so that null can mean not set; a negative value is treated the same as null.
     */
    private final Long artistIdExtra;
    private final String folder;

    public AlbumCursorLoader(Context context, Long artistId, Long albumId, Long playlistId,
                             Long genreId, Long artistIdExtra, String folder) {
        super(context);
        this.artistId = artistId;
        this.albumId = albumId;
        this.playlistId = playlistId;
        this.genreId = genreId;
        this.artistIdExtra = artistIdExtra;
        this.folder = folder;
    }

    @Override
    public List<Song> loadInBackground() {
        Context context = getContext();
        if (albumId != null) {
            // For example, albumId 7 with artistIdExtra 3 gives only artist 3's songs on album 7,
            // while artistIdExtra -1 or null gives the whole album.
            if (artistIdExtra != null && artistIdExtra >= 0)
                return MusicQuery.getSongsByAlbumAndArtist(context, albumId, artistIdExtra);
            return MusicQuery.getSongsByAlbum(context, albumId);
        } else if (artistId != null) {
            return MusicQuery.getSongsByArtist(context, artistId);
        } else if (playlistId != null) {
            return MusicQuery.getSongsForPlaylist(context, playlistId);
        } else if (genreId != null) {
            return MusicQuery.getSongsByGenre(context, genreId);
        } else if (folder != null) {
            return MusicQuery.getSongsMatching(context, folder);
        }
        return MusicQuery.getAllSongs(context);
    }
}
