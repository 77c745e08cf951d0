package gms.client;

/**
 * 항상 null 을 반환하는 변환기입니다.
 */
public final class NoOpResultConverter implements ResultConverter.Converter {

  @Override
  public final Object convert(s9.Result result) {
    // Ignores the result, so the task completes with null.
    return null;
  }
}
