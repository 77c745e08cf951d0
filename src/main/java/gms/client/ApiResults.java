package gms.client;

import com.google.android.gms.common.api.Status;

import s9.ApiException;
import s9.ResolvableApiException;

/**
 * 상태를 예외로 바꾸는 도우미 클래스입니다.
 */
public abstract class ApiResults {

  /**
   * 상태에 해결 방법이 있으면 ResolvableApiException 을, 그렇지 않으면 ApiException 을 반환합니다.
   */
  public static ApiException fromStatus(Status status) {
    // L() decides whether a resolvable variant is returned.
    return status.L() ? new ResolvableApiException(status) : new ApiException(status);
  }
}
