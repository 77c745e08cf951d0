// Stand-in for the services library's API call status (com.google.android.gms.common.api.Status).
package com.google.android.gms.common.api;

import android.app.PendingIntent;

/**
 * A status code, with a PendingIntent when the user can resolve the failure.
 */
public final class Status {

  public final int statusCode;
  public final PendingIntent resolution;

  public Status(int statusCode, PendingIntent resolution) {
    this.statusCode = statusCode;
    this.resolution = resolution;
  }

  /** Whether the status has a resolution. */
  public boolean L() {
    return resolution != null;
  }

  /** Whether the status is a success (code 0 or below). */
  public boolean M() {
    return statusCode <= 0;
  }
}
