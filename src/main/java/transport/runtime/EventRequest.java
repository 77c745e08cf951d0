/*
 * Holds one event request's fields, fixed at construction and read through getters: target
 * context, event info, transport name and encoded payload. Nothing is checked, so null arguments
 * pass through. The payload array is returned as stored, so a caller's later writes to it show in
 * the request.
 */
package transport.runtime;

/**
 * A request to send one event: where it goes, what it says and how its payload is encoded.
 */
public final class EventRequest {
  private final TransportContext transportContext;
  private final EventInfo eventInfo;
  private final String transportName;
  private final byte[] payloadData;
  private final r8.Encoding payloadType;

  public EventRequest(TransportContext transportContext,
    EventInfo eventInfo,
    String transportName,
    byte[] payloadData,
    r8.Encoding payloadType) {
    this.transportContext = transportContext;
    this.eventInfo = eventInfo;
    this.transportName = transportName;
    this.payloadData = payloadData;
    this.payloadType = payloadType;
  }

  public TransportContext getTransportContext() {
    return transportContext;
  }

  public EventInfo getEventInfo() {
    return eventInfo;
  }

  public String getTransportName() {
    return transportName;
  }

  public byte[] getPayloadData() {
    return payloadData;
  }

  public r8.Encoding getPayloadType() {
    return payloadType;
  }
}
