// Stand-in for the services library's safe-parcel writer (obfuscated package v9).
package v9;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes an object as a header (marker, byte length) followed by fields, each an id, a byte size
 * and its value, so that SafeParcelReader can skip fields it does not know.
 */
public final class SafeParcelWriter {

  /** Marks the start of an object written by this writer. */
  public static final int OBJECT_MARKER = 0x53504f31;

  private SafeParcelWriter() {
  }

  /** Writes the marker and a length to fill in; returns where the object's fields start. */
  public static int beginObjectHeader(Parcel parcel) {
    parcel.writeInt(OBJECT_MARKER);
    parcel.writeInt(0);
    return parcel.dataPosition();
  }

  /** Fills in the length of what was written since start. */
  public static void finishObjectHeader(Parcel parcel, int start) {
    int end = parcel.dataPosition();
    parcel.setDataPosition(start - 4);
    parcel.writeInt(end - start);
    parcel.setDataPosition(end);
  }

  private static int beginField(Parcel parcel, int id) {
    // The library packs id and size into one int for fixed-size fields; this stub always writes
    // two.
    parcel.writeInt(id);
    parcel.writeInt(0);
    return parcel.dataPosition();
  }

  /** A null value is left out, or with writeNull written as an empty field, which reads as null. */
  private static boolean skipNull(Parcel parcel, int id, Object value, boolean writeNull) {
    if (value == null && writeNull) {
      finishObjectHeader(parcel, beginField(parcel, id));
    }
    return value == null;
  }

  public static void writeInt(Parcel parcel, int id, int value) {
    int start = beginField(parcel, id);
    parcel.writeInt(value);
    finishObjectHeader(parcel, start);
  }

  public static void writeLong(Parcel parcel, int id, long value) {
    int start = beginField(parcel, id);
    parcel.writeLong(value);
    finishObjectHeader(parcel, start);
  }

  public static void writeBoolean(Parcel parcel, int id, boolean value) {
    writeInt(parcel, id, value ? 1 : 0);
  }

  public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
    if (skipNull(parcel, id, value, writeNull)) {
      return;
    }
    int start = beginField(parcel, id);
    parcel.writeString(value);
    finishObjectHeader(parcel, start);
  }

  public static void writeIntArray(Parcel parcel, int id, int[] value, boolean writeNull) {
    if (skipNull(parcel, id, value, writeNull)) {
      return;
    }
    int start = beginField(parcel, id);
    parcel.writeIntArray(value);
    finishObjectHeader(parcel, start);
  }

  public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags,
    boolean writeNull) {
    if (skipNull(parcel, id, value, writeNull)) {
      return;
    }
    int start = beginField(parcel, id);
    value.writeToParcel(parcel, flags);
    finishObjectHeader(parcel, start);
  }
}
