package transport.runtime;

/**
 * Sends event requests on to their transport.
 */
public interface Transport {

  /**
   * Returns nothing, so any result can reach the caller only through the callback.
   */
  void send(EventRequest eventRequest, r8.ScheduleCallback callback);
}
