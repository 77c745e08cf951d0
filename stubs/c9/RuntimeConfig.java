// Stand-in for the transport library's runtime config: it is the runtime's initializer, opened
// when the runtime is made and closed with the runtime component.
package c9;

import java.io.Closeable;

public class RuntimeConfig implements b9.RuntimeInitializer, Closeable {
  private volatile boolean open;

  @Override
  public void initialize() {
    open = true;
  }

  @Override
  public void close() {
    open = false;
  }

  public boolean isOpen() {
    return open;
  }
}
