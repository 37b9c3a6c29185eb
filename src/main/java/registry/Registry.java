/*
 * Collects the listeners and subscribers that TaskRunner kinds 8 and 11 register, in order.
 */
package registry;

import java.util.ArrayList;
import java.util.List;

public final class Registry {
    public final List<Object> registered = new ArrayList<>();

    public final synchronized void register(Object entry) {
        this.registered.add(entry);
    }
}
