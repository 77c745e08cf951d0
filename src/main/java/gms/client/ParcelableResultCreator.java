/*
 * Rebuilds a ParcelableResult from a parcel in the SafeParcelable layout. It takes the object's
 * end from the header, then reads field headers until the position reaches that end, choosing by
 * field id. Fields that are absent keep the values set up front: null, false or 0. Unknown ids are
 * skipped, so a parcel with extra fields still reads.
 */
package gms.client;

import android.os.Parcel;
import android.os.Parcelable;

import v9.SafeParcelReader;

/**
 * ParcelableResult.writeToParcel 이 쓴 필드 1 에서 6 을 읽습니다.
 */
public final class ParcelableResultCreator implements Parcelable.Creator<ParcelableResult> {

  @Override
  public final ParcelableResult createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    ConnectionHeader header = null;
    boolean enabled = false;
    boolean visible = false;
    int[] allowedIds = null;
    int priority = 0;
    int[] blockedIds = null;
    // Fields may come in any order, and when an id repeats, the last value read wins.
    while (parcel.dataPosition() < end) {
      int field = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(field)) {
        case 1:
          header = SafeParcelReader.createParcelable(parcel, field, ConnectionHeader.CREATOR);
          break;
        case 2:
          enabled = SafeParcelReader.readBoolean(parcel, field);
          break;
        case 3:
          visible = SafeParcelReader.readBoolean(parcel, field);
          break;
        case 4:
          allowedIds = SafeParcelReader.createIntArray(parcel, field);
          break;
        case 5:
          priority = SafeParcelReader.readInt(parcel, field);
          break;
        case 6:
          blockedIds = SafeParcelReader.createIntArray(parcel, field);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, field);
          break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // Arguments follow field ids 1 to 6, so each field id maps to one constructor position.
    return new ParcelableResult(header, enabled, visible, allowedIds, priority, blockedIds);
  }

  @Override
  public final ParcelableResult[] newArray(int i) {
    return new ParcelableResult[i];
  }
}
