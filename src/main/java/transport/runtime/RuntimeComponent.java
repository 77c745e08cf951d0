package transport.runtime;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

/**
 * Dependency graph root; closing it closes the runtime config.
 */
public abstract class RuntimeComponent implements Closeable {

  public abstract c9.RuntimeConfig getConfig();

  public abstract TransportRuntime getRuntime();

  @Override
  public void close() throws IOException {
    getConfig().close();
  }

  /**
   * Builder for the component; the application context must be set before build is called.
   */
  public interface Builder {

    /**
     * Sets the application context.
     *
     * @param applicationContext application context
     */
    RuntimeComponent.Builder setApplicationContext(Context applicationContext);

    /**
     * Builds the runtime component
     *
     * @return runtime component
     */
    RuntimeComponent build();
  }
}
