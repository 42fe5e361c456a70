/*
 * Holds one shared Jackson ObjectMapper that maps objects through their fields only, and wraps its
 * read and write calls so that callers get the same settings. Each method delegates straight to
 * that mapper, and any IOException from Jackson reaches the caller unchanged.
 */
package oracle.pgx.common.util;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * The JSON form shared by client and server: objects are written and read through their fields,
 * whatever their visibility; getters and setters play no part.
 */
public final class JsonUtil {

  /**
   * All accessors are turned off, and then fields and creators of any visibility are turned on, so
   * private fields are written and read without getters or setters. Unknown JSON properties are
   * skipped on read, and a field-less object is written as {} instead of failing.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
      .setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.ANY)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

  private JsonUtil() {
  }

  public static ObjectMapper getMapper() {
    return MAPPER;
  }

  public static TypeFactory getTypeFactory() {
    return MAPPER.getTypeFactory();
  }

  public static String toJson(Object value) throws IOException {
    return MAPPER.writeValueAsString(value);
  }

  public static <T> T readTopLevelJson(String json, Class<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }

  public static JsonNode readTopLevelJsonToTree(String json) throws IOException {
    return MAPPER.readTree(json);
  }

  /**
   * Takes a JavaType, for example one built with getTypeFactory(), for generic targets such as a
   * List of some class that a plain Class object cannot express.
   */
  public static <T> T readValue(String json, JavaType type) throws IOException {
    return MAPPER.readValue(json, type);
  }

  public static <T> T readValue(String json, Class<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }
}
