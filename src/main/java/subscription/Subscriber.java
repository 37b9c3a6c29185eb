/*
 * Something that TaskRunner kind 8 registers with a Registry.
 */
package subscription;

public interface Subscriber {
}
