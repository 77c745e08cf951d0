package gms.client;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.concurrent.Executor;

/**
 * 실제 Context 로 서비스에 바인드하고 언바인드합니다.
 */
public final class BindingConnector {

  /**
   * With an executor the callbacks run on it; without one they come on the main thread. The tag
   * is not used.
   */
  public boolean bindService(Context context, String tag, Intent intent,
    ServiceConnection connection, int flags, Executor executor) {
    // Returns the platform's answer; false means the system could not bind the service.
    return executor == null ? context.bindService(intent, connection, flags)
      : context.bindService(intent, flags, executor, connection);
  }

  /**
   * The platform throws IllegalArgumentException for a connection that is not bound.
   */
  public void unbindService(Context context, ServiceConnection connection) {
    context.unbindService(connection);
  }
}
