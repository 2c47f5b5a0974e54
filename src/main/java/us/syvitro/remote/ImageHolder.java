package us.syvitro.remote;

/**
 * Something the artwork service returned images for.
 */
public interface ImageHolder {

    /**
     * Returns the URL of the image in that size, or null when the service offered none.
     */
    String getImageUrl(ImageSize size);
}
