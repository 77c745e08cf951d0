// Stand-in for the services library's API call result (obfuscated package s9).
package s9;

/**
 * The result of an API call.
 */
public interface Result {
}
