// Stand-in for Flutter's io.flutter.plugin.common.EventChannel (the Flutter embedding is not served): the
// sink that a stream handler sends its events to.
package io.flutter.plugin.common;

public final class EventChannel {
    /**
     * There is no endOfStream here, unlike Flutter's sink.
     */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
