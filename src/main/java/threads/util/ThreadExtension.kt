/*
 * Suspends, polling the condition every 10 ms; returns true once it holds, or false after
 * timeoutMs passes. A non-positive timeout waits indefinitely.
 */
package threads.util

import kotlinx.coroutines.delay

suspend fun waitForCondition(timeoutMs: Long, condition: () -> Boolean): Boolean {
    val startTime = System.currentTimeMillis()
    val timeoutTime = if (timeoutMs > 0) startTime + timeoutMs else Long.MAX_VALUE

    while (!condition()) {
        if (System.currentTimeMillis() > timeoutTime) {
            return false
        }
        delay(10) // Verifica a cada 10ms
    }

    return true
}
