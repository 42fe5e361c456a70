package oracle.pgx.api.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import oracle.pgx.common.util.JsonUtil;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A vertex or an edge named by its table and its id within that table.
 */
public abstract class Entity {

  private String tableName;
  /** The id's JSON names its class, unless JSON reads it back so (an Integer or a String). */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
  private Object id;

  protected Entity() {
  }

  protected Entity(String tableName, Object id) {
    this.tableName = tableName;
    this.id = id;
  }

  public String getTableName() {
    return tableName;
  }

  public Object getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Entity other = (Entity) o;
    return Objects.equals(tableName, other.tableName) && Objects.equals(id, other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), tableName, id);
  }

  /**
   * The entity's JSON form: a request header that carries a wrapped vertex or edge carries this.
   */
  @Override
  public String toString() {
    try {
      return JsonUtil.toJson(this);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
