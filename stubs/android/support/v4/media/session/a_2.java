// Stand-in for a shrinker-made helper (obfuscated android.support.v4.media.session.a_2) that takes a value and does nothing with it.
package android.support.v4.media.session;

/**
 * Takes a value the caller reads but does not use.
 */
public final class a_2 {

  private a_2() {
  }

  public static void a(Object value) {
  }
}
