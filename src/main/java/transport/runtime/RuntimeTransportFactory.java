package transport.runtime;

import java.util.Set;

/**
 * What {@link TransportRuntime#createFactory} returns: the encodings a transport may use, its
 * metadata and the runtime that sends its events.
 */
public final class RuntimeTransportFactory implements r8.EventTransportFactory {
  /**
   * Kept as given, not copied. The final modifiers fix only the references.
   */
  public final Set<r8.Encoding> supportedEncodings;
  public final EventMetadata metadata;
  public final TransportRuntime runtime;

  public RuntimeTransportFactory(Set<r8.Encoding> supportedEncodings, EventMetadata metadata, TransportRuntime runtime) {
    this.supportedEncodings = supportedEncodings;
    this.metadata = metadata;
    this.runtime = runtime;
  }
}
