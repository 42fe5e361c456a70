package oracle.pgx.common.marshalers;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;

/**
 * Reads a value sent with its property type, {"type": "DOUBLE", "value": 1.5}, as the class of that
 * type. A vertex or edge is a Vertex or Edge when it carries a "tableName", otherwise its plain id;
 * a missing type gives the plain JSON value.
 */
public class PropertyTypedObjectMarshaler implements Marshaler<Object> {

  @Override
  public Object unmarshal(String json) throws IOException {
    JsonNode node = JsonUtil.readTopLevelJsonToTree(json);
    JsonNode value = node.get("value");
    if (value == null || value.isNull()) {
      return null;
    }
    JsonNode type = node.get("type");
    Class<?> typeClass = Object.class;
    if (type != null && !type.isNull()) {
      PropertyType propertyType = PropertyType.valueOf(type.asText());
      if (!propertyType.isNodeOrEdge() || value.has("tableName")) {
        typeClass = propertyType.getTypeClass();
      }
    }
    return JsonUtil.readValue(value.toString(), typeClass);
  }
}
