// Stand-in for the services library's API descriptor and its client (obfuscated a_2 and a_2.f_2).
package com.google.android.gms.common.api;

/**
 * An API that clients are set up for; it keys ClientSettings' optional-API map.
 */
public class a_2 {

  /** A client of an API. */
  public interface f_2 {
    /** Whether the client needs the services package to be available. */
    boolean m();

    /** The minimum services version the client needs. */
    int n();
  }
}
