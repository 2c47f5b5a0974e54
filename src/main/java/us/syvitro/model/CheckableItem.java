/*
 * Holds one tab's type id and title id, both fixed at construction, plus a checked flag that
 * setChecked can change later; getTitle and getLabel return the same title value.
 */
package us.syvitro.model;

/**
 * A library tab: its type id, its title string and whether it is ticked.
 */
public final class CheckableItem {

    private final int type;
    private final int title;
    private boolean checked;

    public CheckableItem(int type, int title, boolean checked) {
        this.type = type;
        this.title = title;
        this.checked = checked;
    }

    public int getType() {
        return type;
    }

    public int getTitle() {
        return title;
    }

    public int getLabel() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
