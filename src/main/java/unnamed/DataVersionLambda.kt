/*
 * A suspend lambda that writes fetched data and a version number into Ref holders shared with its
 * caller.
 */
package unnamed

import kotlin.jvm.internal.Ref

internal class DataVersionLambda(
    private val newData: Ref.ObjectRef<Any?>,
    private val repository: Repository,
    private val version: Ref.IntRef
) : suspend () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend operator fun invoke() {
        // On CameraException, the version comes from updateData. It uses whatever value newData
        // already holds at that point.
        try {
            newData.element = (repository.dataSource.value as DataSource<Any>).execute(DataRequest(3, null))
            version.element = repository.versionSource.getVersion()
        } catch (e: CameraException) {
            version.element = repository.updateData(newData.element, true).toInt()
        }
    }
}
