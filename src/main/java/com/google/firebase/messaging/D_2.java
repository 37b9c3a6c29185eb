/*
 * Callable that builds an E_2 from its captured context, executor and collaborators, reusing one
 * process-wide C_2 reached through a weak reference. When that reference is missing or cleared, it
 * creates a new C_2 whose store is built from the app id preferences and the executor, then
 * publishes it for later calls.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class D_2 implements Callable {
   public final Context a;
   public final ScheduledThreadPoolExecutor b;
   public final FirebaseMessaging e;
   public final J.l_2 c;
   public final n4.e_2 f;
   public final X3.g d;

   public D_2(Context context, ScheduledThreadPoolExecutor executor, J.l_2 registrationStore, X3.g provider, FirebaseMessaging messaging, n4.e_2 taskExecutor) {
      this.a = context;
      this.b = executor;
      this.c = registrationStore;
      this.d = provider;
      this.e = messaging;
      this.f = taskExecutor;
   }

   @Override
   public final Object call() {
      Context param = this.a;
      ScheduledThreadPoolExecutor param2 = this.b;
      J.l_2 param3 = this.c;
      X3.g param4 = this.d;
      FirebaseMessaging param5 = this.e;
      n4.e_2 param6 = this.f;
      C_2 instance = null;
      // The class lock keeps concurrent calls from creating two instances; the weak reference lets
      // the instance be collected once nothing else holds it.
      synchronized (C_2.class) {
         WeakReference instanceRef = C_2.b;
         if (instanceRef != null) {
            instance = (C_2)instanceRef.get();
         }
         // Lazily create the shared instance backed by the app id preferences
         if (instance == null) {
            SharedPreferences shared = param.getSharedPreferences("com.google.android.gms.appid", 0);
            instance = new C_2();

            // Field a is assigned under the instance lock, the same lock a() takes before reading
            // it.
            synchronized (instance) {
               instance.a = D.m_2.i(shared, param2);
            }

            C_2.b = new WeakReference(instance);
         }

      }
      return new E_2(param3, instance, new X.c_2(param4, param5, param6, 14, false), param, param2);
   }
}
