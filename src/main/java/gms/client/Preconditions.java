package gms.client;

/**
 * 인수 검사 도우미입니다.
 */
public final class Preconditions {

  /**
   * Only static helpers; the class is never instantiated.
   */
  private Preconditions() {
  }

  /**
   * Throws NullPointerException for a null reference, else returns it.
   */
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException("null reference");
    }
    return reference;
  }
}
