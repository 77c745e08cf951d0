/*
 * Parcelable request carrying a version code, an account, a session id and a signed-in account,
 * written as safe-parcel fields 1 to 4.
 */
package gms.client;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import v9.SafeParcelWriter;

/**
 * 계정, 세션 ID 와 로그인 계정을 담는 Parcelable 요청입니다.
 */
public final class SignInRequest extends v9.AbstractSafeParcelable {

  /**
   * Android finds the Parcelable creator through this public static field named CREATOR.
   */
  public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();
  public final int versionCode;
  public final Account account;
  public final int sessionId;
  public final GoogleSignInAccount signInAccount;

  @Override
  public final void writeToParcel(Parcel parcel, int i) {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
    // Both accounts are written as nested parcelables, and the write flags i are passed through to
    // them.
    SafeParcelWriter.writeParcelable(parcel, 2, this.account, i, false);
    SafeParcelWriter.writeInt(parcel, 3, this.sessionId);
    SafeParcelWriter.writeParcelable(parcel, 4, this.signInAccount, i, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }

  public SignInRequest(int version, Account account, int sessionId, GoogleSignInAccount account2) {
    this.versionCode = version;
    this.account = account;
    this.sessionId = sessionId;
    this.signInAccount = account2;
  }

  public SignInRequest(Account account, int i, GoogleSignInAccount googleSignInAccount) {
    // The short constructor always uses version code 2.
    this(2, account, i, googleSignInAccount);
  }
}
