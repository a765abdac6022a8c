/*
 * Suspends while running the owner's execute and returns its result.
 */
package unnamed

internal class ResumeContinuation(private val owner: ResumableTask) {


    suspend fun invoke(): Any? = owner.execute()


}
