/*
 * Checked exception that MainActivity.copyToCache and lookupCached throw when the content is larger
 * than the byte limit they were given. The file tasks answer it with the too-large reply instead of
 * a copy error; the media-info lookup answers it with media_info_failed.
 */
package app.background;

public final class InvalidClaimException extends Exception {
    public InvalidClaimException(String message) {
        super(message);
    }
}
