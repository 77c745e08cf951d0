/*
 * Binder interface with three callbacks, each taking an int together with a bundle, binder or
 * response.
 */
package gms.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface ServiceCallbacks extends IInterface {
  void onStatusResult(int i, Bundle bundle);

  void onServiceReady(int i, IBinder iBinder, ServiceResponse serviceResponse);

  void onPostInitialized(int i, IBinder iBinder, Bundle bundle);
}
