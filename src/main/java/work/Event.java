/*
 * An event that TaskRunner's default kind hands to a Handler2.
 */
package work;

public interface Event {
}
