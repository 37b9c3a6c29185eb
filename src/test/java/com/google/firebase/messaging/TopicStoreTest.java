/*
 * Builds the topics store through D_2 as Firebase would and checks what it reads back from the
 * queued_topic_operations entry in the com.google.android.gms.appid preferences. The entry holds
 * comma-separated operations, each an operation and a topic joined by '!'.
 */
package com.google.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopicStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences appId = context.getSharedPreferences("com.google.android.gms.appid", 0);
    /**
     * One worker thread, handed to the factory.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    // Plays Firebase, which builds the topics subscriber through D_2.
    private C_2 sharedStore() {
        D_2 factory = new D_2(context, executor, new J.l_2(), new X3.g(), new FirebaseMessaging(), new n4.e_2());
        return ((E_2) factory.call()).store;
    }

    @Test
    public void queuedTopicOperationIsReadBackFromTheSharedStore() {
        // C_2.b is static and so shared between tests; each test resets it before building.
        C_2.b = null;
        // commit writes synchronously, so the entry is in place before the store is built; this
        // value holds two entries, and the head is S!news.
        appId.edit().putString(D.m_2.KEY, "S!news,U!sport").commit();
        C_2 store = sharedStore();
        B_2 head = store.a();
        assertEquals("S", head.operation);
        assertEquals("news", head.topic);
        // A second build returns the same instance.
        assertSame(store, sharedStore());
    }

    @Test
    public void malformedEntryIsReadAsNull() {
        C_2.b = null;
        // Three '!'-separated parts instead of two, so the head reads as null.
        appId.edit().putString(D.m_2.KEY, "S!news!extra").commit();
        assertNull(sharedStore().a());
    }
}
