/*
 * Keeps view models by key in insertion order and clears them all at once; toString reports the
 * class name, hash and keys.
 */
package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Reflection;
import kotlin.text.CharsKt;

public final class ViewModelStore {
    public final LinkedHashMap viewModels = new LinkedHashMap<>();

    public final void clear() {
        LinkedHashMap linkedHashMap = this.viewModels;
        // Takes a copy and empties the map before clearing any model, so the loop walks a snapshot
        // and not the live map.
        Map map = MapsKt.toMap(linkedHashMap);
        linkedHashMap.clear();
        for (ViewModel viewModel : (Collection<ViewModel>) map.values()) {
            viewModel.clear();
        }
    }

    @Override
    public final String toString() {
        String simpleName = Reflection.getOrCreateKotlinClass(ViewModelStore.class).getSimpleName();
        String name = simpleName == null ? "ViewModelStore" : simpleName;
        // The hash is printed in hex; for example hash 255 with keys a and b gives
        // ViewModelStore@ff(keys=[a, b]).
        return name + "@" + Integer.toString(hashCode(), CharsKt.checkRadix(16)) + "(keys=" + CollectionsKt.toSet(this.viewModels.keySet()) + ")";
    }
}
