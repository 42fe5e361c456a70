/*
 * Wraps the single value an analysis run returns, typed by the Class passed to Core.runAnalysis.
 */
package oracle.pgx.api.internal;

/**
 * What an analysis run returned.
 */
public class AnalysisResult<T> {

  private T returnValue;

  private AnalysisResult() {
  }

  public AnalysisResult(T returnValue) {
    this.returnValue = returnValue;
  }

  public T getReturnValue() {
    return returnValue;
  }
}
