/*
 * An executor whose pool TaskRunner kind 9 shuts down under lock.
 */
package work;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class ShutdownExecutor implements Executor {
    public final Object lock = new Object();
    public final ExecutorService pool;

    public ShutdownExecutor(ExecutorService pool) {
        this.pool = pool;
    }

    @Override public final void execute(Runnable command) {
        this.pool.execute(command);
    }
}
