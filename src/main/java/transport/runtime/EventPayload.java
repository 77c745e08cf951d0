package transport.runtime;

/**
 * An event's payload bytes and their encoding.
 */
public final class EventPayload {
  /**
   * Kept as given, not copied.
   */
  public final byte[] bytes;
  public final r8.Encoding encoding;

  public EventPayload(byte[] bytes, r8.Encoding encoding) {
    this.bytes = bytes;
    this.encoding = encoding;
  }
}
