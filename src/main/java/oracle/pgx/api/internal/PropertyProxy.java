package oracle.pgx.api.internal;

import java.util.Map;

import oracle.pgx.common.types.PropertyType;

/**
 * Client-side view of the values of a property living in the server, read page by page.
 *
 * @param <T> type of the property values
 */
public interface PropertyProxy<T> {

  String getId();

  /** Number of entities carrying a value. */
  long size();

  /** VERTEX or EDGE. */
  PropertyType getKeyType();

  PropertyType getValueType();

  /** Entity (id, or Vertex/Edge) to value. */
  Iterable<Map.Entry<Object, T>> entries() throws ProxyException;

  Iterable<T> values() throws ProxyException;
}
