/*
 * A resource that TaskRunner kind 10 releases.
 */
package work;

public interface Releasable {
    void release();
}
