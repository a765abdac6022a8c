package unnamed;

import android.util.Log;

/** The camera library's log and its shared error helpers. */
public final class CameraLog {
    private static final String TAG = "CameraLog";

    private CameraLog() {
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    /** FloatIntMessage's fixed capacity is full. */
    public static void throwOverflow() {
        throw new IllegalStateException("capacity overflow");
    }
}
