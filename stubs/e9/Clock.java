// Stand-in for the transport library's clock: the time in milliseconds.
package e9;

public interface Clock {
  long getTime();
}
