/*
 * Immutable holder of a user name, read through getName.
 */
package oracle.pgx.common.auth;

/**
 * A user, by name.
 */
public class PgxUser {

  private final String name;

  public PgxUser(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
