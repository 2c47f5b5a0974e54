/*
 * Named list item with a count label (starting at "0"), an index and a separate sort key; ordering
 * uses the sort key, not the display name.
 */
package us.syvitro.model;

public final class SortableItem implements Comparable {

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public SortableItem(String name) {
        this.name = name;
    }

    public SortableItem() {
    }

    private String countText = "0";

    public String getCountText() {
        return countText;
    }

    public void setCountText(String countText) {
        this.countText = countText;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    private String sortName;

    private String name;

    private int index;

    private boolean selected = false;

    @Override
    public int compareTo(Object another) {
        // Compares sortName ignoring case, so "apple" sorts before "Banana". Both items need
        // sortName set, and an argument that is not a SortableItem throws ClassCastException.
        return this.sortName.compareToIgnoreCase(((SortableItem)another).sortName);
    }
}
