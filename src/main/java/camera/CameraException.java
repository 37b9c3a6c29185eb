/*
 * A camera operation that could not run or was cancelled; it fails the operation's future.
 */
package camera;

public final class CameraException extends Exception {
    public CameraException(String message) {
        super(message);
    }
}
