package oracle.pgx.common.marshalers;

import oracle.pgx.api.internal.PropertyValue;

/**
 * Reads one property value.
 */
public class ValueMarshaler extends GenericMarshaler<PropertyValue> {

  public ValueMarshaler() {
    super(PropertyValue.class);
  }
}
