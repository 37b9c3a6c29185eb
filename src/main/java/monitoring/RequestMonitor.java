/*
 * Keeps the request listeners that have not finished yet.
 */
package monitoring;

import java.util.ArrayList;
import java.util.List;

import request.Listener;

public final class RequestMonitor {
    public final List<Listener> pending = new ArrayList<>();
}
