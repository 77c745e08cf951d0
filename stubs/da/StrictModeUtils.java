// Stand-in for the services library's StrictMode helper (obfuscated package da).
package da;

import android.os.StrictMode;

/**
 * Helpers around StrictMode's VM policy.
 */
public final class StrictModeUtils {

  private StrictModeUtils() {
  }

  /** Sets the lax VM policy and returns the previous one, for the caller to restore. */
  public static StrictMode.VmPolicy relaxVmPolicy() {
    StrictMode.VmPolicy previous = StrictMode.getVmPolicy();
    StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    return previous;
  }
}
