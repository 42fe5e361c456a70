package oracle.pgx.api.internal;

/**
 * An edge named by its table and its id within that table.
 */
public class Edge extends Entity {

  private Edge() {
  }

  public Edge(String tableName, Object id) {
    super(tableName, id);
  }
}
