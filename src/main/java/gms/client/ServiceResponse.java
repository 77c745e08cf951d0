package gms.client;

/**
 * ServiceCallbacks.onServiceReady 가 받는 서비스 응답입니다.
 */
public final class ServiceResponse {
}
