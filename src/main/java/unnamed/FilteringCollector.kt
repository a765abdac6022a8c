/*
 * Maps an iterable of camera keys to camera descriptors and emits the resulting list downstream.
 */
package unnamed

internal class FilteringCollector(@JvmField val downstream: ItemCollector) : ItemCollector {


    override suspend fun emit(value: Any?) {
        // Camera keys that cannot be resolved are skipped
        var newList = mutableListOf<CameraDescriptor>()
        (value as Iterable<CameraKey>).forEach {
            // A key whose lookup throws or returns null is left out, so the emitted list can be
            // shorter than the input, or empty.
            var descriptor: CameraDescriptor? = null
            try {
                descriptor = CameraLookup.find(it.value, null, null)
            } catch (e: Exception) {
            }
            if (descriptor != null) newList.add(descriptor)
        }
        downstream.emit(newList)
    }

}
