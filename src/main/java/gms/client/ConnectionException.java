package gms.client;

import r9.ConnectionResult;

/**
 * 연결 인텐트를 만들 수 없을 때 그 결과를 담는 예외입니다.
 */
public final class ConnectionException extends Exception {

  /**
   * Tells the caller why no connection intent could be built.
   */
  public final ConnectionResult connectionResult;

  public ConnectionException(ConnectionResult connectionResult) {
    this.connectionResult = connectionResult;
  }
}
