/*
 * Parcelable holding a header, two boolean flags, two int arrays and a priority, written through
 * the getters as safe-parcel fields 1 to 6.
 */
package gms.client;

import android.os.Parcel;
import android.os.Parcelable;

import v9.AbstractSafeParcelable;
import v9.SafeParcelWriter;

public class ParcelableResult extends AbstractSafeParcelable {

  /**
   * Android finds the Parcelable creator through this public static field named CREATOR.
   */
  public static final Parcelable.Creator<ParcelableResult> CREATOR = new ParcelableResultCreator();
  public final ConnectionHeader header;
  public final boolean enabled;
  public final boolean visible;
  /**
   * The arrays are stored exactly as passed, and the getters return the same instances, so changes
   * to them are shared with the caller.
   */
  public final int[] allowedIds;
  public final int priority;
  public final int[] blockedIds;

  public ParcelableResult(ConnectionHeader header, boolean enabled, boolean visible, int[] allowedIds,
    int priority, int[] blockedIds) {
    this.header = header;
    this.enabled = enabled;
    this.visible = visible;
    this.allowedIds = allowedIds;
    this.priority = priority;
    this.blockedIds = blockedIds;
  }

  public int getPriority() {
    return priority;
  }

  public int[] getAllowedIds() {
    return allowedIds;
  }

  public int[] getBlockedIds() {
    return blockedIds;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isVisible() {
    return visible;
  }

  public final ConnectionHeader getHeader() {
    return header;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int i) {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    // The header is written as a nested parcelable, and the write flags i are passed through to
    // it.
    SafeParcelWriter.writeParcelable(parcel, 1, header, i, false);
    SafeParcelWriter.writeBoolean(parcel, 2, isEnabled());
    SafeParcelWriter.writeBoolean(parcel, 3, isVisible());
    // The int arrays go in fields 4 and 6, with the priority between them in field 5.
    SafeParcelWriter.writeIntArray(parcel, 4, getAllowedIds(), false);
    SafeParcelWriter.writeInt(parcel, 5, getPriority());
    SafeParcelWriter.writeIntArray(parcel, 6, getBlockedIds(), false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
