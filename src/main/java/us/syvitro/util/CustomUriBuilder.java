package us.syvitro.util;

import us.syvitro.model.ArtistInfo;
import us.syvitro.model.Song;

/**
 * Keys are read back by AlbumArtLoader.loadCustomBitmap, which splits on ";". A field containing
 * ";" shifts every field after it.
 */
public final class CustomUriBuilder {

    public static String buildSongKey(boolean local, Song song) {
        String data;

        if (local) {
            // Six fields: the loader takes field 2 as the id and field 5 as the embedded-art file;
            // the artwork handler reads the artist and album from fields 3 and 4.
            data = "custom:;1;" + Long.toString(song.getAlbumId())
                    + ";" + song.getArtistName() + ";" + song.getAlbumName() + ";" + song.getFilePath();
        } else {
            // The loader treats field 2 as a URI.
            data = "custom:;2;" + song.getImagePath() +
                    ";" + song.getArtistName() + ";" + song.getAlbumName();
        }

        return data;
    }

    /**
     * Builds a type 1 (local) or type 2 custom image key.
     */
    public static String buildAlbumKey(boolean local, final long albumId, String data, String action, String albumKey, String path) {
        String images;

        if (local) {
            images = "custom:;1;" + albumId + ";" + data + ";" + action + ";" + albumKey;
        } else {
            images = "custom:;2;" + path + ";" + data + ";" + action;
        }

        return images;
    }

    /**
     * Builds a type 2 custom image key from a name, a date and a path.
     */
    public static String buildFolderKey(String name, String path, String date) {
        return "custom:;2;" + name
                + ";" + date + ";" + path;
    }

    /**
     * Builds a type 3 custom image key from an id and a name.
     */
    public static String buildArtistKey(ArtistInfo artist) {
        return "custom:;3;" + Long.toString(artist.getId())
                + ";" + artist.getName();
    }

    /**
     * Builds a type 3 custom image key from an id and a name.
     */
    public static String buildArtistKeyById(long id, String name) {
        return "custom:;3;" + id
                + ";" + name;
    }

}
