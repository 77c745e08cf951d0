// Stand-in for the services library's pending API call result (obfuscated package s9).
package s9;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

/**
 * A result that comes later; its listener a_2 hears the call's status.
 */
public interface PendingResult {

  /** Waits up to the given time for the result and returns it. */
  Result c(long time, TimeUnit unit);

  /** Hears the status once the call completes. */
  interface a_2 {
    void a(Status status);
  }
}
