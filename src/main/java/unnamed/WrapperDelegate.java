/*
 * One class serves many unrelated roles: the tag set at construction decides what delegate holds,
 * and each interface method casts delegate to the type it needs. A wrapper therefore works only
 * through the methods that match its tag, and any other call fails the cast. The image-queue
 * methods forward to a WrappedImageReader and wrap acquired images; the database, binder, protobuf
 * and camera methods read or change the objects they cast delegate to. Only call, get, onSuccess,
 * onFailed, equals, hashCode and toString switch on tag. onComplete, onFailure and the default
 * branch of onSuccess all count down a latch, so a waiter is released on success or failure alike.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.profileinstaller.ProfileInstaller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public class WrapperDelegate implements FutureCallback, Closeable, ImageQueue, ImageAvailabilitySource, TransportSender, CursorFunction, Supplier, StreamObserver, DatabaseWork, FailureListener, FailureCallback, ResultCallback {
    /**
     * Fixed at construction; it selects the branch taken in call, get, onSuccess, onFailed,
     * equals, hashCode and toString.
     */
    public final byte tag;
    /**
     * The wrapped object; its type is fixed by the constructor and tag, and every method casts it
     * without checking.
     */
    public final Object delegate;

    public WrapperDelegate(byte tag) {
        this.tag = tag;
        // Tags 6, 14, 18, 25 and 28 create their own container; any other tag gets an
        // ObservableValue.
        switch (tag) {
            case 6:
                // The true flag orders entries by access, least recently used first.
                this.delegate = new LinkedHashMap<>(0, 0.75f, true);
                return;
            case 14:
                this.delegate = new ArrayList<>(9);
                return;
            case 18:
                this.delegate = LazyKt.lazy(new CacheKeyInitializer(this));
                return;
            case 25:
                this.delegate = new SparseIntArray();
                return;
            case 28:
                // A count of one means a single countDown releases every waiter.
                this.delegate = new CountDownLatch(1);
                return;
            default:
                this.delegate = new ObservableValue();
                return;
        }
    }

    /**
     * The caller must supply a delegate whose type matches what the tag's methods cast it to.
     */
    public WrapperDelegate(byte tag, Object delegate) {
        this.tag = tag;
        this.delegate = delegate;
    }

    /**
     * Tag 10 gives this wrapper FrameSpec's equals, hashCode and toString.
     */
    public WrapperDelegate(Size size, Rect rect, int rotation) {
        this.tag = 10;
        this.delegate = new FrameSpec(size, rect, rotation);
    }

    public WrapperDelegate(ProtoOutput output) {
        this.tag = 29;
        this.delegate = output;
        // Back-link used by writeGroup and writeMessage, which pass output.wrapper, this wrapper,
        // to schema.writeTo for nested writes.
        output.wrapper = this;
    }

    public WrapperDelegate(Owner owner) {
        this.tag = 20;
        // Held weakly, so this wrapper does not keep the owner reachable.
        this.delegate = new WeakReference<>(owner);
    }

    /**
     * Null in gives null out; otherwise the image is paired with its own width and height and with
     * metadata holding empty tags and the image's timestamp.
     */
    public static SizedImage wrapImage(ImageFrame image) {
        if (image == null) {
            return null;
        }
        ImageTags tags = ImageTags.EMPTY;
        return new SizedImage(image, new Size(image.getWidth(), image.getHeight()), new ImageMetadata(new FrameInfo(null, tags, image.getImageInfo().getTimestamp())));
    }

    private final void logError(Throwable th) {
    }

    /**
     * Forwards each value to the ValueConsumer delegate.
     */
    @Override
    public void onNext(Object value) {
        ((ValueConsumer) this.delegate).accept(value);
    }

    /**
     * The image-queue methods below forward to the WrappedImageReader delegate; only the acquire
     * methods change the result, by wrapping it.
     */
    @Override
    public int getImageFormat() {
        return ((WrappedImageReader) this.delegate).getImageFormat();
    }

    /**
     * obj must be the client and obj2 the completion; the delegate is the request that gets sent.
     */
    @Override
    public void accept(Object obj, Object obj2) {
        try {
            ServiceClient client = (ServiceClient) obj;
            TaskCompletion completion = (TaskCompletion) obj2;
            ServiceProxy service = (ServiceProxy) client.getService();
            ServiceRequest request = (ServiceRequest) this.delegate;
            Parcel parcel = Parcel.obtain();
            // The interface token goes first so the receiving binder can check the descriptor
            // before it reads the request.
            parcel.writeInterfaceToken(service.descriptor);
            ParcelUtils.writeParcelable(parcel, request);
            try {
                // The call is one-way and no reply parcel is passed, so this does
                // not wait for a result. The parcel is recycled even if transact throws.
                service.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
            } finally {
                parcel.recycle();
            }
            // Reached only if transact returns; a throw skips the completion and leaves through
            // the catch below.
            completion.setResult(null);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * A null image from the reader gives null, through wrapImage.
     */
    @Override
    public ImageFrame acquireLatestImage() {
        return wrapImage(((WrappedImageReader) this.delegate).acquireLatestImage());
    }

    /**
     * Groups cursor rows into the HashMap delegate by the id in column 0, each set holding
     * Metadata built from columns 1 and 2; rows (5, a, b) and (5, c, d) give 5 -> {(a, b), (c,
     * d)}. Returns null; the map is the result.
     */
    @Override
    public Object apply(Object obj) {
        HashMap map = (HashMap) this.delegate;
        Cursor cursor = (Cursor) obj;
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            Set set = (Set) map.get(id);
            if (set == null) {
                set = new HashSet<>();
                map.put(id, set);
            }
            set.add(new Metadata(cursor.getString(1), cursor.getString(2)));
        }
        return null;
    }

    /**
     * Releases the latch delegate when the stream completes.
     */
    @Override
    public void onComplete() {
        ((CountDownLatch) this.delegate).countDown();
    }

    /**
     * Tag 19 removes old events and returns how many; any other tag reschedules uploads.
     */
    @Override
    public Object call() {
        switch (this.tag) {
            case 19: {
                EventStore store = (EventStore) this.delegate;
                // Events older than maxEventAge go: with time 100000 and an age of 60000, the
                // cutoff is 40000 and rows with timestamp_ms below 40000 are deleted.
                long cutoff = store.clock.getTime() - store.config.maxEventAge;
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                int deleted;
                try {
                    deleted = database.delete("events", "timestamp_ms < ?", new String[]{String.valueOf(cutoff)});
                    // The delete is committed only when this line is reached; endTransaction in
                    // the finally rolls it back otherwise.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return deleted;
            }
            default: {
                // Reads each transport context that has at least one event, then schedules each
                // one after the transaction has ended.
                UploadCoordinator coordinator = (UploadCoordinator) this.delegate;
                SQLiteDatabase database = ((EventStore) coordinator.eventStore).getDatabase();
                database.beginTransaction();
                List<TransportContext> contexts;
                try {
                    contexts = (List) EventStore.tryWithCursor(database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            new String[0]), JsonEncoder.TRANSPORT_CONTEXT_READER);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                for (TransportContext context : contexts) {
                    ((TransportFactory) coordinator.transports).schedule(context, 1, false);
                }
                return null;
            }
        }
    }

    /**
     * Closes the reader delegate.
     */
    @Override
    public void close() {
        ((WrappedImageReader) this.delegate).close();
    }

    /**
     * Tags 0, 1 and 3 ignore success; 17 runs its runnable, 27 completes a task, and any other tag
     * counts down its latch.
     */
    @Override
    public void onSuccess(Object obj) {
        switch (this.tag) {
            case 0: {
                Void result = (Void) obj;
                return;
            }
            case 1: {
                Void result = (Void) obj;
                return;
            }
            case 3: {
                Void result = (Void) obj;
                return;
            }
            case 17: {
                Void result = (Void) obj;
                ((PendingRunnable) this.delegate).run();
                return;
            }
            case 27: {
                Void result = (Void) obj;
                ((TaskCompletion) ((MessageInfoHolder) this.delegate).completion).task.complete();
                return;
            }
            default:
                ((CountDownLatch) this.delegate).countDown();
                return;
        }
    }

    @Override
    public void clearOnImageAvailableListener() {
        ((WrappedImageReader) this.delegate).clearOnImageAvailableListener();
    }

    /**
     * Only tag 10 compares through FrameSpec; other tags use identity from Object.
     */
    @Override
    public boolean equals(Object obj) {
        switch (this.tag) {
            case 10:
                return ((FrameSpec) this.delegate).equals(obj);
            default:
                return super.equals(obj);
        }
    }

    /**
     * Wraps the listener in a ListenerAdapter bound to this wrapper before registering it on the
     * reader with the given executor.
     */
    @Override
    public void setOnImageAvailableListener(ImageAvailableListener listener, Executor executor) {
        ((WrappedImageReader) this.delegate).setOnImageAvailableListener(new ListenerAdapter(this, listener, (byte) 2), executor);
    }

    @Override
    public int getMaxImages() {
        return ((WrappedImageReader) this.delegate).getMaxImages();
    }

    /**
     * Tag 12 builds a new EventStore on each call, from two new clocks, the default config and a
     * SchemaManager taken from the delegate, itself a WrapperDelegate. Any other tag builds a new
     * SchemaManager from the Context supplied by its delegate, so chaining these two gives the
     * store.
     */
    @Override
    public Object get() {
        switch (this.tag) {
            case 12: {
                Clock eventClock = new Clock((byte) 23);
                Clock uptimeClock = new Clock((byte) 22);
                SchemaManager schemaManager = (SchemaManager) ((WrapperDelegate) this.delegate).get();
                StoreConfig config = StoreConfig.DEFAULT;
                return new EventStore(eventClock, uptimeClock, config, schemaManager);
            }
            default: {
                Context context = (Context) ((Supplier) this.delegate).get();
                return new SchemaManager(4, context, "com.google.android.datatransport.events");
            }
        }
    }

    @Override
    public int getHeight() {
        return ((WrappedImageReader) this.delegate).getHeight();
    }

    @Override
    public Surface getSurface() {
        return ((WrappedImageReader) this.delegate).getSurface();
    }

    @Override
    public int getWidth() {
        return ((WrappedImageReader) this.delegate).getWidth();
    }

    @Override
    public void onResultReceived(int code, Object data) {
        // These three codes carry a Throwable in data. Every code, these included, is then stored
        // as the receiver's result code.
        if (code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND || code == ProfileInstaller.RESULT_IO_EXCEPTION
                || code == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            Throwable error = (Throwable) data;
        }
        ((ProfileInstallReceiver) this.delegate).setResultCode(code);
    }

    /**
     * Hash matches equals: FrameSpec's hash for tag 10, identity hash otherwise.
     */
    @Override
    public int hashCode() {
        switch (this.tag) {
            case 10:
                return ((FrameSpec) this.delegate).hashCode();
            default:
                return super.hashCode();
        }
    }

    @Override
    public ImageFrame acquireNextImage() {
        return wrapImage(((WrappedImageReader) this.delegate).acquireNextImage());
    }

    /**
     * Only for an ArrayList delegate; a non-null value is appended, and null is reported through
     * Checks.reportNull and not added.
     */
    public void addContribution(Object obj) {
        ArrayList arrayList = (ArrayList) this.delegate;
        if (obj != null) {
            arrayList.add(obj);
            return;
        }
        Checks.reportNull("Set contributions cannot be null");
    }

    /**
     * Returns null when the map is null or the platform call throws NullPointerException or
     * IllegalArgumentException; both exceptions are logged at WARN. Otherwise the int formats are
     * boxed into an Integer array.
     */
    public Integer[] getOutputFormats() {
        int[] formats;
        try {
            StreamConfigurationMap streamConfigurationMap = (StreamConfigurationMap) this.delegate;
            if (streamConfigurationMap != null) {
                formats = streamConfigurationMap.getOutputFormats();
            } else {
                formats = null;
            }
        } catch (NullPointerException e) {
            Logs.log(Log.WARN, "StreamConfigurationMapCompatBaseImpl");
            formats = null;
        } catch (IllegalArgumentException e) {
            Logs.log(Log.WARN, "StreamConfigurationMapCompatBaseImpl");
            formats = null;
        }
        return formats != null ? ArraysKt.toTypedArray(formats) : null;
    }

    /**
     * A null map gives 0.
     */
    public long getOutputMinFrameDuration(int format, Size size) {
        StreamConfigurationMap streamConfigurationMap = (StreamConfigurationMap) this.delegate;
        if (streamConfigurationMap != null) {
            return streamConfigurationMap.getOutputMinFrameDuration(format, size);
        }
        return 0L;
    }

    /**
     * A null map gives null.
     */
    public Size[] getOutputSizes(int format) {
        StreamConfigurationMap streamConfigurationMap = (StreamConfigurationMap) this.delegate;
        if (streamConfigurationMap != null) {
            return streamConfigurationMap.getOutputSizes(format);
        }
        return null;
    }

    /**
     * Only logs the tag; the error itself is not recorded.
     */
    @Override
    public void onError(Throwable error) {
        Logs.error("ObserverToConsumerAdapter");
    }

    /**
     * Counts the latch down as success does, so waiters are released on failure too.
     */
    @Override
    public void onFailure(Exception exc) {
        ((CountDownLatch) this.delegate).countDown();
    }

    /**
     * Wraps the nested message between a start-group tag, wire type 3, and an end-group tag, wire
     * type 4, both with the same field number.
     */
    public void writeGroup(int fieldNumber, Object value, Schema schema) {
        Message message = (Message) value;
        ProtoOutput output = (ProtoOutput) this.delegate;
        output.writeTag(fieldNumber, 3);
        schema.writeTo(message, output.wrapper);
        output.writeTag(fieldNumber, 4);
    }

    /**
     * Writes a length-delimited field: the tag is fieldNumber << 3 | 2, so field 3 gives 26, then
     * the size, then the body. The size from getSerializedSize must equal what writeTo writes.
     */
    public void writeMessage(int fieldNumber, Object value, Schema schema) {
        Message message = (Message) value;
        ProtoOutput output = (ProtoOutput) this.delegate;
        output.writeUInt32(fieldNumber << 3 | 2);
        output.writeUInt32(message.getSerializedSize(schema));
        schema.writeTo(message, output.wrapper);
    }

    /**
     * Tag 10 prints the FrameSpec; other tags use Object's form.
     */
    @Override
    public String toString() {
        switch (this.tag) {
            case 10:
                return ((FrameSpec) this.delegate).toString();
            default:
                return super.toString();
        }
    }

    /**
     * Tags 0 and 1 close their image, tag 3 shuts the provider down, and any other tag does
     * nothing; any Throwable is rethrown unwrapped.
     */
    @Override
    public void onFailed(Throwable th) {
        try {
            switch (this.tag) {
                case 0:
                    ((ImageFrame) this.delegate).close();
                    return;
                case 1:
                    ((CloseableImage) this.delegate).close();
                    return;
                case 3: {
                    CameraProviderImpl provider = (CameraProviderImpl) this.delegate;
                    // On the main thread the task runs directly, since posting and waiting there
                    // would block the thread that must run it.
                    MainThreadTask task = new MainThreadTask((byte) 16, provider);
                    // Run the task on the main thread and wait for it to finish
                    if (Threads.isMainThread()) {
                        task.run();
                    } else {
                        CountDownLatch latch = new CountDownLatch(1);
                        // post returns false when the main looper cannot take the task, which
                        // fails this check.
                        Check.checkState("Unable to post to main thread",
                                new Handler(Looper.getMainLooper()).post(new LatchRunnable(task, latch, (byte) 13)));
                        try {
                            // Waits at most 30000 ms; a timeout becomes IllegalStateException and
                            // an interrupt becomes InterruptedError.
                            if (!latch.await(30000L, TimeUnit.MILLISECONDS)) {
                                throw new IllegalStateException("Timeout to wait main thread execution");
                            }
                        } catch (InterruptedException e) {
                            throw new InterruptedError(e);
                        }
                    }
                    CameraCore cameraCore = provider.cameraCore;
                    FutureResult shutdownFuture;
                    if (cameraCore != null) {
                        CameraRepository repository = cameraCore.cameraRepository;
                        // Removes from the repository the cameras that the predicate matches for
                        // this provider.
                        CollectionsKt.removeAll(repository.cameras, new CameraPredicate((byte) 2, provider));
                        CameraCore current = provider.cameraCore;
                        Object lock = current.lock;
                        synchronized (lock) {
                            // Pending callbacks tagged retry_token are dropped first, so no retry
                            // can run after the state changes.
                            current.schedulerHandler.removeCallbacksAndMessages("retry_token");
                            int ordinal = current.state.ordinal();
                            // Ordinal 0 goes straight to SHUTDOWN with a completed future, and
                            // ordinal 1 throws.
                            if (ordinal != 0) {
                                if (ordinal == 1) {
                                    throw new IllegalStateException("CameraX could not be shutdown when it is initializing.");
                                }
                                // Ordinals 2 and 3 cancel initialization and create a new shutdown
                                // future; any higher ordinal reuses the existing shutdownFuture.
                                if (ordinal == 2 || ordinal == 3) {
                                    current.state = CameraCoreState.SHUTDOWN;
                                    CameraCore.cancel(current.initFuture);
                                    current.shutdownFuture = FutureAdapter.getFuture(new ShutdownResolver((byte) 2, current));
                                }
                                shutdownFuture = current.shutdownFuture;
                            } else {
                                current.state = CameraCoreState.SHUTDOWN;
                                shutdownFuture = ImmediateFuture.COMPLETED;
                            }
                        }
                    } else {
                        // With no core there is nothing to stop, so the future is already
                        // complete.
                        shutdownFuture = ImmediateFuture.COMPLETED;
                    }
                    // Reset under the provider's lock so other threads see the cleared state and
                    // the new shutdown future together.
                    synchronized (provider.lock) {
                        provider.initFuture = null;
                        provider.shutdownFuture = shutdownFuture;
                        provider.cameras.clear();
                        provider.lifecycles.clear();
                    }
                    provider.setState(null, null);
                    return;
                }
                default:
                    return;
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Binds the completer to the ListFuture delegate; a second call fails the check. Returns a
     * label built from this wrapper's toString.
     */
    @Override
    public Object attachCompleter(Completer completer) {
        ListFuture future = (ListFuture) this.delegate;
        Check.checkState("The result can only set once!", future.completer == null);
        future.completer = completer;
        return "ListFuture[" + this + "]";
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, is thrown unwrapped; the
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
