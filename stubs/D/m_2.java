// Stand-in for Firebase's shared-preferences queue: the topic operations waiting to be synced,
// kept in one preferences entry as a comma-separated list and loaded into u by i.
package D;

import android.content.SharedPreferences;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class m_2 {
    public static final String KEY = "queued_topic_operations";

    public final ArrayDeque<String> u = new ArrayDeque<>();

    public static m_2 i(SharedPreferences preferences, Executor executor) {
        m_2 queue = new m_2();
        for (String entry : preferences.getString(KEY, "").split(",", -1)) {
            if (!entry.isEmpty()) {
                queue.u.add(entry);
            }
        }
        return queue;
    }
}
