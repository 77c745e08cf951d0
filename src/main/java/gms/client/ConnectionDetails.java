/*
 * Immutable record of connection details that is written to a Parcel as safe-parcel fields 1 to 9,
 * in declaration order. ConnectionInfoCreator reads it back by the same field ids, so an id
 * changed here must also change in its switch.
 */
package gms.client;

import android.os.Parcel;
import android.os.Parcelable;

import v9.SafeParcelWriter;

public class ConnectionDetails extends v9.AbstractSafeParcelable {

  /**
   * Android finds the Parcelable creator through this public static field named CREATOR.
   */
  public static final Parcelable.Creator<ConnectionDetails> CREATOR = new ConnectionInfoCreator();
  public final int statusCode;
  public final int sessionType;
  public final int resultType;
  public final long startTime;
  public final long endTime;
  public final String packageName;
  public final String accountName;
  public final int priority;
  public final int flags;

  public ConnectionDetails(int statusCode, int sessionType, int resultType, long startTime,
    long endTime, String packageName, String accountName, int priority, int flags) {
    this.statusCode = statusCode;
    this.sessionType = sessionType;
    this.resultType = resultType;
    this.startTime = startTime;
    this.endTime = endTime;
    this.packageName = packageName;
    this.accountName = accountName;
    this.priority = priority;
    this.flags = flags;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int i) {
    // The position returned here goes to finishObjectHeader. Every write between the two calls
    // forms this object's body.
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, this.statusCode);
    SafeParcelWriter.writeInt(parcel, 2, this.sessionType);
    SafeParcelWriter.writeInt(parcel, 3, this.resultType);
    SafeParcelWriter.writeLong(parcel, 4, this.startTime);
    SafeParcelWriter.writeLong(parcel, 5, this.endTime);
    // Field ids 6 and 7 carry the two strings; the creator reads them with createString under the
    // same ids.
    SafeParcelWriter.writeString(parcel, 6, this.packageName, false);
    SafeParcelWriter.writeString(parcel, 7, this.accountName, false);
    SafeParcelWriter.writeInt(parcel, 8, this.priority);
    SafeParcelWriter.writeInt(parcel, 9, this.flags);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }

}
