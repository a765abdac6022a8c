package unnamed

/** Runs a block for the pipeline under a 3 second timeout. */
class PipelineCloseTimeoutLambda(val pipeline: ProcessingPipeline) : suspend (CoroutineScope) -> Any? {
    /**
     * The same pipeline goes into the block, with 3000L passed alongside.
     */
    override suspend fun invoke(p1: CoroutineScope): Any? = withTimeoutOrNull(3000L, PipelineTimedBlock(pipeline, null))
}
