package gms.client;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.Executor;

import r9.ConnectionResult;

/**
 * ConnectionKey 마다 하나의 ServiceConnectionRecord 를 두고 바인드를 여러 클라이언트가 나눠 쓰게 하는
 * ServiceConnector 입니다.
 */
public final class ServiceSupervisor extends ServiceConnector {

  /**
   * bindInternal and unbindInternal read and change it only while holding its monitor.
   */
  public final HashMap<ConnectionKey, ServiceConnectionRecord> records = new HashMap<>();
  public final Context context;
  public final Handler handler;
  public final BindingConnector connector = new BindingConnector();
  public final Executor defaultExecutor;

  /**
   * How long an empty record stays bound before message 0 drops it.
   */
  public final long unbindDelay = 5000;

  /**
   * How long a bind waits for its callback before message 1 reports a disconnect.
   */
  public final long bindTimeout = 300000;

  public ServiceSupervisor(Context context, Looper looper, Executor executor) {
    this.context = context;
    // The handler runs on the given looper and receives messages 0 and 1.
    this.handler = new Handler(looper, new ConnectionTimeoutHandler(this, new SupervisorOptions()));
    this.defaultExecutor = executor;
  }

  public static HashMap<ConnectionKey, ServiceConnectionRecord> getRecords(ServiceSupervisor supervisor) {
    return supervisor.records;
  }

  public static Context getContext(ServiceSupervisor supervisor) {
    return supervisor.context;
  }

  public static BindingConnector getConnector(ServiceSupervisor supervisor) {
    return supervisor.connector;
  }

  public static Handler getHandler(ServiceSupervisor supervisor) {
    return supervisor.handler;
  }

  public static long getBindTimeout(ServiceSupervisor supervisor) {
    return supervisor.bindTimeout;
  }

  /**
   * Adds the connection to the key's record, taking back a pending drop and binding when the record
   * is neither connected nor binding; a client joining a connected record gets its binder at once.
   */
  @Override
  public final ConnectionResult bindInternal(ConnectionKey connectionKey,
    ServiceConnection serviceConnection, String tag, Executor executor) {
    Preconditions.checkNotNull(serviceConnection);
    synchronized (records) {
      ServiceConnectionRecord record = records.get(connectionKey);
      if (record == null) {
        record = new ServiceConnectionRecord(this, connectionKey);
        records.put(connectionKey, record);
      } else {
        // Takes back the drop queued when the record last emptied, so the record isn't dropped
        // while a new client holds it.
        handler.removeMessages(0, record.key);
      }
      record.addConnection(serviceConnection, serviceConnection, tag);
      if (record.getState() == 2) {
        // The caller's executor wins; without one, the supervisor's default runs the callbacks.
        return ServiceConnectionRecord.bind(record, tag, executor != null ? executor : defaultExecutor);
      }
      if (record.getState() == 1) {
        // The callback runs on the calling thread while records is still locked.
        serviceConnection.onServiceConnected(record.getComponentName(), record.getBinder());
      }
      return ConnectionResult.SUCCESS;
    }
  }

  /**
   * Removes the connection; once the record has none, message 0 drops it after the unbind delay.
   */
  @Override
  public final void unbindInternal(ConnectionKey connectionKey, ServiceConnection serviceConnection,
    String tag) {
    Preconditions.checkNotNull(serviceConnection);
    synchronized (records) {
      ServiceConnectionRecord record = records.get(connectionKey);
      // An unknown key or connection is ignored, so a repeated unbind does nothing.
      if (record == null || !record.containsConnection(serviceConnection)) {
        return;
      }
      record.removeConnection(serviceConnection, tag);
      if (record.isEmpty()) {
        // Delayed, so a client that binds again within the delay reuses the binding; the message
        // carries the record's key.
        handler.sendMessageDelayed(handler.obtainMessage(0, record.key), unbindDelay);
      }
    }
  }
}
