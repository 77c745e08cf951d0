/*
 * Rebuilds a SignInRequest from a parcel in the SafeParcelable layout. It takes the object's end
 * from the header and reads field headers until the position reaches that end, choosing by field
 * id. Absent fields stay 0 or null, and unknown ids are skipped.
 */
package gms.client;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import v9.SafeParcelReader;

/**
 * SignInRequest.writeToParcel 이 쓴 필드 1 에서 4 를 읽습니다.
 */
public final class SignInRequestCreator implements Parcelable.Creator<SignInRequest> {

  @Override
  public final SignInRequest createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    Account account = null;
    int sessionId = 0;
    GoogleSignInAccount signInAccount = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      // Fields may come in any order, and a repeated id overwrites the earlier value.
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          versionCode = SafeParcelReader.readInt(parcel, header);
          break;
        case 2:
          account = SafeParcelReader.createParcelable(parcel, header, Account.CREATOR);
          break;
        case 3:
          sessionId = SafeParcelReader.readInt(parcel, header);
          break;
        case 4:
          signInAccount = SafeParcelReader.createParcelable(parcel, header, GoogleSignInAccount.CREATOR);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // The constructor takes the values in field-id order: version code, account, session id,
    // signed-in account.
    return new SignInRequest(versionCode, account, sessionId, signInAccount);
  }

  @Override
  public final SignInRequest[] newArray(int i) {
    return new SignInRequest[i];
  }
}
