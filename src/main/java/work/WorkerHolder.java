/*
 * A worker that TaskRunner kind 9 tears down: its holder's store and pool, its executor and its
 * thread.
 */
package work;

import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Groups the parts of one background worker: a HandlerThread, an Executor, and a Holder that pairs
 * a Pool with a Store of its own. Nothing here starts, stops or locks anything.
 */
public final class WorkerHolder {
    public final Holder holder;
    public final HandlerThread thread;
    public final Executor executor;

    public WorkerHolder(Holder holder, HandlerThread thread, Executor executor) {
        this.holder = holder;
        this.thread = thread;
        this.executor = executor;
    }

    public static final class Holder {
        public final Store store = new Store();
        public final Pool pool;

        public Holder(Pool pool) {
            this.pool = pool;
        }
    }

    /**
     * Every map and list starts empty and count starts at zero; lock is only a plain monitor
     * object, so the caller decides what it guards.
     */
    public static final class Store {
        public final Object lock = new Object();
        public final Map<Object, Object> entries = new HashMap<>();
        public final Map<Object, Object> tags = new HashMap<>();
        public final Map<Object, Object> names = new HashMap<>();
        public final List<Object> values = new ArrayList<>();
        public int count;
    }

    public interface Pool {
        void reset();
    }
}
