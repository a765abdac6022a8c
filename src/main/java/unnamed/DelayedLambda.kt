package unnamed

/** Runs a block for the pipeline under a 3 second timeout. */
class DelayedLambda(val pipeline: ProcessingPipeline) : suspend (ap) -> Any? {
    /**
     * The same pipeline goes into the block, with 3000L passed alongside.
     */
    override suspend fun invoke(p1: ap): Any? = f11.a(3000L, PipelineTimedBlock(pipeline, null))
}
