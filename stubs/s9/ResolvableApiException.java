// Stand-in for the services library's resolvable API exception (obfuscated package s9).
package s9;

import com.google.android.gms.common.api.Status;

/**
 * A failed API call whose status has a resolution.
 */
public class ResolvableApiException extends ApiException {

  public ResolvableApiException(Status status) {
    super(status);
  }
}
