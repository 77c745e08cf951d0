package transport.runtime;

/**
 * Declares a transport: its name and extras.
 */
public interface TransportFactory {

  /**
   * Together with getExtras, what a transport's EventMetadata holds.
   */
  String getName();

  byte[] getExtras();
}
