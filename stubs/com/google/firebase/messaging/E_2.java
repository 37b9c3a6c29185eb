// Stand-in for Firebase Messaging's topics subscriber, which syncs the queued topic operations with
// the server. The server side is not rebuilt: it keeps the shared store it is given.
package com.google.firebase.messaging;

import android.content.Context;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class E_2 {
    public final C_2 store;

    public E_2(J.l_2 metadata, C_2 store, X.c_2 rpc, Context context, ScheduledThreadPoolExecutor executor) {
        this.store = store;
    }
}
