package com.garverex.app.widget

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The surfaces update on Dispatchers.IO: run the main looper until [done] holds. */
internal fun waitFor(what: String, timeoutMillis: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
