/*
 * Defines the transport library's Java-side pieces: encoder markers, clocks, the SQLite event
 * store and its schema, task completion and Parcel helpers. SchemaManager builds the database by
 * running an ordered list of SQL statements. EventStore opens the database through that helper and
 * runs cursor readers, such as the transport context reader, closing each cursor afterwards.
 * ParcelWriter writes each field behind an int header holding its id and size, and fills in the
 * size of a variable-length field once its bytes are written. ParcelCreator walks those headers to
 * read a ParcelableConfig back.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The transport library's pieces (encoders, event store, scheduling, service calls and parcels) as its
// Java pieces name them.

interface TransportFactory {
    Object create(TransportName name, Object encoder);

    void schedule(TransportContext context, int attempt, boolean force);
}

record TransportName(String name) {
}

record TransportContext(String backendName, int priority, String extras) {
}

record ByteEncoder(byte kind) {
    static final ByteEncoder INSTANCE = new ByteEncoder((byte) 0);
}

record ProtoEncoder(byte kind, boolean flag) {
    static final ProtoEncoder INSTANCE = new ProtoEncoder((byte) 0, true);
}

record ProtoFallbackEncoder(byte kind) {
}

record JsonEncoder(byte kind) {
    /** Reads the rows of transport_contexts (_id, backend_name, priority, extras) into TransportContexts. */
    static final CursorFunction TRANSPORT_CONTEXT_READER = c -> {
        Cursor cursor = (Cursor) c;
        List<TransportContext> contexts = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Columns are read by position and _id at index 0 is skipped, so the query must select
            // _id, backend_name, priority and extras in that order. An empty cursor gives an empty
            // list, and the cursor is left for the caller to close.
            contexts.add(new TransportContext(cursor.getString(1), cursor.getInt(2), cursor.getString(3)));
        }
        return contexts;
    };
}

interface CursorFunction {
    Object apply(Object cursor);
}

interface DatabaseWork {
    Object call();
}

interface TransportSender {
    void accept(Object client, Object completion);
}

record Metadata(String key, String value) {
}

/** Tag 22 reads the uptime clock, any other tag the wall clock. */
final class Clock {
    final byte tag;

    Clock(byte tag) {
        this.tag = tag;
    }

    long getTime() {
        // The uptime clock counts from boot and does not jump when the wall clock is changed,
        // which makes it suited to measuring intervals.
        return tag == 22 ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
    }
}

interface Priority {
}

final class ConfigValue {
    final long delta;
    final long maxDelay;

    ConfigValue(long delta, long maxDelay) {
        this.delta = delta;
        this.maxDelay = maxDelay;
    }
}

final class StoreConfig {
    /** Events are kept for a week. */
    static final StoreConfig DEFAULT = new StoreConfig(7 * 24 * 60 * 60 * 1000L);
    /**
     * In milliseconds; the default works out to 7 × 86,400,000 = 604,800,000.
     */
    final long maxEventAge;

    StoreConfig(long maxEventAge) {
        this.maxEventAge = maxEventAge;
    }
}

final class SchemaManager extends SQLiteOpenHelper {
    /** The statements that build the schema, in order; an upgrade runs those past the old version. */
    static final List<String> MIGRATIONS = Arrays.asList(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, timestamp_ms INTEGER NOT NULL)");

    SchemaManager(int version, Context context, String name) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Passing 0 as the old version makes onUpgrade run every statement, so a new database gets
        // both tables in list order.
        onUpgrade(db, 0, 0);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old version serves as the index of the first statement, and the loop always runs to
        // the end of the list without using newVersion. From version 1, only the events table
        // statement runs.
        for (int i = oldVersion; i < MIGRATIONS.size(); i++) {
            db.execSQL(MIGRATIONS.get(i));
        }
    }
}

final class EventStore {
    final Clock clock;
    final Clock uptimeClock;
    final StoreConfig config;
    final SchemaManager schemaManager;

    EventStore(Clock clock, Clock uptimeClock, StoreConfig config, SchemaManager schemaManager) {
        this.clock = clock;
        this.uptimeClock = uptimeClock;
        this.config = config;
        this.schemaManager = schemaManager;
    }

    SQLiteDatabase getDatabase() {
        // The first call opens the file and, through SchemaManager, creates or upgrades the
        // database before it returns.
        return schemaManager.getWritableDatabase();
    }

    /** Applies the function to the cursor and closes the cursor. */
    static Object tryWithCursor(Cursor cursor, CursorFunction function) {
        // The cursor is closed in finally even if the function throws, so a reader need not close
        // it and must not use it after it returns.
        try {
            return function.apply(cursor);
        } finally {
            cursor.close();
        }
    }
}

final class UploadCoordinator {
    final Object eventStore;
    final Object transports;

    UploadCoordinator(Object eventStore, Object transports) {
        this.eventStore = eventStore;
        this.transports = transports;
    }
}

interface ServiceClient {
    Object getService();
}

final class ServiceProxy {
    final IBinder remote;
    final String descriptor;

    ServiceProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }
}

interface ServiceRequest extends Parcelable {
}

final class PendingTask {
    Object result;
    boolean done;

    void complete() {
        done = true;
    }
}

final class TaskCompletion {
    final PendingTask task = new PendingTask();

    void setResult(Object result) {
        // The result is stored before the task is marked done; a second call overwrites the result
        // and leaves done set to true.
        task.result = result;
        task.complete();
    }
}

final class MessageInfoHolder {
    final Object completion;

    MessageInfoHolder(Object completion) {
        this.completion = completion;
    }
}

final class ParcelUtils {
    /** 0 stands for null; otherwise 1 and the parcelable's own form. */
    static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        value.writeToParcel(parcel, 0);
    }
}

/**
 * Safe-parcel form: each field is a header int (size << 16 | id), or 0xFFFF0000 | id followed by the size, then
 * the field's bytes. An object or a string takes the long form, its size written once its bytes are.
 */
final class ParcelWriter {
    static int beginObject(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        // The returned position is just past the placeholder size, which finishObject overwrites
        // later. An object begun at position 100 puts its header at 100 and the placeholder at
        // 104, and the call returns 108.
        return parcel.dataPosition();
    }

    static void writeHeader(Parcel parcel, int id, int size) {
        // A size of 0xFFFF or more would set all 16 high bits and be read back as the long-form
        // marker, so such sizes take the long form. In the short form, a 4-byte field with id 4
        // gives 0x00040004.
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(size << 16 | id);
        }
    }

    static void writeString(Parcel parcel, int id, String value) {
        // A null string writes nothing, so the field is absent and the reader keeps its default.
        if (value != null) {
            int start = beginObject(parcel, id);
            parcel.writeString(value);
            finishObject(parcel, start);
        }
    }

    static void finishObject(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // start - 4 is the placeholder that beginObject wrote. With start 108 and end 120, the
        // size 12 is written at 104 and the position goes back to 120.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /** Reads the size after a header and returns where the field ends. */
    static int fieldEnd(Parcel parcel, int header) {
        // A long-form header has all 16 high bits set and its size in the next int; otherwise the
        // size is the high half, so 0x00040004 gives 4. The end is counted from the position just
        // after the size.
        int size = (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
        return parcel.dataPosition() + size;
    }
}

abstract class SafeParcelableBase implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}

/** Reads back a ParcelableConfig in the form its writeToParcel writes; unknown fields are skipped. */
final class ParcelCreator implements Parcelable.Creator<ParcelableConfig> {
    final byte kind;

    ParcelCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public ParcelableConfig createFromParcel(Parcel parcel) {
        ParcelableConfig config = new ParcelableConfig();
        // The whole object is read as one field, and its header marks where all its fields end.
        int end = ParcelWriter.fieldEnd(parcel, parcel.readInt());
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int fieldEnd = ParcelWriter.fieldEnd(parcel, header);
            switch (header & 0xFFFF) {
                case 2 -> config.mode = parcel.readInt();
                case 3 -> config.flags = parcel.readInt();
                case 4 -> config.width = parcel.readInt();
                case 5 -> config.height = parcel.readInt();
                case 6 -> config.left = parcel.readInt();
                case 7 -> config.top = parcel.readInt();
                case 8 -> config.enabled = parcel.readInt() != 0;
                case 9 -> config.label = parcel.readString();
                default -> {
                }
            }
            // Jumping to the field's end, instead of relying on what was read, keeps the reader
            // aligned past unknown ids and past fields whose size differs from what was read.
            parcel.setDataPosition(fieldEnd);
        }
        return config;
    }

    @Override
    public ParcelableConfig[] newArray(int size) {
        return new ParcelableConfig[size];
    }
}

interface ClientType {
}

interface AndroidClientInfo {
}

abstract class AbstractClientInfo {
}
