/*
 * One record per ConnectionKey, shared by all clients bound to the same target and kept in the
 * supervisor's record map. bind sets state 3 and posts handler message 1 as a timeout.
 * onServiceConnected and onServiceDisconnected cancel that message, store the binder and component
 * name, pass the callback on to each client connection, and set state 1 or 2. unbind cancels the
 * timeout and resets the state to 2. Removing a client does not unbind; the handler's message 0
 * unbinds once the record is empty.
 */
package gms.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import da.StrictModeUtils;
import r9.ConnectionResult;

/**
 * 하나의 ConnectionKey 에 대한 서비스 연결 기록입니다.
 */
public final class ServiceConnectionRecord implements ServiceConnection, ConnectionCallbacks {

  /**
   * 대상 구성 요소에 바인드된 클라이언트 연결들입니다.
   */
  public final Map<ServiceConnection, ServiceConnection> connections = new HashMap<>();

  /**
   * 현재 바인딩 상태: 1 연결됨, 2 연결 안 됨, 3 바인딩 중.
   */
  public int state = 2;

  /**
   * 바인드 호출이 성공했는지 여부.
   */
  public boolean bound;

  /**
   * 서비스가 반환한 바인더입니다.
   */
  public IBinder binder;

  /**
   * 바인딩된 구성 요소의 ComponentName입니다.
   */
  public ComponentName componentName;

  public final ConnectionKey key;
  public final ServiceSupervisor supervisor;

  /**
   * @param supervisor 이 기록을 관리하는 ServiceSupervisor.
   * @param key 연결 대상을 나타내는 키.
   */
  public ServiceConnectionRecord(ServiceSupervisor supervisor, ConnectionKey key) {
    this.supervisor = supervisor;
    this.key = key;
  }

  /**
   * 서비스에 바인드를 시도합니다.
   * <p>
   * 인텐트를 만들 수 없으면 예외에 담긴 결과를 반환합니다. 바인드에 성공하면 콜백 대기 시간 초과 메시지를
   * 예약하고 SUCCESS 를 반환하며, 실패하면 코드 16 의 결과를 반환합니다.
   */
  public static ConnectionResult bind(ServiceConnectionRecord serviceConnectionRecord, String str, Executor executor) {
    Intent intent;
    ConnectionResult result;
    try {
      // The intent is built before the state changes, so if it fails the record keeps its state
      // and the exception's ConnectionResult is returned.
      intent = serviceConnectionRecord.key.buildIntent(ServiceSupervisor.getContext(serviceConnectionRecord.supervisor));
    } catch (ConnectionException e) {
      return e.connectionResult;
    }
    // State 3 is set before bindService, so a timeout message or a quick callback sees the bind as
    // pending.
    serviceConnectionRecord.state = 3;
    // The VM policy is relaxed only around the bind and restored in finally, even if bindService
    // throws.
    StrictMode.VmPolicy policy = StrictModeUtils.relaxVmPolicy();
    try {
      ServiceSupervisor serviceSupervisor = serviceConnectionRecord.supervisor;
      serviceConnectionRecord.bound = ServiceSupervisor.getConnector(serviceSupervisor).bindService(ServiceSupervisor.getContext(serviceSupervisor), str, intent, serviceConnectionRecord, 4225, executor);
      if (serviceConnectionRecord.bound) {
        // The key is the message object, so removeMessages(1, key) cancels only this record's
        // timeout.
        Message obtainMessage = ServiceSupervisor.getHandler(serviceConnectionRecord.supervisor).obtainMessage(1, serviceConnectionRecord.key);
        ServiceSupervisor.getHandler(serviceConnectionRecord.supervisor).sendMessageDelayed(obtainMessage, ServiceSupervisor.getBindTimeout(serviceConnectionRecord.supervisor));
        result = ConnectionResult.SUCCESS;
      } else {
        // A failed bind returns to state 2 and tries to unbind. An IllegalArgumentException from
        // that unbind is ignored, and the result carries code 16.
        serviceConnectionRecord.state = 2;
        try {
          ServiceSupervisor.getConnector(serviceSupervisor).unbindService(ServiceSupervisor.getContext(serviceSupervisor), serviceConnectionRecord);
        } catch (IllegalArgumentException ignored) {
        }
        result = new ConnectionResult(16);
      }
      return result;
    } finally {
      StrictMode.setVmPolicy(policy);
    }
  }


  public final int getState() {
    return this.state;
  }

  public final ComponentName getComponentName() {
    return this.componentName;
  }

  public final IBinder getBinder() {
    return this.binder;
  }

  public final void addConnection(ServiceConnection connection, ServiceConnection callbackTarget, String tag) {
    // The key identifies the client for lookup and removal. The value is the callback target that
    // receives connect and disconnect calls. The tag is not used.
    this.connections.put(connection, callbackTarget);
  }

  /**
   * Only remove from the map.
   */
  public final void removeConnection(ServiceConnection connection, String tag) {
    // Removing a client leaves the binding in place; unbinding happens later through handler
    // message 0 once the map is empty.
    this.connections.remove(connection);
  }

  /**
   * 시간 초과 메시지를 제거한 다음 서비스에서 언바인드합니다.
   */
  public final void unbind(String str) {
    ConnectionKey connectionKey = this.key;
    // The pending timeout is cancelled first, so message 1 cannot fire for a record that is
    // already unbound.
    ServiceSupervisor.getHandler(this.supervisor).removeMessages(1, connectionKey);
    ServiceSupervisor serviceSupervisor = this.supervisor;
    ServiceSupervisor.getConnector(serviceSupervisor).unbindService(ServiceSupervisor.getContext(serviceSupervisor), this);
    this.bound = false;
    this.state = 2;
  }

  public final boolean containsConnection(ServiceConnection serviceConnection) {
    return this.connections.containsKey(serviceConnection);
  }

  public final boolean isEmpty() {
    return this.connections.isEmpty();
  }

  public final boolean isBound() {
    return this.bound;
  }

  /**
   * 바인딩이 끊어지면 연결 해제와 같이 처리합니다.
   */
  @Override
  public final void onBindingDied(ComponentName componentName2) {
    // A dead binding goes through the same path as a disconnect: the binder is cleared, clients
    // are notified and the state becomes 2.
    onServiceDisconnected(componentName2);
  }

  @Override
  public final void onServiceConnected(ComponentName componentName2, IBinder iBinder) {
    synchronized (ServiceSupervisor.getRecords(this.supervisor)) {
      ServiceSupervisor.getHandler(this.supervisor).removeMessages(1, this.key);
      this.binder = iBinder;
      this.componentName = componentName2;
      // Clients are called while the record-map lock is held, and the state becomes 1 only after
      // every client has been notified.
      for (ServiceConnection connection : this.connections.values()) {
        connection.onServiceConnected(componentName2, iBinder);
      }
      this.state = 1;
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName componentName2) {
    synchronized (ServiceSupervisor.getRecords(this.supervisor)) {
      ServiceSupervisor.getHandler(this.supervisor).removeMessages(1, this.key);
      this.binder = null;
      // The component name is kept on disconnect, so a later timeout or log can still use it.
      this.componentName = componentName2;
      for (ServiceConnection connection : this.connections.values()) {
        connection.onServiceDisconnected(componentName2);
      }
      this.state = 2;
    }
  }
}
