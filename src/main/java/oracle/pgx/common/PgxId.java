package oracle.pgx.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies a server-side object (graph, property, collection, frame...). It travels in headers
 * and JSON as its id text.
 */
public final class PgxId {

  private final String id;

  private PgxId(String id) {
    this.id = Objects.requireNonNull(id);
  }

  /** A new random id. */
  public static PgxId generateFromUuid() {
    return new PgxId(UUID.randomUUID().toString());
  }

  @JsonCreator
  public static PgxId fromString(String id) {
    return new PgxId(id);
  }

  @JsonValue
  @Override
  public String toString() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PgxId && id.equals(((PgxId) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }
}
