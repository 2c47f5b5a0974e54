package us.syvitro.model;

/**
 * Model for song-related information
 */
public final class TrackInfo {
    public final long getId() {
        return id;
    }

    public void setArtistName(String artistName) {
        // Null or the text "<unknown>" in any case is stored as "Unknown Artist", so once this
        // setter has run the artist name is never null.
        this.artistName = artistName == null || artistName.equalsIgnoreCase("<unknown>") ? "Unknown Artist" : artistName;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setDiscNumber(int discNumber) {
        this.discNumber = discNumber;
    }

    public int getDiscNumber() {
        return discNumber;
    }

    public void setAlbumName(String albumName) {
        // Null or "<unknown>" in any case becomes "Unknown Album", in the same way as the artist
        // name.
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
    private int trackNumber;
    private int discNumber;
    private String genre;
    private boolean flagged = false;
    /**
     * Only the id is set here. Names, genre and numbers stay null or 0 until their setters run.
     */
    public TrackInfo(long id) {
        this.id = id;
    }
}
