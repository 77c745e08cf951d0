/*
 * A parcelable object with no fields, written and read in the SafeParcelable layout. Writing emits
 * only an object header with nothing inside it. Reading takes the object's end from the header and
 * skips every field up to that end, so a parcel holding fields this class does not know is still
 * read through.
 */
package gms.client;

import android.os.Parcel;
import android.os.Parcelable;

import v9.AbstractSafeParcelable;
import v9.SafeParcelReader;
import v9.SafeParcelWriter;

/**
 * ParcelableResult 의 필드 1 로 쓰이는 Parcelable 헤더입니다. 아직 담는 필드가 없습니다.
 */
public final class ConnectionHeader extends AbstractSafeParcelable {

  public static final Parcelable.Creator<ConnectionHeader> CREATOR = new Parcelable.Creator<ConnectionHeader>() {
    @Override
    public ConnectionHeader createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      while (parcel.dataPosition() < end) {
        // Each field is skipped rather than rejected, which keeps the parcel position moving
        // towards the end.
        SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel));
      }
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new ConnectionHeader();
    }

    @Override
    public ConnectionHeader[] newArray(int i) {
      return new ConnectionHeader[i];
    }
  };

  @Override
  public final void writeToParcel(Parcel parcel, int i) {
    // Beginning and finishing the header with nothing between writes an object of zero fields.
    SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
  }
}
