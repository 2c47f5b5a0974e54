/*
 * Mutable record for a fixed id with artist and album names, a song count, an artist song count,
 * an art URI string and a flag. The name setters replace null or "<unknown>", in any letter case,
 * with readable defaults.
 */
package us.syvitro.model;

/**
 * Model for song-related information
 */
public final class TrackInfo {
    public final long getId() {
        return id;
    }

    public void setArtistName(String artistName) {
        // Example: null or "<UNKNOWN>" stores "Unknown Artist", while any other text, even an
        // empty string, is kept as given.
        this.artistName = artistName == null || artistName.equalsIgnoreCase("<unknown>") ? "Unknown Artist" : artistName;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public int getSongCount() {
        return songCount;
    }

    public String getArtUri() {
        return artUri;
    }

    public void setArtUri(String artUri) {
        this.artUri = artUri;
    }

    /**
     * Held apart from songCount; neither setter checks its value.
     */
    public void setArtistSongCount(int artistSongCount) {
        this.artistSongCount = artistSongCount;
    }

    public int getArtistSongCount() {
        return artistSongCount;
    }

    public void setAlbumName(String albumName) {
        // Same rule as the artist name, with "Unknown Album" as the default.
        this.albumName = albumName == null || albumName.equalsIgnoreCase("<unknown>") ? "Unknown Album" : albumName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    private final long id;
    private String artistName;
    private String albumName;
    private int songCount;
    private int artistSongCount;
    private String artUri;
    private boolean flagged = false;
    /**
     * Only the id is set here. Names, art URI and counts stay null or 0 until their setters run.
     */
    public TrackInfo(long id) {
        this.id = id;
    }
}
