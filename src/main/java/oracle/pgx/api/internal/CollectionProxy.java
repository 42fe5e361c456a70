package oracle.pgx.api.internal;

import oracle.pgx.common.types.PropertyType;

/**
 * Client-side view of a collection living in the server, read page by page.
 */
public interface CollectionProxy {

  String getId();

  long size();

  /** The element type: VERTEX, EDGE or a scalar type. */
  PropertyType getContentType();

  <E> Iterable<E> elements() throws ProxyException;
}
