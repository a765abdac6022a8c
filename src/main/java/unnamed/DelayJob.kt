/*
 * Suspends the caller in Delays.sleep with a fixed argument of 3000.
 */
package unnamed

class DelayJob {
    suspend operator fun invoke() {
        Delays.sleep(3000L)
    }
}
