// Stand-in for the services library's connection result (obfuscated package r9).
package r9;

/**
 * The outcome of connecting to a service: code 0 is success.
 */
public final class ConnectionResult {

  public static final ConnectionResult SUCCESS = new ConnectionResult(0);

  public final int code;

  public ConnectionResult(int code) {
    this.code = code;
  }

  public boolean isSuccess() {
    return code == 0;
  }
}
