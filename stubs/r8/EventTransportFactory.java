// Stand-in for the transport library's transport factory type, which createFactory returns.
package r8;

public interface EventTransportFactory {
}
