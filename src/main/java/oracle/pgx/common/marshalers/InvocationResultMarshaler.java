package oracle.pgx.common.marshalers;

import com.fasterxml.jackson.databind.JavaType;
import com.google.common.primitives.Primitives;

import java.io.IOException;

import oracle.pgx.api.internal.AnalysisResult;
import oracle.pgx.common.util.JsonUtil;

/**
 * Reads the result of an analysis run, its return value typed as the caller expects.
 */
public class InvocationResultMarshaler<T> implements Marshaler<AnalysisResult<T>> {

  private final JavaType resultType;

  public InvocationResultMarshaler(Class<T> expectedReturnType) {
    // primitive return types (int.class) are read as their boxes
    this.resultType = JsonUtil.getTypeFactory().constructParametricType(AnalysisResult.class,
        Primitives.wrap(expectedReturnType));
  }

  @Override
  public AnalysisResult<T> unmarshal(String json) throws IOException {
    return JsonUtil.readValue(json, resultType);
  }
}
