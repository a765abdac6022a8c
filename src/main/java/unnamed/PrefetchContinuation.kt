/*
 * Wraps a Prefetcher so its suspending fetch is reached through invoke.
 */
package unnamed

internal class PrefetchContinuation(private val owner: Prefetcher) {


    /**
     * Returns whatever owner.fetch produces, suspending until it does.
     */
    suspend fun invoke(): Any? = owner.fetch()

}
