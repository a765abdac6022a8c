/*
 * Declares the image, reader, option, future and callback types the rest of the package names,
 * plus a few concrete helpers. Images travel as ImageFrame: SizedImage reports a given size and
 * metadata while passing close to the image it holds, and ListenerAdapter forwards availability
 * with WrapperDelegate as the source. Shutdown state lives in CameraCore and CameraProviderImpl
 * beside their lock objects, with FutureResult, a CompletableFuture of Object, as the future type.
 * FutureAdapter builds a future and lets a ShutdownResolver complete it at once.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// The camera library's pieces as its Java pieces name them: images and readers, options, the provider's
// shutdown and the callbacks that WrapperDelegate serves.

interface ImageFrame {
    int getWidth();

    int getHeight();

    /**
     * SizedImage answers this from its metadata rather than from the image it holds.
     */
    FrameInfo getImageInfo();

    void close();
}

/**
 * All three fields are final and set once in the constructor; getTimestamp returns the stored
 * value unchanged.
 */
final class FrameInfo {
    final Object tag;
    final ImageTags tags;
    final long timestamp;

    FrameInfo(Object tag, ImageTags tags, long timestamp) {
        this.tag = tag;
        this.tags = tags;
        this.timestamp = timestamp;
    }

    long getTimestamp() {
        return timestamp;
    }
}

final class ImageTags {
    /**
     * ImageTags has no fields, so this shared instance is as good as any other.
     */
    static final ImageTags EMPTY = new ImageTags();
}

/**
 * A record, so info() is the accessor that SizedImage.getImageInfo calls and equality compares the
 * info.
 */
record ImageMetadata(FrameInfo info) {
}

/** An image with the size and frame info it is seen with; closing it closes the image. */
final class SizedImage implements ImageFrame {
    final ImageFrame image;
    final Size size;
    final ImageMetadata metadata;

    SizedImage(ImageFrame image, Size size, ImageMetadata metadata) {
        this.image = image;
        this.size = size;
        this.metadata = metadata;
    }

    @Override
    public int getWidth() {
        // Width and height come from size, not from the held image, so they may differ from that
        // image's own.
        return size.getWidth();
    }

    @Override
    public int getHeight() {
        return size.getHeight();
    }

    @Override
    public FrameInfo getImageInfo() {
        return metadata.info();
    }

    @Override
    public void close() {
        // SizedImage holds no resources of its own; closing only closes the held image.
        image.close();
    }
}

interface CloseableImage {
    void close();
}

interface ImageQueue {
    int getImageFormat();

    int getWidth();

    int getHeight();

    int getMaxImages();

    Surface getSurface();

    ImageFrame acquireLatestImage();

    ImageFrame acquireNextImage();

    void close();
}

interface ImageAvailableListener {
    void onImageAvailable(ImageQueue queue);
}

interface ImageAvailabilitySource {
    void setOnImageAvailableListener(ImageAvailableListener listener, Executor executor);

    void clearOnImageAvailableListener();
}

/**
 * Joins the queue and listener registration so one object can be read and observed.
 */
interface WrappedImageReader extends ImageQueue, ImageAvailabilitySource {
}

/** Tells the listener that an image is available on the owner rather than on the wrapped reader. */
final class ListenerAdapter implements ImageAvailableListener {
    final WrapperDelegate owner;
    final ImageAvailableListener listener;
    final byte kind;

    ListenerAdapter(WrapperDelegate owner, ImageAvailableListener listener, byte kind) {
        this.owner = owner;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void onImageAvailable(ImageQueue queue) {
        // Compiles only because WrapperDelegate is itself an ImageQueue; the queue argument is
        // dropped, so listeners must read from the owner.
        listener.onImageAvailable(owner);
    }
}

/**
 * A record: equals and hashCode compare the size, the rect and the rotation together.
 */
record FrameSpec(Size size, Rect rect, int rotation) {
}

/**
 * equals is not overridden, so two options with the same id are still different keys.
 */
final class CameraOption {
    final String id;
    final Class<?> type;
    final Object key;

    CameraOption(String id, Class<?> type, Object key) {
        this.id = id;
        this.type = type;
        this.key = key;
    }
}

interface CaptureRequestConfigurator {
}

interface RequestOptionsSource {
    Set<?> listOptions();

    Object retrieveOption(CameraOption option);
}

abstract class CaptureCallbackBase {
}

interface RecorderCallback {
}

interface RecorderSettings {
}

interface OutputTarget {
}

interface ProviderKey {
}

/** Writes a Byte as two hex digits and anything else as its string. */
final class ByteHexTransform implements Function1<Object, CharSequence> {
    final byte kind;

    ByteHexTransform(byte kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Object value) {
        // %02x on a Byte gives its unsigned two-digit value: 10 gives 0a and -1 gives ff.
        return value instanceof Byte ? String.format("%02x", value) : String.valueOf(value);
    }
}

/** Orders rows by their first element, the name. */
final class RowNameComparator implements Comparator<Pair<String, String>> {
    final byte kind;

    RowNameComparator(byte kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Pair<String, String> a, Pair<String, String> b) {
        // String.compareTo orders by UTF-16 code unit, so "Zeta" sorts before "alpha". Second
        // elements are ignored, so rows with equal names compare equal.
        return a.getFirst().compareTo(b.getFirst());
    }
}

final class Logs {
    static void log(int priority, String tag) {
        Log.println(priority, tag, "");
    }

    static void error(String tag) {
        log(Log.ERROR, tag);
    }
}

// The provider's shutdown.

enum CameraCoreState { UNINITIALIZED, INITIALIZING, INITIALIZING_ERROR, INITIALIZED, SHUTDOWN }

final class CameraRepository {
    final List<Object> cameras = new ArrayList<>();
}

final class CameraCore {
    /**
     * Monitor for the state and futures below; nothing in CameraCore synchronizes on it, so
     * callers take it themselves.
     */
    final Object lock = new Object();
    CameraRepository cameraRepository = new CameraRepository();
    android.os.Handler schedulerHandler;
    CameraCoreState state = CameraCoreState.UNINITIALIZED;
    FutureResult initFuture;
    FutureResult shutdownFuture;

    /**
     * Accepts null for a future never created. cancel(true) on a CompletableFuture completes it
     * with CancellationException unless it was already complete.
     */
    static void cancel(FutureResult future) {
        if (future != null) {
            future.cancel(true);
        }
    }
}

/**
 * Holds the provider's cameras and lifecycle map, its core, and its own init and shutdown futures;
 * setState is left to subclasses.
 */
abstract class CameraProviderImpl {
    final Object lock = new Object();
    final List<Object> cameras = new ArrayList<>();
    final Map<Object, Object> lifecycles = new HashMap<>();
    CameraCore cameraCore;
    FutureResult initFuture;
    FutureResult shutdownFuture;

    abstract void setState(Object state, Object error);
}

/** Picks the cameras that belong to the provider. */
final class CameraPredicate implements Function1<Object, Boolean> {
    final byte kind;
    final CameraProviderImpl provider;

    CameraPredicate(byte kind, CameraProviderImpl provider) {
        this.kind = kind;
        this.provider = provider;
    }

    @Override
    public Boolean invoke(Object camera) {
        // Membership uses List.contains, so it goes by equals and scans the whole list on each
        // test.
        return provider.cameras.contains(camera);
    }
}

/** Unbinds the provider's lifecycles; run on the main thread. */
final class MainThreadTask implements Runnable {
    final byte kind;
    final CameraProviderImpl provider;

    MainThreadTask(byte kind, CameraProviderImpl provider) {
        this.kind = kind;
        this.provider = provider;
    }

    @Override
    public void run() {
        // Clears only the lifecycle map; cameras is left alone, so CameraPredicate still matches
        // afterwards.
        provider.lifecycles.clear();
    }
}

/** Runs the task, then releases the latch. */
final class LatchRunnable implements Runnable {
    final Runnable task;
    final CountDownLatch latch;
    final byte kind;

    LatchRunnable(Runnable task, CountDownLatch latch, byte kind) {
        this.task = task;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            // finally counts down even when the task throws, so no thread awaiting the latch is
            // left blocked; the exception still reaches the runner.
            task.run();
        } finally {
            latch.countDown();
        }
    }
}

final class Threads {
    static boolean isMainThread() {
        // Compares thread identity; true only on the main looper's thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}

final class Check {
    /**
     * Message comes first, then the condition; throws IllegalStateException carrying the message
     * when state is false.
     */
    static void checkState(String message, boolean state) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }
}

final class Checks {
    static void reportNull(String message) {
        // Never returns normally.
        throw new NullPointerException(message);
    }
}

final class InterruptedError extends RuntimeException {
    /**
     * Wraps the InterruptedException as unchecked so it can cross Runnable and lambda boundaries;
     * the thread's interrupt flag is not restored here.
     */
    InterruptedError(InterruptedException cause) {
        super(cause);
    }
}

// Futures and their completers.

class FutureResult extends CompletableFuture<Object> {
}

final class ListFuture extends FutureResult {
    /**
     * Null until a completer is attached.
     */
    Completer completer;
}

final class ImmediateFuture {
    /**
     * Completed with null in the static initializer before any code can read it; later complete or
     * cancel calls return false and leave it unchanged.
     */
    static final FutureResult COMPLETED = new FutureResult();

    static {
        COMPLETED.complete(null);
    }
}

final class Completer {
    final FutureResult future;

    Completer(FutureResult future) {
        this.future = future;
    }

    /**
     * True only for the call that completed the future; later calls return false and the first
     * value stays.
     */
    boolean set(Object value) {
        return future.complete(value);
    }
}

/** Completes the core's shutdown. */
final class ShutdownResolver {
    final byte kind;
    final CameraCore core;

    ShutdownResolver(byte kind, CameraCore core) {
        this.kind = kind;
        this.core = core;
    }

    /**
     * Completes the future at once with null and returns a label for it.
     */
    Object attachCompleter(Completer completer) {
        completer.set(null);
        return "CameraX shutdown";
    }
}

final class FutureAdapter {
    /**
     * The future is already complete when returned, because attachCompleter completes it
     * synchronously.
     */
    static FutureResult getFuture(ShutdownResolver resolver) {
        FutureResult future = new FutureResult();
        resolver.attachCompleter(new Completer(future));
        return future;
    }
}

// What WrapperDelegate serves.

interface FutureCallback {
    void onSuccess(Object result);

    void onFailed(Throwable error);

    Object attachCompleter(Completer completer);
}

interface Closeable {
    void close();
}

interface StreamObserver {
    void onNext(Object value);

    void onError(Throwable error);

    void onComplete();
}

interface FailureListener {
    void onFailure(Exception exception);
}

interface ResultCallback {
    void onResultReceived(int code, Object data);
}

interface PendingRunnable extends Runnable {
}

interface Owner {
}

final class ObservableValue {
}

/** Makes the value that tag 18's lazy delegate holds: a fresh key. */
final class CacheKeyInitializer implements Function0<Object> {
    final WrapperDelegate owner;

    CacheKeyInitializer(WrapperDelegate owner) {
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        // Object keeps identity equality, so each key equals only itself and two calls never give
        // equal keys.
        return new Object();
    }
}
