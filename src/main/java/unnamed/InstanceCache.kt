/*
 * Returns one shared CacheEntry per name and creates it on the first request. The lookup and the
 * insert happen together under the registry's lock.
 */
package unnamed

import kotlin.reflect.KClass

object InstanceCache {
    fun <T : Any> getOrCreate(name: String, type: KClass<T>): CacheEntry<T> {
        val registry = CacheEntry.registry
        return synchronized(registry) {
            @Suppress("UNCHECKED_CAST")
            var entry = registry[name] as CacheEntry<T>?

            if (entry == null) {
                entry = CacheEntry(name, type)
                registry[name] = entry
            }
            // A name may only ever be registered with one type.
            check(entry.type == type)
            entry
        }
    }
}
