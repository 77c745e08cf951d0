// Stand-in for the transport library's event store: keeps in memory what it is given, per
// transport context, so it can be read back.
package b9;

import transport.runtime.TransportContext;
import transport.runtime.TransportEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EncodedEventStore {
  private final Map<TransportContext, List<TransportEvent>> events = new HashMap<>();

  public synchronized void persist(TransportContext context, TransportEvent event) {
    events.computeIfAbsent(context, key -> new ArrayList<>()).add(event);
  }

  public synchronized List<TransportEvent> loadBatch(TransportContext context) {
    return new ArrayList<>(events.getOrDefault(context, new ArrayList<>()));
  }
}
