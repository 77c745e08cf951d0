package gms.client;

/**
 * PendingResult 의 결과를 호출자가 쓰는 값으로 바꾸는 변환기입니다.
 */
public interface ResultConverter {

  /**
   * Has a single method, so a lambda can implement it.
   */
  interface Converter {
    Object convert(s9.Result result);
  }
}
