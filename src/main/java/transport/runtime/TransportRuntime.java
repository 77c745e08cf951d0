/*
 * Turns event requests into TransportEvents and passes them to the scheduler. A single
 * RuntimeComponent is built lazily by initialize, kept in a volatile static field and read by
 * getInstance. send sets the event's priority on the transport context and builds the event with
 * wall-clock and uptime timestamps. createFactory ties a transport factory's name, extras and
 * encodings to this runtime.
 */
package transport.runtime;

import android.content.Context;

import b9.EncodedEventStore;

import java.util.Collections;
import java.util.Set;

/**
 * Runtime that turns event requests into events and hands them to the scheduler.
 *
 * <p>It is set up once with {@link #initialize(Context)} and obtained through {@link #getInstance()}.
 */
public class TransportRuntime implements Transport {

  /**
   * volatile so that the double-checked lock in initialize makes a fully built component visible
   * to other threads.
   */
  public static volatile RuntimeComponent component = null;

  public final e9.Clock wallClock;
  public final e9.Clock monotonicClock;
  public final a9.Scheduler scheduler;
  public final EncodedEventStore store;

  public TransportRuntime(e9.Clock wallClock,
    e9.Clock monotonicClock,
    a9.Scheduler scheduler,
    EncodedEventStore store,
    b9.RuntimeInitializer initializer) {
    this.wallClock = wallClock;
    this.monotonicClock = monotonicClock;
    this.scheduler = scheduler;
    this.store = store;
    // The initializer runs while the runtime is being constructed, before any event can be sent.
    initializer.initialize();
  }

  /**
   * Returns the runtime of the initialized component.
   *
   * @throws IllegalStateException if {@link #initialize(Context)} has not been called
   */
  public static TransportRuntime getInstance() {
    // Read once into a local, so the null check and the call use the same value.
    RuntimeComponent component = TransportRuntime.component;
    if (component == null) {
      throw new IllegalStateException("Not initialized!");
    }
    return component.getRuntime();
  }

  /**
   * Initializes the runtime.
   *
   * <p>It must be called before {@link #getInstance()}
   */
  public static void initialize(Context applicationContext) {
    // Double-checked locking: only the first call builds the component. Later calls, even with
    // another context, change nothing.
    if (component == null) {
      synchronized (TransportRuntime.class) {
        if (component == null) {
          component = DaggerRuntimeComponent.builder().setApplicationContext(applicationContext).build();
        }
      }
    }
  }

  @Override
  public void send(final EventRequest eventRequest, final r8.ScheduleCallback callback) {
    // The context handed to the scheduler carries the priority from the event's info, not the
    // request context's own priority.
    final TransportContext transportContext =
      eventRequest.getTransportContext().withPriority(eventRequest.getEventInfo().getPriority());

    scheduler.schedule(
      transportContext,
      buildEvent(eventRequest),
      callback);
  }

  public final TransportEvent buildEvent(EventRequest eventRequest) {
    TransportEvent.Builder builder =
      TransportEvent.builder()
        .setEventMillis(wallClock.getTime())
        .setUptimeMillis(monotonicClock.getTime())
        .setTransportName(eventRequest.getTransportName())
        .setPayload(new EventPayload(eventRequest.getPayloadData(), eventRequest.getPayloadType()))
        .setCode(eventRequest.getEventInfo().getCode());
    // The product id is set only when both the product data and its id are non-null.
    if ((eventRequest.getEventInfo().getProductData() != null)
      && (eventRequest.getEventInfo().getProductData().getProductId() != null)) {
      builder.setProductId(eventRequest.getEventInfo().getProductData().getProductId());
    }

    eventRequest.getEventInfo().getLogSource();
    return builder.build();
  }

  public EncodedEventStore getEventStore() {
    return store;
  }

  public r8.EventTransportFactory createFactory(TransportFactory factory) {
    return new RuntimeTransportFactory(
      getSupportedEncodings(factory),
      EventMetadata.builder().setName(factory.getName()).setExtras(factory.getExtras()).build(),
      this);
  }

  public static Set getSupportedEncodings(TransportFactory factory) {
    if (factory instanceof SupportedEncodingsFactory) {
      // A factory that declares its encodings gets a read-only view of them; any other factory
      // supports only "proto".
      return Collections.unmodifiableSet(((SupportedEncodingsFactory) factory).getSupportedEncodings());
    } else {
      return Collections.singleton(r8.Encoding.of("proto"));
    }
  }

}
