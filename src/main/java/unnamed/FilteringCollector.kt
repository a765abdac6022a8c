package unnamed

internal class FilteringCollector(@JvmField val instance: ItemCollector) : ItemCollector {


    override suspend fun emit(value: Any?) {
        // Camera keys that cannot be resolved are skipped
        var newList = mutableListOf<CameraDescriptor>()
        (value as Iterable<CameraKey>).forEach {
            var product: CameraDescriptor? = null
            // A failed lookup counts as unresolvable. Resolved descriptors keep the input order.
            try {
                product = CameraLookup.find(it.value, null, null)
            } catch (e: Exception) {
            }
            if (product != null) newList.add(product)
        }
        // An empty list is still emitted when nothing resolves.
        instance.emit(newList)
    }

}
