package transport.runtime;

import java.util.Objects;

/**
 * The backend an event goes to and the priority it goes with; equal contexts share their events.
 */
public final class TransportContext {
  public final String backendName;
  public final int priority;

  public TransportContext(String backendName, int priority) {
    this.backendName = backendName;
    this.priority = priority;
  }

  /**
   * Returns a new context and leaves this one unchanged.
   */
  public TransportContext withPriority(int priority) {
    return new TransportContext(backendName, priority);
  }

  @Override
  public boolean equals(Object other) {
    // backendName may be null. Objects.equals treats two nulls as equal.
    return other instanceof TransportContext
      && Objects.equals(((TransportContext) other).backendName, backendName)
      && ((TransportContext) other).priority == priority;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal contexts hash alike as map keys.
    return Objects.hash(backendName, priority);
  }
}
