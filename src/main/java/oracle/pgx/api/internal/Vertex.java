package oracle.pgx.api.internal;

/**
 * A vertex named by its table and its id within that table.
 */
public class Vertex extends Entity {

  private Vertex() {
  }

  public Vertex(String tableName, Object id) {
    super(tableName, id);
  }
}
