package oracle.pgx.api.internal;

import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * Client-side view of a map living in the server.
 */
public interface MapProxy<K, V> {

  String getId();

  int size();

  V get(K key) throws ProxyException;

  boolean containsKey(K key) throws ProxyException;

  Iterable<Map.Entry<K, V>> entries() throws ProxyException;

  Iterable<K> keys() throws ProxyException;

  PropertyType getKeyType();

  /** The id type of node/edge keys; null for other keys. */
  IdType getKeyNodeEdgeValueType();

  PropertyType getValueType();

  /** The id type of node/edge values; null for other values. */
  IdType getValueNodeEdgeValueType();

  String getMapName();

  /**
   * The server's answer to a key lookup, {"key": ...}; it is sent only when the key is present.
   */
  class KeyWrapper {

    private Object key;

    private KeyWrapper() {
    }

    public Object getKey() {
      return key;
    }
  }
}
