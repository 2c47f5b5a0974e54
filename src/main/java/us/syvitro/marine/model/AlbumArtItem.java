/*
 * An immutable pair of strings: both fields are final and set only by the constructor.
 */
package us.syvitro.marine.model;

/**
 * One page of the album-art pager: the art key to load and the text its placeholder is drawn from.
 */
public final class AlbumArtItem {
    public final String path;
    public final String key;

    public AlbumArtItem(String path, String key) {
        this.path = path;
        this.key = key;
    }
}
