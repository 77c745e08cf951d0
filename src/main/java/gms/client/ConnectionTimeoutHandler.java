/*
 * Handler callback that runs on the supervisor's handler. Message 0 drops a record that no client
 * uses any more. Message 1 fires when a bind has not called back within the bind timeout. Both
 * cases lock the supervisor's record map, the same lock that ServiceConnectionRecord's connect and
 * disconnect callbacks take.
 */
package gms.client;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 메시지 0 은 사용되지 않는 연결을 정리하고, 메시지 1 은 바인드 콜백 시간 초과를 처리하는 핸들러입니다.
 */
public final class ConnectionTimeoutHandler implements Handler.Callback {

  public final ServiceSupervisor supervisor;

  public ConnectionTimeoutHandler(ServiceSupervisor supervisor, SupervisorOptions unused) {
    this.supervisor = supervisor;
  }

  @Override
  public final boolean handleMessage(Message message) {
    switch (message.what) {
      case 0:
        // A record is removed only if it still exists and has no client connections when the
        // message runs. If it is still bound, it is unbound first.
        synchronized (ServiceSupervisor.getRecords(this.supervisor)) {
          ConnectionKey connectionKey = (ConnectionKey) message.obj;
          ServiceConnectionRecord serviceConnectionRecord = ServiceSupervisor.getRecords(this.supervisor).get(connectionKey);
          if (serviceConnectionRecord != null && serviceConnectionRecord.isEmpty()) {
            if (serviceConnectionRecord.isBound()) {
              serviceConnectionRecord.unbind("GmsClientSupervisor");
            }
            ServiceSupervisor.getRecords(this.supervisor).remove(connectionKey);
          }
        }
        return true;
      case 1:
        synchronized (ServiceSupervisor.getRecords(this.supervisor)) {
          ConnectionKey connectionKey2 = (ConnectionKey) message.obj;
          ServiceConnectionRecord serviceConnectionRecord2 = ServiceSupervisor.getRecords(this.supervisor).get(connectionKey2);
          // State 3 means the bind is still pending. ServiceConnectionRecord.bind posts message 1
          // with the key, and a connect or disconnect callback removes that message.
          if (serviceConnectionRecord2 != null && serviceConnectionRecord2.getState() == 3) {
            Log.e("GmsClientSupervisor", "Timeout waiting for ServiceConnection callback " + connectionKey2, new Exception());
            // Component name fallback order: the record's own name, then the key's, then a new
            // name built from the key's package and "unknown".
            ComponentName componentName = serviceConnectionRecord2.getComponentName();
            if (componentName == null) {
              componentName = connectionKey2.getComponentName();
            }
            if (componentName == null) {
              String packageName = connectionKey2.getPackageName();
              Preconditions.checkNotNull(packageName);
              componentName = new ComponentName(packageName, "unknown");
            }
            // The timeout is treated as a disconnect, so every client is told and the record moves
            // to state 2.
            serviceConnectionRecord2.onServiceDisconnected(componentName);
          }
        }
        return true;
      default:
        // Returning false for any other message lets the Handler's own handleMessage deal with it.
        return false;
    }
  }

}
