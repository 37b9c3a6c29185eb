/*
 * Reads, without removing it, the head entry of the queue held in field u of the store in field a,
 * and parses it into a B_2 from its two parts.
 */
package com.google.firebase.messaging;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

public final class C_2 {
   public static WeakReference b;
   public D.m_2 a;

   public final synchronized B_2 a() {
      D.m_2 store = this.a;
      String head;
      // The peek holds the queue's own lock; an empty or null head, or one without exactly one
      // "!", yields null.
      synchronized ((ArrayDeque) store.u) {
         head = (String) ((ArrayDeque) store.u).peek();
      }
      Pattern pattern = B_2.d;
      B_2 operation;
      if (TextUtils.isEmpty(head)) {
         operation = null;
      } else {
         // Entries are stored as two parts joined by "!"
         String[] parts = head.split("!", -1);
         if (parts.length != 2) {
            operation = null;
         } else {
            operation = new B_2(parts[0], parts[1]);
         }
      }

      return operation;
   }
}
