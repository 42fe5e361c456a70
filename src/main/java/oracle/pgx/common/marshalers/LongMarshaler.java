package oracle.pgx.common.marshalers;

/**
 * Reads a body holding one JSON number as a Long.
 */
public class LongMarshaler extends GenericMarshaler<Long> {

  public LongMarshaler() {
    super(Long.class);
  }
}
