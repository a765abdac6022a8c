package unnamed

/**
 * Builds a request from the option values and waits for its result.
 */
internal class ConfigCollectLambda(
    private val source: ConfigSource, private val values: Map<Int, Any?>,
    private val optionType: OptionType, private val optionPriority: OptionPriority
) : suspend (CoroutineScope) -> Any? {

    override suspend operator fun invoke(scope: CoroutineScope): Any? {
        // Suspends until the request built from the values, type and priority completes, then
        // returns its result.
        return source.safe().create(values, optionType, optionPriority).await()
    }
}
