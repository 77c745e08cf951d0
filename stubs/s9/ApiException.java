// Stand-in for the services library's API exception (obfuscated package s9).
package s9;

import com.google.android.gms.common.api.Status;

/**
 * A failed API call, carrying its status.
 */
public class ApiException extends Exception {

  public final Status status;

  public ApiException(Status status) {
    // The library's message adds ": " and the status message after the code.
    super(status.statusCode + "");
    this.status = status;
  }
}
