// Stand-in for the transport library's schedule callback: told the outcome of scheduling an
// event, with null when it was scheduled.
package r8;

public interface ScheduleCallback {
  void onSchedule(Exception error);
}
