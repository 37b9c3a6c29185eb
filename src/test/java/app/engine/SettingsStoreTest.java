/*
 * Plays Dart on the settings channel of a freshly set-up MainActivity. It writes string, boolean
 * and string-list values, then reads each one back through its own get method and through getAll.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.velrinia.mobile.DartReply;
import app.velrinia.mobile.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and Dart
     * executor.
     */
    private final DartExecutor dart =
            Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();

    // Plays Dart on the settings channel and returns the reply.
    private Object call(String method, Object arguments) throws InterruptedException {
        // ok() fails the test if the native side answered with an error or notImplemented.
        return DartReply.call(dart, "app.velrinia.mobile/settings", method, arguments).ok();
    }

    @Test
    public void settingsWrittenAreReadBackThroughEachFetchTask() throws Exception {
        call("setString", Map.of("key", "name", "value", "Ada"));
        call("setBool", Map.of("key", "dark", "value", true));
        call("setStringList", Map.of("key", "tags", "value", List.of("a", "b")));
        assertEquals("Ada", call("getString", Map.of("key", "name")));
        assertEquals(true, call("getBool", Map.of("key", "dark")));
        assertEquals(List.of("a", "b"), call("getStringList", Map.of("key", "tags")));
        // getAll returns only the requested keys that have values: missing is left out, and dark
        // is absent because it was not requested.
        assertEquals(Map.of("name", "Ada", "tags", List.of("a", "b")),
                call("getAll", Map.of("keys", List.of("name", "tags", "missing"))));
        // An unknown key reads back as null, not as an error.
        assertNull(call("getString", Map.of("key", "missing")));
    }
}
