/*
 * Checked exception that MainActivity.copyToCache throws when the content is larger than the byte
 * limit it was given. The file tasks answer it with the too-large reply instead of a copy error.
 */
package app.background;

public final class InvalidClaimException extends Exception {
    public InvalidClaimException(String message) {
        super(message);
    }
}
