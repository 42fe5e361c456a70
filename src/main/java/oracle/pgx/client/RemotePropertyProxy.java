/*
 * Gives lazy, paged access to the values of a property held by the server, either as key-value
 * entries or as values alone. The constructor passes the connection details and size to
 * AbstractRemoteProxy and keeps the three types that RemoteMapEntryIterator needs to decode each
 * item. Because values() is built on entries(), both read the same pages in the same order.
 */
package oracle.pgx.client;

import com.google.common.collect.Iterators;

import java.util.Map;

import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.apache.http.client.fluent.Executor;

/**
 * Remote proxy for the values of a property living in the server. Pages hold
 * {"key": entity, "value": property value} items.
 */
public class RemotePropertyProxy<T> extends AbstractRemoteProxy implements PropertyProxy<T> {

  private final PropertyType keyType;
  /**
   * Tells the iterator how entity keys are encoded; it has no getter and is used only when
   * building the iterator.
   */
  private final IdType keyIdType;
  private final PropertyType valueType;

  public RemotePropertyProxy(Executor httpExecutor, String url, String proxyId, int prefetchSize, long size,
                             PropertyType keyType, IdType keyIdType, PropertyType valueType) {
    super(httpExecutor, url, proxyId, prefetchSize, size);
    this.keyType = keyType;
    this.keyIdType = keyIdType;
    this.valueType = valueType;
  }

  @Override
  public PropertyType getKeyType() {
    return keyType;
  }

  @Override
  public PropertyType getValueType() {
    return valueType;
  }

  @Override
  public Iterable<Map.Entry<Object, T>> entries() {
    // Each iterator() call builds a fresh RemoteMapEntryIterator, so two loops over the same
    // iterable page independently.
    return () -> new RemoteMapEntryIterator<>(httpExecutor, url, proxyId, prefetchSize, keyType, keyIdType, valueType,
        null);
  }

  @Override
  public Iterable<T> values() {
    // Guava's transform maps each entry to its value only as next() is called, so keys are still
    // fetched and decoded and then dropped.
    return () -> Iterators.transform(entries().iterator(), Map.Entry::getValue);
  }
}
