// Stand-in for the services library's safe-parcel reader (obfuscated package v9).
package v9;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads what SafeParcelWriter writes. A field's header is its id; its byte size follows and is
 * read by the read, create or skip call that takes the field.
 */
public final class SafeParcelReader {

  private SafeParcelReader() {
  }

  /** Checks the object marker and returns the position where the object's fields end. */
  public static int validateObjectHeader(Parcel parcel) {
    if (parcel.readInt() != SafeParcelWriter.OBJECT_MARKER) {
      throw new BadParcelableException("No object header at " + (parcel.dataPosition() - 4));
    }
    int size = readSize(parcel);
    return parcel.dataPosition() + size;
  }

  public static int readHeader(Parcel parcel) {
    return parcel.readInt();
  }

  public static int getFieldId(int header) {
    // The library keeps the id in the header's low 16 bits; here the whole int is the id.
    return header;
  }

  private static int readSize(Parcel parcel) {
    int size = parcel.readInt();
    if (size < 0 || parcel.dataPosition() + size > parcel.dataSize()) {
      throw new BadParcelableException("Size " + size + " runs past the parcel's end");
    }
    return size;
  }

  public static int readInt(Parcel parcel, int header) {
    // The library throws unless a field's size is 4; this stub never checks it.
    readSize(parcel);
    return parcel.readInt();
  }

  public static long readLong(Parcel parcel, int header) {
    readSize(parcel);
    return parcel.readLong();
  }

  public static boolean readBoolean(Parcel parcel, int header) {
    return readInt(parcel, header) != 0;
  }

  public static String createString(Parcel parcel, int header) {
    return readSize(parcel) == 0 ? null : parcel.readString();
  }

  public static int[] createIntArray(Parcel parcel, int header) {
    return readSize(parcel) == 0 ? null : parcel.createIntArray();
  }

  public static <T> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
    int size = readSize(parcel);
    if (size == 0) {
      return null;
    }
    int end = parcel.dataPosition() + size;
    T value = creator.createFromParcel(parcel);
    parcel.setDataPosition(end);
    return value;
  }

  public static void skipUnknownField(Parcel parcel, int header) {
    int size = readSize(parcel);
    parcel.setDataPosition(parcel.dataPosition() + size);
  }

  /** Fails unless reading stopped exactly at the object's end. */
  public static void ensureAtEnd(Parcel parcel, int end) {
    if (parcel.dataPosition() != end) {
      throw new BadParcelableException("Read stopped at " + parcel.dataPosition() + ", object ends at " + end);
    }
  }
}
