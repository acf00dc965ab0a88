package com.garverex.app

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The app's work that ends on Dispatchers.IO or the main looper: run the main looper until [done] holds. */
internal fun waitFor(what: String, timeoutMillis: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Idling first runs every task posted to the main looper, so results handed back there
        // land before done() is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        // Sleeping gives IO threads time to run.
        Thread.sleep(20)
    }
}
