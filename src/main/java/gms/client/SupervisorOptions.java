package gms.client;

/**
 * ServiceSupervisor 가 ConnectionTimeoutHandler 에 넘기는 설정입니다. 아직 담는 값이 없습니다.
 */
public final class SupervisorOptions {
}
