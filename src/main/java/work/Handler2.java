/*
 * Receives the Event that TaskRunner's default kind dispatches.
 */
package work;

public interface Handler2 {
    void handle(Event event);
}
