package transport.runtime;

import java.util.Set;

/**
 * A transport factory that declares the encodings its transport may use.
 */
public interface SupportedEncodingsFactory extends TransportFactory {

  /**
   * The encodings this transport's payloads may use.
   */
  Set<r8.Encoding> getSupportedEncodings();
}
