package oracle.pgx.api;

import java.util.List;

/**
 * A vector value, as held by a property or scalar of dimension greater than one.
 */
public class PgxVect<T> {

  private List<T> values;

  private PgxVect() {
  }

  public PgxVect(List<T> values) {
    this.values = values;
  }

  public List<T> getValues() {
    return values;
  }

  public int getDimension() {
    return values.size();
  }
}
