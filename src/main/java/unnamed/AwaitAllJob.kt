/*
 * Starts an async EntryTask in each processor entry's own scope, after JobChecks.check on its
 * handle, then awaits every task.
 */
package unnamed

class AwaitAllJob(
    val owner: ProcessorHub
) {
    suspend operator fun invoke() {
        val tasks = owner.processors.map {
            val entry = it.value as ProcessorEntry
            JobChecks.check(entry.state.handle)
            AsyncStarter.startAsync(entry.host.scope, block = EntryTask(entry, null))
        }
        Deferreds.awaitEach(tasks)
    }
}
