// Stand-in for Flutter's io.flutter.embedding.engine.systemchannels.PlatformChannel (not served): the
// device orientations only.
package io.flutter.embedding.engine.systemchannels;

public class PlatformChannel {
    public enum DeviceOrientation {
        PORTRAIT_UP,
        PORTRAIT_DOWN,
        LANDSCAPE_LEFT,
        LANDSCAPE_RIGHT
    }
}
