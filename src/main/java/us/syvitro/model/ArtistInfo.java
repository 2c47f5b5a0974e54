package us.syvitro.model;

/**
 * Holds one artist's name and song and album counts under an id given at construction.
 */
public final class ArtistInfo {

    public final long getId() {
        return id;
    }

    /**
     * Sets the artist name. If null or <i>&lt;unknown&gt;</i>, name is set to unknown artist string
     */
    public void setName(String name) {
        // The "<unknown>" check ignores case, so "<UNKNOWN>" is replaced as well.
        this.name = name == null || name.equalsIgnoreCase("<unknown>") ? "Unknown Artist" : name;
    }

    /**
     * Gets name of the artist
     * @return name of the artist
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the number of songs from the artist
     */
    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    /**
     * Gets the number of songs from the artist
     * @return number of songs
     */
    public int getSongCount() {
        return songCount;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public boolean isFlagged() {
        return flagged;
    }

    private long id;
    private String name;
    private int songCount;
    private int albumCount;
    private boolean flagged = false;

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * The name stays null until setName is called. Both counts start at 0.
     */
    public ArtistInfo(long id) {
        this.id = id;
    }
}
