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

    private String sortKey = "0";

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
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
        // Orders by sortName, ignoring case. Both items must have sortName set and be SortableItem
        // instances, or this throws.
        return this.sortName.compareToIgnoreCase(((SortableItem)another).sortName);
    }
}
