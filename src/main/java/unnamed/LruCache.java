/*
 * Synchronized LRU-style cache of ProviderInfo by ProviderKey, capped at two entries, with hit and
 * miss counters that toString reports.
 */
package unnamed;

import android.content.pm.ProviderInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public final class LruCache {
    /**
     * The delegate is used as a LinkedHashMap, and its first entry in iteration order is treated
     * as the eldest.
     */
    public final WrapperDelegate map;
    public int hits;
    public int misses;
    public final JsonEncoder lock;
    public int size;

    public LruCache() {
        super();
        this.map = new WrapperDelegate((byte) 6);
        this.lock = new JsonEncoder((byte) 15);
    }

    public final void put(ProviderKey key, ProviderInfo info) {
        synchronized (this.lock) {
            // Size is raised first and lowered again if put replaced an existing key, so a
            // duplicate key leaves the size unchanged.
            this.size++;
            if (((LinkedHashMap) this.map.delegate).put(key, info) != null) {
                this.size--;
            }
        }

        // Evict the eldest entries until at most two remain.
        while (true) {
            // Each pass takes the lock anew and removes at most one eldest entry before checking
            // again.
            synchronized (this.lock) {
                // A negative size, or a nonzero size with an empty map, means the count has
                // drifted from the map.
                if (this.size < 0 || ((LinkedHashMap) this.map.delegate).isEmpty() && this.size != 0) {
                    throw new IllegalStateException("LruCache.sizeOf() is reporting inconsistent results!");
                }
                // Example: a third distinct key makes size 3, so the first entry is removed and
                // size returns to 2.
                if (this.size > 2 && !((LinkedHashMap) this.map.delegate).isEmpty()) {
                    Map.Entry eldest = (Map.Entry) CollectionsKt.firstOrNull(((LinkedHashMap) this.map.delegate).entrySet());
                    if (eldest == null) {
                        return;
                    }
                    ((LinkedHashMap) this.map.delegate).remove(eldest.getKey());
                    this.size--;
                    continue;
                }
                return;
            }
        }
    }

    @Override
    public final String toString() {
        String result;
        synchronized (this.lock) {
            int hits = this.hits;
            int total = this.misses + hits;
            // The hit rate is an integer percent, truncated, e.g. 1 hit and 2 misses give 33; with
            // no lookups it is 0, which avoids dividing by zero.
            int hitRate = total != 0 ? hits * 100 / total : 0;
            result = "LruCache[maxSize=2,hits=" + this.hits + ",misses=" + this.misses + ",hitRate=" + hitRate + "%]";
        }
        return result;
    }
}
