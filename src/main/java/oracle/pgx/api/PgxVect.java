package oracle.pgx.api;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A vector value, as held by a property or scalar of dimension greater than one.
 */
public class PgxVect<T> {

  /** Each component's JSON names its class, unless JSON reads it back so. */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
  private List<T> values;

  private PgxVect() {
  }

  public PgxVect(List<T> values) {
    this.values = values;
  }

  public List<T> getValues() {
    return values;
  }
}
