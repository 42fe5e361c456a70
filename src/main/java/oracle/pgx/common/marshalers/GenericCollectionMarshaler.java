package oracle.pgx.common.marshalers;

import java.io.IOException;
import java.util.Collection;

import oracle.pgx.common.util.JsonUtil;

/**
 * Reads a JSON array into a collection of the given kind (a List keeps order and duplicates, a Set
 * drops duplicates).
 */
public class GenericCollectionMarshaler<E> implements Marshaler<Collection<E>> {

  private final Class<? extends Collection> collectionType;
  private final Class<E> elementType;

  public GenericCollectionMarshaler(Class<? extends Collection> collectionType, Class<E> elementType) {
    this.collectionType = collectionType;
    this.elementType = elementType;
  }

  @Override
  public Collection<E> unmarshal(String json) throws IOException {
    return JsonUtil.readValue(json, JsonUtil.getTypeFactory().constructCollectionType(collectionType, elementType));
  }
}
