// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter embedding is not served).
// It routes method calls by channel name, with no codec, between the Android side (the handlers that
// MethodChannel registers) and the Dart-side stand-in, which calls in through send and reads, in order,
// every call that the Android side sent to Dart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** A call that the Android side sent to Dart through MethodChannel.invokeMethod. */
    public static final class DartCall {
        public final String channel;
        public final MethodCall call;

        DartCall(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }
    }

    /** The Dart side's view of one reply: success value, error, or not implemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override
        public synchronized void success(Object result) {
            answer();
            value = result;
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            answer();
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
        }

        @Override
        public synchronized void notImplemented() {
            answer();
            notImplemented = true;
        }

        private void answer() {
            if (done) throw new IllegalStateException("Reply already submitted");
            done = true;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<DartCall> callsToDart = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /**
     * Any thread may record a call here, whereas Flutter throws when a message to Dart is not sent
     * from the main thread.
     */
    synchronized void sendToDart(String channel, MethodCall call) {
        callsToDart.add(new DartCall(channel, call));
    }

    /** The Dart side calls a method; a channel with no handler answers not implemented, as Flutter does. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Every call sent to Dart so far, in order. */
    public synchronized List<DartCall> callsToDart() {
        return new ArrayList<>(callsToDart);
    }
}
