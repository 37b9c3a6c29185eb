/*
 * A listener on one capture request, kept by RequestMonitor until the request is done.
 */
package request;

public interface Listener {
}
