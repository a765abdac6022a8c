/*
 * Parcelable record of eight public fields, written as one framed object with field ids 2 to 9,
 * with CREATOR as its Parcelable creator.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableConfig extends SafeParcelableBase {
    public static final Parcelable.Creator<ParcelableConfig> CREATOR = new ParcelCreator((byte) 0);
    public int mode;
    public int flags;
    public int width;
    public int height;
    public int left;
    public int top;
    public boolean enabled;
    public String label;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObject returns the start position that finishObject needs at the end to close the
        // frame.
        int start = ParcelWriter.beginObject(parcel, 20293);
        // Each int field gets a header with its id and size 4, the byte size of the int that
        // follows; ids 2 to 8 follow declaration order.
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.mode);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.flags);
        ParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(this.width);
        ParcelWriter.writeHeader(parcel, 5, 4);
        parcel.writeInt(this.height);
        ParcelWriter.writeHeader(parcel, 6, 4);
        parcel.writeInt(this.left);
        ParcelWriter.writeHeader(parcel, 7, 4);
        parcel.writeInt(this.top);
        ParcelWriter.writeHeader(parcel, 8, 4);
        // The boolean is stored as an int, 1 for true and 0 for false.
        parcel.writeInt(this.enabled ? 1 : 0);
        // The string takes id 9, and writeString writes its own header.
        ParcelWriter.writeString(parcel, 9, this.label);
        ParcelWriter.finishObject(parcel, start);
    }
}
