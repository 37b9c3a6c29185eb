/*
 * Holds an incoming Intent together with a newly created x3.i_2.
 */
package com.google.firebase.messaging;

import android.content.Intent;

public final class J_2 {
   public final x3.i_2 b;
   public final Intent a;

   public J_2(Intent intent) {
      this.b = new x3.i_2();
      this.a = intent;
   }
}
