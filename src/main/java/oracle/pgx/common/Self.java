package oracle.pgx.common;

/**
 * A server-side object as the server names it.
 */
public class Self {

  private String id;

  public Self() {
  }

  public Self(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
