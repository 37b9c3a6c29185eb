/*
 * Logs a throwable that a background job swallows so the remaining work can go on.
 */
package util

import android.util.Log

fun record(t: Throwable) {
    Log.w("ErrorLog", t)
}
