package unnamed

/** Suspending check that a number is positive. */
class PositiveCheckLambda : suspend (Int) -> Boolean {
    /**
     * Zero and negative numbers give false.
     */
    override suspend fun invoke(i: Int): Boolean = i > 0
}
