package us.syvitro.model;

import us.syvitro.util.FormatUtils;

/**
 * Model for information regarding a song
 */
public final class Song {
    private String displayName;
    private String size;
    private String mimeType;
    private String artistName;
    private String albumName;
    private long albumId;
    private int trackNumber;

    /**
     * Constructs a Song instance.
     * @param id id of the song
     * @param title title of the song
     * @param artistName artist of the song
     * @param albumName album name where the song is from
     * @param duration length of the song in milliseconds
     * @param albumId id of the album the song is from
     * @param cursorPosition the position of the cursor row the song was read from
     */
    public Song(long id, String title, String artistName, String albumName, int duration, long albumId, int cursorPosition) {
        this.id = id;
        // Goes through the private setter, so a null or "<unknown>" artist becomes "Unknown
        // Artist". The album name is handled the same way below.
        setArtistName(artistName);
        this.title = title;
        setAlbumName(albumName);
        this.duration = duration;
        this.durationText = FormatUtils.formatDuration(duration);
        this.albumId = albumId;
        // QueueAdapter uses the cursor position as the item id.
        this.cursorPosition = cursorPosition;
    }

    /**
     * Constructs a Song instance.
     * @param id id of the song
     * @param title title of the song
     * @param artistName artist of the song
     * @param albumName album name where the song is from
     * @param duration length of the song in milliseconds
     * @param albumId id of the album the song is from
     * @param cursorPosition the position of the cursor row the song was read from
     */
    public Song(long id, String title, String artistName, String albumName, int duration, long albumId, long artistId, int playCount, int cursorPosition) {
        this.id = id;
        setArtistName(artistName);
        this.title = title;
        setAlbumName(albumName);
        this.duration = duration;
        this.durationText = FormatUtils.formatDuration(duration);
        this.albumId = albumId;
        this.artistId = artistId;
        // Only this constructor sets playCount. Every other constructor leaves it at 0.
        this.playCount = playCount;
        this.cursorPosition = cursorPosition;
    }

    /**
     * Constructs a Song instance.
     * @param id id of the song
     * @param title title of the song
     * @param artistName artist of the song
     * @param albumName album name where the song is from
     * @param duration length of the song in milliseconds
     * @param albumId id of the album the song is from
     * @param cursorPosition the position of the cursor row the song was read from
     */
    public Song(long id, String title, String artistName, String albumName, int duration, long albumId, String durationText, long artistId, String filePath, String imagePath, int cursorPosition) {
        this.id = id;
        setArtistName(artistName);
        this.title = title;
        setAlbumName(albumName);
        this.duration = duration;
        this.albumId = albumId;
        this.durationText = durationText;
        this.artistId = artistId;
        // filePath and imagePath are set only by this constructor and the 15-argument one.
        // Elsewhere they stay null until setImagePath.
        this.filePath = filePath;
        this.imagePath = imagePath;
        this.cursorPosition = cursorPosition;
    }

    /**
     * Constructs a Song instance.
     * @param id id of the song
     * @param title title of the song
     * @param artistName artist of the song
     * @param albumName album name where the song is from
     * @param duration length of the song in milliseconds
     * @param albumId id of the album the song is from
     * @param durationText length of the song as "m:ss" text
     * @param imagePath image path of the song
     * @param trackNumber the number of the song on its album
     * @param cursorPosition the position of the cursor row the song was read from
     */
    public Song(long id, String title, String artistName, String albumName, int duration, long albumId, String durationText, long artistId, String filePath, String imagePath, int trackNumber, String displayName, String mimeType, String size, int cursorPosition) {
        this.id = id;
        setArtistName(artistName);
        this.title = title;
        setAlbumName(albumName);
        this.duration = duration;
        this.albumId = albumId;
        this.durationText = durationText;
        this.artistId = artistId;
        this.filePath = filePath;
        this.imagePath = imagePath;
        // Only this constructor sets trackNumber, displayName, size and mimeType. The others leave
        // them at 0 or null.
        this.trackNumber = trackNumber;
        this.displayName = displayName;
        this.size = size;
        this.mimeType = mimeType;
        this.cursorPosition = cursorPosition;
    }

    public final long getId() {
        return id;
    }

    public final String getTitle() {
        return title;
    }

    public int getDuration() {
        return duration;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDurationText() {
        return durationText;
    }

    public String getArtistName() {
        return artistName;
    }

    /**
     * Private: the artist name can be set only while constructing, and null or "<unknown>" in any
     * case becomes "Unknown Artist".
     */
    private void setArtistName(String artistName) {
        this.artistName = artistName == null || artistName.equalsIgnoreCase("<unknown>") ? "Unknown Artist" : artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    /**
     * Private like the artist setter. A null or "<unknown>" album becomes "Unknown Album".
     */
    private void setAlbumName(String albumName) {
        this.albumName = albumName == null || albumName.equalsIgnoreCase("<unknown>") ? "Unknown Album" : albumName;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getArtistId() {
        return artistId;
    }

    /**
     * The id and title never change after construction.
     */
    private final long id;
    private String title;
    private int duration;
    private String imagePath;
    private String filePath;
    private String durationText;
    private long artistId;
    private int cursorPosition;

    public boolean isCompilation() {
        return compilation;
    }

    private boolean compilation;

    public int getPlayCount() {
        return playCount;
    }

    private int playCount = 0;

    /**
     * Besides imagePath, flagged is the only state that a public setter can change after
     * construction.
     */
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }

    private boolean flagged = false;

    public int getCursorPosition() {
        return cursorPosition;
    }
}
