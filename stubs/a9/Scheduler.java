// Stand-in for the transport library's event scheduler. The upload backend is not rebuilt: each
// event is stored with its context in the event store, and the callback is told it was scheduled.
package a9;

import b9.EncodedEventStore;
import transport.runtime.TransportContext;
import transport.runtime.TransportEvent;

public class Scheduler {
  private final EncodedEventStore store;

  public Scheduler(EncodedEventStore store) {
    this.store = store;
  }

  public void schedule(TransportContext context, TransportEvent event, r8.ScheduleCallback callback) {
    store.persist(context, event);
    callback.onSchedule(null);
  }
}
