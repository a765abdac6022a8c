/*
 * Appends a titled, sorted, column-aligned text listing of camera metadata entries to a
 * StringBuilder, one row per map entry.
 */
package unnamed;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class CameraMetadataDump {
    public static void appendEntries(StringBuilder builder, String title, Map entries) {
        // An empty map writes a single "title: (None)" line and no rows.
        if (entries.isEmpty()) {
            builder.append(title.concat(": (None)\n"));
            return;
        }

        builder.append(title.concat("\n"));
        ArrayList rows = new ArrayList<>(entries.size());
        for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
            Object key = entry.getKey();
            String name;
            // Camera2 key types are named by getName(); any other key falls back to
            // String.valueOf, so a null key prints as "null".
            if (key instanceof CameraCharacteristics.Key) {
                name = ((CameraCharacteristics.Key) key).getName();
            } else if (key instanceof CaptureRequest.Key) {
                name = ((CaptureRequest.Key) key).getName();
            } else if (key instanceof CaptureResult.Key) {
                name = ((CaptureResult.Key) key).getName();
            } else {
                name = String.valueOf(key);
            }

            Object value = entry.getValue();
            // Object arrays are joined as "[a, b, ...]" with no element limit (-1), each element
            // mapped through ByteHexTransform; any other value, a primitive array included, goes
            // through String.valueOf.
            rows.add(TuplesKt.to(name,
                    value instanceof Object[] ? ArraysKt.joinToString((Object[]) value, ", ", "[", "]", -1, "...", new ByteHexTransform((byte) 2))
                    : String.valueOf(value)));
        }

        // Rows are sorted before being padded into aligned columns.
        for (Pair row : (List<Pair>) CollectionsKt.sortedWith(rows, new RowNameComparator((byte) 1))) {
            // Each row is two spaces, the name padded to 50 characters, a space and the value;
            // padEnd leaves names longer than 50 as they are, so those rows push their value out
            // of the column.
            builder.append("  " + StringsKt.padEnd((String) row.getFirst(), 50, ' ') + " " + (String) row.getSecond() + "\n");
        }
    }
}
