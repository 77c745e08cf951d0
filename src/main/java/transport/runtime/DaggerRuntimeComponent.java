/*
 * Builds one transport runtime when the component is constructed and returns that same runtime and
 * config for the component's lifetime. The store is made before the scheduler, which wraps it, and
 * the same store goes to the runtime factory, so the scheduler and the runtime share it. Each
 * build call on the builder makes a fresh component with its own store and runtime.
 */
package transport.runtime;

import android.content.Context;
import android.os.SystemClock;

import b9.EncodedEventStore;

/**
 * The runtime component, written by hand: one config, one event store, one scheduler over that
 * store and one runtime made from them through {@link RuntimeFactory}.
 */
public final class DaggerRuntimeComponent extends RuntimeComponent {
  private final c9.RuntimeConfig config = new c9.RuntimeConfig();
  private final TransportRuntime runtime;

  private DaggerRuntimeComponent() {
    EncodedEventStore store = new EncodedEventStore();
    a9.Scheduler scheduler = new a9.Scheduler(store);
    // Wall time can jump when the device clock is set; elapsedRealtime only grows from boot, deep
    // sleep included.
    e9.Clock wallClock = System::currentTimeMillis;
    e9.Clock monotonicClock = SystemClock::elapsedRealtime;
    runtime = RuntimeFactory.create(
      () -> wallClock,
      () -> monotonicClock,
      () -> scheduler,
      () -> store,
      () -> config).get();
  }

  public static RuntimeComponent.Builder builder() {
    return new Builder();
  }

  @Override
  public c9.RuntimeConfig getConfig() {
    return config;
  }

  @Override
  public TransportRuntime getRuntime() {
    return runtime;
  }

  private static final class Builder implements RuntimeComponent.Builder {
    private Context applicationContext;

    @Override
    public RuntimeComponent.Builder setApplicationContext(Context applicationContext) {
      this.applicationContext = applicationContext;
      return this;
    }

    @Override
    public RuntimeComponent build() {
      return new DaggerRuntimeComponent();
    }
  }
}
