/*
 * Immutable holder of a role name, read through getName.
 */
package oracle.pgx.common.auth;

/**
 * A role, by name.
 */
public class PgxRole {

  private final String name;

  public PgxRole(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
