/*
 * Sends warnings to the Android log under one fixed tag, and throws the IllegalStateException used
 * when a capacity is exceeded.
 */
package unnamed;

import android.util.Log;

/** A warning log and shared error helpers. */
public final class SharedLog {
    private static final String TAG = "SharedLog";

    private SharedLog() {
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    /** FloatIntMessage's fixed capacity is full. */
    public static void throwOverflow() {
        throw new IllegalStateException("capacity overflow");
    }
}
