/*
 * Something that TaskRunner kind 11 registers with a Registry.
 */
package work;

public interface Listener {
}
