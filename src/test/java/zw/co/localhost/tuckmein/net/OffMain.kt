package zw.co.localhost.tuckmein.net

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs [block] on IO while the test thread keeps the main looper turning (for Dispatchers.Main hops). */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
internal fun <T> offMain(block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    while (!job.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { job.await() }
}

/** Waits up to [ms] for [cond], turning the main looper meanwhile. */
internal fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
