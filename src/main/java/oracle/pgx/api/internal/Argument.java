package oracle.pgx.api.internal;

/**
 * One argument of an analysis run: a plain value, or the id of a graph, property, collection or
 * scalar, read by the server against the analysis signature.
 */
public class Argument {

  private Object value;

  private Argument() {
  }

  public Argument(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
