// Stand-in for the sign-in service's authentication options (obfuscated package ta).
package ta;

/**
 * Options for signing in; only the default set is used.
 */
public final class AuthenticationOptions {

  public static final AuthenticationOptions DEFAULT = new AuthenticationOptions();
}
