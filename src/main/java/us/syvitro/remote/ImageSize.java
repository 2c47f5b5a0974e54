/*
 * RemoteService.readImages upper-cases each answer's size name to pick one of these keys.
 */
package us.syvitro.remote;

/**
 * The image sizes the artwork service names ("extralarge", "large", ...). A size it names
 * otherwise, or not at all, is UNKNOWN.
 */
public enum ImageSize {
    EXTRALARGE,
    LARGE,
    MEDIUM,
    SMALL,
    UNKNOWN
}
