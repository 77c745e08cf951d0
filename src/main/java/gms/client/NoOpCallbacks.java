package gms.client;

/**
 * 아무 동작도 하지 않는 ResultCallbacks 입니다.
 */
public final class NoOpCallbacks implements ResultCallbacks {

}
