package oracle.pgx.common.marshalers;

import java.io.IOException;

import oracle.pgx.common.util.JsonUtil;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads a value object (a property or scalar value) whose JSON names its own class in "@class".
 */
public class ValueMarshaler<T> implements Marshaler<T> {

  @Override
  public T unmarshal(String json) throws IOException {
    JsonNode node = JsonUtil.readTopLevelJsonToTree(json);
    try {
      return (T) JsonUtil.getMapper().treeToValue(node, Class.forName(node.path("@class").asText()));
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }
}
