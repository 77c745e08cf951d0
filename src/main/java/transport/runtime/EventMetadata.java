/*
 * Holds a transport's name and extras and is made only through the builder, since the constructor
 * is private. Fields left unset stay null, and the extras array is kept as given, not copied.
 */
package transport.runtime;

/**
 * A transport's name and extras, as its factory declares them.
 */
public final class EventMetadata {
  public final String name;
  public final byte[] extras;

  private EventMetadata(String name, byte[] extras) {
    this.name = name;
    this.extras = extras;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for the metadata.
   */
  public static final class Builder {
    private String name;
    private byte[] extras;

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setExtras(byte[] extras) {
      this.extras = extras;
      return this;
    }

    public EventMetadata build() {
      return new EventMetadata(name, extras);
    }
  }
}
