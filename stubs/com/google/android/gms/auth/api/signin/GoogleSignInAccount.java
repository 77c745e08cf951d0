// Stand-in for the sign-in service's account (GoogleSignInAccount); sign-in isn't rebuilt, so it holds nothing.
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

import v9.AbstractSafeParcelable;
import v9.SafeParcelReader;
import v9.SafeParcelWriter;

/**
 * A signed-in account, parcelled as an empty safe-parcel object.
 */
public final class GoogleSignInAccount extends AbstractSafeParcelable {

  public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new Parcelable.Creator<GoogleSignInAccount>() {
    @Override
    public GoogleSignInAccount createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      while (parcel.dataPosition() < end) {
        SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel));
      }
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new GoogleSignInAccount();
    }

    @Override
    public GoogleSignInAccount[] newArray(int i) {
      return new GoogleSignInAccount[i];
    }
  };

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // Writes an empty object; the library's account also parcels its fields.
    SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
  }
}
