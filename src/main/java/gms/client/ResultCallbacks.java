package gms.client;

/**
 * 결과 콜백을 받는 쪽을 나타내는 표시 인터페이스입니다.
 */
public interface ResultCallbacks {
}
