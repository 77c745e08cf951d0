// Stand-in for the dependency injector's factory: a provider made from other providers.
package w8;

public interface Factory<T> extends wf.Provider<T> {
}
