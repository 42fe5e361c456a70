package oracle.pgx.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;

import org.apache.http.client.fluent.Executor;

/**
 * Iterates entries fetched in pages; each page is JSON with an "items" array of
 * {"key": k, "value": v} objects. A node/edge key or value is a plain id (read with the class of
 * its id type) or, when it carries a "tableName", a Vertex or Edge.
 */
public class RemoteMapEntryIterator<K, V> extends AbstractRemoteIterator<Map.Entry<K, V>> {

  private final PropertyType keyType;
  private final IdType keyIdType;
  private final PropertyType valueType;
  private final IdType valueIdType;

  public RemoteMapEntryIterator(Executor httpExecutor, String requestUrl, String proxyId, int prefetchSize,
                                PropertyType keyType, IdType keyIdType, PropertyType valueType,
                                IdType valueIdType) {
    super(httpExecutor, requestUrl, proxyId, prefetchSize);
    this.keyType = keyType;
    this.keyIdType = keyIdType;
    this.valueType = valueType;
    this.valueIdType = valueIdType;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected Collection<Map.Entry<K, V>> parseResults(String jsonString) throws IOException {
    JsonNode items = JsonUtil.readTopLevelJsonToTree(jsonString).get("items");
    List<Map.Entry<K, V>> entries = new ArrayList<>(items.size());
    for (JsonNode item : items) {
      K key = (K) readItem(item.get("key"), keyType, keyIdType);
      V value = (V) readItem(item.get("value"), valueType, valueIdType);
      entries.add(new AbstractMap.SimpleImmutableEntry<>(key, value));
    }
    return entries;
  }

  /**
   * Reads one key or value: null stays null; an unknown type gives plain JSON values.
   */
  static Object readItem(JsonNode node, PropertyType type, IdType idType) throws IOException {
    if (node == null || node.isNull()) {
      return null;
    }
    Class<?> typeClass;
    if (type == null) {
      typeClass = Object.class;
    } else if (type.isNodeOrEdge() && !node.has("tableName")) {
      typeClass = idType == null ? Object.class : idType.getTypeClass();
    } else {
      typeClass = type.getTypeClass();
    }
    return JsonUtil.readValue(node.toString(), typeClass);
  }
}
