/*
 * Entry point for binding and unbinding services, with one ServiceSupervisor per process that is
 * created lazily. getInstance creates it once under lock, using the application context and either
 * the main looper or a shared HandlerThread. The bind and unbind helpers wrap a ComponentName, or
 * a package and intent string, in a ConnectionKey with the value 4225 and pass it to the abstract
 * internal methods.
 */
package gms.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

import r9.ConnectionResult;

/**
 * ComponentName 또는 패키지 정보로 서비스에 바인드하고 언바인드하는 추상 클래스입니다.
 */
public abstract class ServiceConnector {

  /**
   * Because getInstance returns this field as a ServiceConnector, ServiceSupervisor is a subclass
   * of it.
   */
  public static ServiceSupervisor instance;

  public static HandlerThread handlerThread;
  public static final Object lock = new Object();

  /**
   * true 이면 메인 Looper 대신 전용 HandlerThread 의 Looper 를 사용합니다.
   */
  public static boolean useHandlerThread;
  /**
   * This priority, useHandlerThread and executor are read only when the thread or the instance is
   * first created. Setting them afterwards has no effect.
   */
  public static int threadPriority = 9;
  public static Executor executor;

  public static ServiceConnector getInstance(Context context) {
    synchronized (lock) {
      if (instance == null) {
        // The application context is stored, not the caller's own context.
        instance = new ServiceSupervisor(context.getApplicationContext(),
          useHandlerThread ? obtainHandlerThread().getLooper() : context.getMainLooper(),
          executor);
      }
    }

    return instance;
  }

  public static HandlerThread obtainHandlerThread() {
    synchronized (lock) {
      if (handlerThread != null) {
        return handlerThread;
      }

      handlerThread = new HandlerThread("GoogleApiHandler", threadPriority);
      handlerThread.start();
      return handlerThread;
    }
  }

  public abstract ConnectionResult bindInternal(ConnectionKey connectionKey,
    ServiceConnection serviceConnection, String tag, Executor executor);

  public abstract void unbindInternal(ConnectionKey connectionKey, ServiceConnection serviceConnection,
    String tag);

  public boolean bindService(ComponentName componentName, ServiceConnection serviceConnection,
    String tag, Executor executor) {
    // Returns true only when bindInternal's ConnectionResult reports success.
    return bindInternal(new ConnectionKey(componentName, 4225), serviceConnection, tag, executor)
      .isSuccess();
  }

  public void unbindService(ComponentName componentName, ServiceConnection serviceConnection,
    String tag) {
    unbindInternal(new ConnectionKey(componentName, 4225), serviceConnection, tag);
  }

  /**
   * The intent string, package name and firstPartyClient flag form the key. The int argument is
   * ignored.
   */
  public final void unbindFromPackage(String intentString, String packageName, int unused,
    ServiceConnection connection, String tag, boolean firstPartyClient) {
    unbindInternal(
      new ConnectionKey(intentString, packageName, 4225, firstPartyClient), connection, tag);
  }

}
