// Stand-in for the transport library's payload encoding: a named encoding, equal by name.
package r8;

public final class Encoding {
  private final String name;

  private Encoding(String name) {
    this.name = name;
  }

  public static Encoding of(String name) {
    return new Encoding(name);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Encoding && ((Encoding) other).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
