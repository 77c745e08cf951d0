/*
 * Rebuilds a ConnectionDetails from a Parcel. It reads the object header to find where the object
 * ends, loops over the fields and dispatches on each field id, skips any id it does not know, then
 * checks that reading stopped exactly at the end.
 */
package gms.client;

import android.os.Parcel;
import android.os.Parcelable;

import v9.SafeParcelReader;

public final class ConnectionInfoCreator implements Parcelable.Creator<ConnectionDetails> {

  @Override
  public final ConnectionDetails createFromParcel(Parcel parcel) {
    long startTime = 0;
    int end = SafeParcelReader.validateObjectHeader(parcel);
    long endTime = 0;
    String accountName = null;
    String packageName = null;
    int priority = 0;
    // A missing field 9 leaves flags at -1. Missing int and long fields stay 0, and missing
    // strings stay null.
    int flags = -1;
    int resultType = 0;
    int sessionType = 0;
    int statusCode = 0;
    // Fields can arrive in any order. If an id appears twice, the later value overwrites the
    // earlier one.
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          statusCode = SafeParcelReader.readInt(parcel, header);
          break;
        case 2:
          sessionType = SafeParcelReader.readInt(parcel, header);
          break;
        case 3:
          resultType = SafeParcelReader.readInt(parcel, header);
          break;
        case 4:
          startTime = SafeParcelReader.readLong(parcel, header);
          break;
        case 5:
          endTime = SafeParcelReader.readLong(parcel, header);
          break;
        case 6:
          packageName = SafeParcelReader.createString(parcel, header);
          break;
        case 7:
          accountName = SafeParcelReader.createString(parcel, header);
          break;
        case 8:
          priority = SafeParcelReader.readInt(parcel, header);
          break;
        case 9:
          flags = SafeParcelReader.readInt(parcel, header);
          break;
        default:
          // Unknown ids are skipped by their own length, so a parcel that carries extra fields
          // still reads.
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }
    // Checks that the loop stopped at the end position taken from the header.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ConnectionDetails(statusCode, sessionType, resultType, startTime, endTime, packageName, accountName, priority, flags);
  }

  @Override
  public final ConnectionDetails[] newArray(int i) {
    return new ConnectionDetails[i];
  }
}
