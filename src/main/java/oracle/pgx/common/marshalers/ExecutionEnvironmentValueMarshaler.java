package oracle.pgx.common.marshalers;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.common.util.JsonUtil;

/**
 * Reads one setting of an execution environment pool from the server's answer, an object keyed
 * by field name such as {"NUM_THREADS": 4}; the value is plain JSON (number, string...). An
 * absent field gives null.
 */
public class ExecutionEnvironmentValueMarshaler implements Marshaler<Object> {

  private final ExecutionEnvironmentField field;

  public ExecutionEnvironmentValueMarshaler(ExecutionEnvironmentField field) {
    this.field = field;
  }

  @Override
  public Object unmarshal(String json) throws IOException {
    JsonNode value = JsonUtil.readTopLevelJsonToTree(json).get(field.name());
    if (value == null || value.isNull()) {
      return null;
    }
    return JsonUtil.readValue(value.toString(), Object.class);
  }
}
