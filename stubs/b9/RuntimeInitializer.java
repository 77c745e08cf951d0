// Stand-in for the transport library's runtime initializer, which the runtime runs once when it
// is made.
package b9;

public interface RuntimeInitializer {
  void initialize();
}
