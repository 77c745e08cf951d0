// Stand-in for the tasks library's TaskCompletionSource (obfuscated package wa).
package wa;

/**
 * Completes a task with a result or an exception, which can be read afterwards.
 */
public class TaskCompletionSource {

  private Object result;
  private Exception exception;

  public void setResult(Object result) {
    // A second set overwrites here; the library throws instead.
    this.result = result;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

  public Object getResult() {
    return result;
  }

  public Exception getException() {
    return exception;
  }
}
