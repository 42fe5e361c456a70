package oracle.pgx.common.marshalers;

import java.io.IOException;

import oracle.pgx.common.util.JsonUtil;

/**
 * Reads a body as one JSON value of the given class.
 */
public class GenericMarshaler<T> implements Marshaler<T> {

  private final Class<T> type;

  public GenericMarshaler(Class<T> type) {
    this.type = type;
  }

  @Override
  public T unmarshal(String json) throws IOException {
    return JsonUtil.readTopLevelJson(json, type);
  }
}
