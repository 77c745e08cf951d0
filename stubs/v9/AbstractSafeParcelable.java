// Stand-in for the services library's safe-parcelable base class (obfuscated package v9).
package v9;

import android.os.Parcelable;

/**
 * Base of the parcelables that write themselves with SafeParcelWriter.
 */
public abstract class AbstractSafeParcelable implements Parcelable {

  @Override
  public int describeContents() {
    return 0;
  }
}
