package unnamed

import kotlin.reflect.KClass

object InstanceCache {
    fun <T : Any> getOrCreate(name: String, type: KClass<T>): CacheEntry<T> {
        val registry = CacheEntry.registry
        // Lookup and insert share the registry lock, so concurrent callers get one entry per name.
        return synchronized(registry) {
            @Suppress("UNCHECKED_CAST")
            var metadata = registry[name] as CacheEntry<T>?

            if (metadata == null) {
                metadata = CacheEntry(name, type)
                registry[name] = metadata
            }
            // A name may only ever be registered with one type.
            check(metadata.type == type)
            metadata
        }
    }
}
