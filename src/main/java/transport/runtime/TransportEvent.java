/*
 * An immutable event built from its builder. The private constructor copies each builder field, so
 * setters called after build leave events already built unchanged, and one builder can make
 * several events. Times never set read as 0 and references never set read as null; no field is
 * checked.
 */
package transport.runtime;

/**
 * An event as the runtime hands it to the scheduler.
 */
public final class TransportEvent {
  public final long eventMillis;
  public final long uptimeMillis;
  public final String transportName;
  public final EventPayload payload;
  public final Integer code;
  public final Integer productId;

  private TransportEvent(Builder builder) {
    this.eventMillis = builder.eventMillis;
    this.uptimeMillis = builder.uptimeMillis;
    this.transportName = builder.transportName;
    this.payload = builder.payload;
    this.code = builder.code;
    this.productId = builder.productId;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for the event; the product id stays null unless it is set.
   */
  public static final class Builder {
    private long eventMillis;
    private long uptimeMillis;
    private String transportName;
    private EventPayload payload;
    private Integer code;
    private Integer productId;

    public Builder setEventMillis(long eventMillis) {
      this.eventMillis = eventMillis;
      return this;
    }

    public Builder setUptimeMillis(long uptimeMillis) {
      this.uptimeMillis = uptimeMillis;
      return this;
    }

    public Builder setTransportName(String transportName) {
      this.transportName = transportName;
      return this;
    }

    public Builder setPayload(EventPayload payload) {
      this.payload = payload;
      return this;
    }

    public Builder setCode(Integer code) {
      this.code = code;
      return this;
    }

    public Builder setProductId(Integer productId) {
      this.productId = productId;
      return this;
    }

    /**
     * Each call makes a new event from the builder's values at that moment; for example, build,
     * then setCode(2), then build gives two events whose codes differ and whose other fields
     * match.
     */
    public TransportEvent build() {
      return new TransportEvent(this);
    }
  }
}
