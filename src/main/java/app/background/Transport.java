/*
 * Interface whose install, start and status methods each take a MethodChannel.Result events argument; status
 * may throw IOException.
 */
package app.background;

import io.flutter.plugin.common.MethodChannel;
import java.io.IOException;
import java.util.Map;

public interface Transport {
	void dispose();
	void install(MethodChannel.Result events);
	void start(Map map, MethodChannel.Result events);
	void status(MethodChannel.Result events) throws IOException;
}
