/*
 * An immutable holder of two parallel lists, stored as passed. The caller keeps entry i of songs
 * and entry i of albumArts for the same song.
 */
package us.syvitro.marine.model;

import java.util.List;

import us.syvitro.model.Song;

/**
 * The loaded play queue: its songs and their album-art pages, index for index.
 */
public final class AlbumArtResult {
    public final List<Song> songs;
    public final List<AlbumArtItem> albumArts;

    public AlbumArtResult(List<Song> songs, List<AlbumArtItem> albumArts) {
        this.songs = songs;
        this.albumArts = albumArts;
    }
}
