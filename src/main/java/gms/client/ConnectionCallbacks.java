package gms.client;

/**
 * 서비스 연결 콜백을 받는 쪽을 나타내는 표시 인터페이스입니다.
 */
public interface ConnectionCallbacks {
}
