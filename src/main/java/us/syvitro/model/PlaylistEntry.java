/*
 * Mutable record with a fixed id plus a title, a subtitle and an int position, which start as
 * null, null and 0 until set. Getters are provided for the id, title and position.
 */
package us.syvitro.model;

public final class PlaylistEntry {

    public final long getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    private final long id;
    private String title;
    private String subtitle;
    private int position;
    private boolean flagged = false;

    public PlaylistEntry(long id) {
        this.id = id;
    }
}
