package oracle.pgx.api.filter;

import oracle.pgx.common.types.EntityType;

/**
 * A filter expression evaluated on the server against the vertices or the edges of a graph.
 */
public class GraphFilter {

  private String expression;
  private EntityType entityType;

  private GraphFilter() {
  }

  public GraphFilter(String expression, EntityType entityType) {
    this.expression = expression;
    this.entityType = entityType;
  }

  public String getExpression() {
    return expression;
  }

  public EntityType getEntityType() {
    return entityType;
  }
}
