/*
 * Holds two fixed URIs; circlesUri is baseUri with the path segments circles and find added.
 */
package gms.client;

import android.net.Uri;

/**
 * Google+ 링크 URI 상수입니다.
 */
public abstract class PlusLinks {
  public static final Uri baseUri = Uri.parse("https://plus.google.com/");

  public static final Uri circlesUri = baseUri.buildUpon().appendPath("circles").appendPath("find").build();
}
