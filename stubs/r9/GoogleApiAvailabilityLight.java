// Stand-in for the services library's availability check (obfuscated package r9).
package r9;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks the installed services package against a client's minimum version.
 */
public class GoogleApiAvailabilityLight {

  public static final String SERVICES_PACKAGE = "com.google.android.gms";

  /**
   * 0 when the services package is installed at the minimum version or above, 1 when it is
   * missing, 2 when it is older.
   */
  public int getAvailabilityCode(Context context, int minApkVersion) {
    long version;
    try {
      version = context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0).getLongVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      return 1;
    }
    // A disabled package still gives 0 here; the library gives 3.
    return version < minApkVersion ? 2 : 0;
  }
}
