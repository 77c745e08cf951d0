/*
 * Status callback that moves a PendingResult into a TaskCompletionSource. A failed status becomes
 * an exception on the task; a successful one becomes the converted result.
 */
package gms.client;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

import s9.PendingResult;

/**
 * PendingResult 의 상태를 받아, 성공하면 변환한 결과로, 실패하면 예외로 작업을 완료합니다.
 */
public final class ResultCallbackAdapter implements PendingResult.a_2 {

  public final wa.TaskCompletionSource taskSource;
  public final ResultCallbacks callbacks;
  public final PendingResult pendingResult;
  public final ResultConverter.Converter converter;

  public ResultCallbackAdapter(PendingResult pendingResult, wa.TaskCompletionSource taskSource,
    ResultConverter.Converter converter, ResultCallbacks callbacks) {
    this.pendingResult = pendingResult;
    this.taskSource = taskSource;
    this.converter = converter;
    this.callbacks = callbacks;
  }

  @Override
  public final void a(Status status) {
    // If M() is false, the task fails with a ResolvableApiException when the status has a
    // resolution and with an ApiException otherwise.
    if (!status.M()) {
      taskSource.setException(ApiResults.fromStatus(status));
      return;
    }

    // The result is taken with a zero wait, because the status has already arrived at this point.
    s9.Result takeResult = pendingResult.c(0, TimeUnit.MILLISECONDS);
    taskSource.setResult((converter.convert(takeResult)));
  }

}
