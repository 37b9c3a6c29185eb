/*
 * Interface whose install, start and status methods each take an n5.q_2 events argument; status
 * may throw IOException.
 */
package app.background;

import java.io.IOException;
import java.util.Map;

public interface Transport {
	void dispose();
	void install(n5.q_2 events);
	void start(Map map, n5.q_2 events);
	void status(n5.q_2 events) throws IOException;
}
