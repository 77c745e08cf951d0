// Stand-in for the dependency injector's provider: gives an instance on each get.
package wf;

public interface Provider<T> {
  T get();
}
