/*
 * Mutable record pairing a fixed id with a name and an int position; name and position start as
 * null and 0 and change only through their setters.
 */
package us.syvitro.model;

public final class NamedPosition {

    public final long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public NamedPosition(long id) {
        this.id = id;
    }

    private final long id;
    private String name;
    private int position;
    private boolean flagged = false;
}
