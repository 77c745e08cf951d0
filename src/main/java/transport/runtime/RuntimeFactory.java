/*
 * Dependency factory for TransportRuntime. It holds five providers, and each get() takes one value
 * from each provider and builds a new TransportRuntime from them. Because the constructor calls
 * initialize() on the initializer, every get() runs that step again. create and newRuntime are
 * static shortcuts for the same wiring.
 */
package transport.runtime;

import b9.EncodedEventStore;

public final class RuntimeFactory implements w8.Factory<TransportRuntime> {
  public final wf.Provider<e9.Clock> wallClockProvider;
  public final wf.Provider<e9.Clock> monotonicClockProvider;
  public final wf.Provider<a9.Scheduler> schedulerProvider;
  public final wf.Provider<EncodedEventStore> storeProvider;
  public final wf.Provider<b9.RuntimeInitializer> configProvider;

  public RuntimeFactory(
    wf.Provider<e9.Clock> wallClockProvider,
    wf.Provider<e9.Clock> monotonicClockProvider,
    wf.Provider<a9.Scheduler> schedulerProvider,
    wf.Provider<EncodedEventStore> storeProvider,
    wf.Provider<b9.RuntimeInitializer> configProvider) {
    this.wallClockProvider = wallClockProvider;
    this.monotonicClockProvider = monotonicClockProvider;
    this.schedulerProvider = schedulerProvider;
    this.storeProvider = storeProvider;
    this.configProvider = configProvider;
  }

  @Override
  public TransportRuntime get() {
    // The argument order must match the constructor: the wall clock comes first and the monotonic
    // clock second. Swapping them would put uptime into the event time field.
    return newRuntime(
      wallClockProvider.get(),
      monotonicClockProvider.get(),
      schedulerProvider.get(),
      storeProvider.get(),
      configProvider.get());
  }

  public static RuntimeFactory create(
    wf.Provider<e9.Clock> wallClockProvider,
    wf.Provider<e9.Clock> monotonicClockProvider,
    wf.Provider<a9.Scheduler> schedulerProvider,
    wf.Provider<EncodedEventStore> storeProvider,
    wf.Provider<b9.RuntimeInitializer> configProvider) {
    return new RuntimeFactory(
      wallClockProvider,
      monotonicClockProvider,
      schedulerProvider,
      storeProvider,
      configProvider);
  }

  public static TransportRuntime newRuntime(
    e9.Clock wallClock,
    e9.Clock monotonicClock,
    a9.Scheduler scheduler,
    EncodedEventStore store,
    b9.RuntimeInitializer config) {
    // Constructing the runtime runs config.initialize() before the runtime is returned.
    return new TransportRuntime(wallClock, monotonicClock, scheduler, store, config);
  }
}
