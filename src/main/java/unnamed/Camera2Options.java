/*
 * Builds camera options keyed by Camera2 CaptureRequest keys, and turns an option source back into
 * a map from those keys to their set values.
 */
package unnamed;

import android.hardware.camera2.CaptureRequest;

import java.util.LinkedHashMap;
import java.util.Set;

public abstract class Camera2Options {
    public static final CameraOption createOption(CaptureRequest.Key key) {
        // The id is the fixed prefix plus the key's name, e.g. key "android.control.aeMode" gives
        // "camera2.captureRequest.option.android.control.aeMode".
        String id = "camera2.captureRequest.option." + key.getName();
        return new CameraOption(id, Object.class, key);
    }

    public static final LinkedHashMap toRequestMap(RequestOptionsSource source) {
        // LinkedHashMap keeps the order in which the source lists its options.
        LinkedHashMap result = new LinkedHashMap<>();
        for (CameraOption option : (Set<CameraOption>) source.listOptions()) {
            Object token = option.key;
            CaptureRequest.Key key;
            // Options whose key is not a CaptureRequest.Key are skipped, as are options with no
            // value, so the map holds only applicable, set entries.
            if (token instanceof CaptureRequest.Key) {
                key = (CaptureRequest.Key) token;
            } else {
                key = null;
            }
            if (key == null) {
                continue;
            }
            Object value = source.retrieveOption(option);
            if (value == null) {
                continue;
            }
            result.put(key, value);
        }
        return result;
    }
}
