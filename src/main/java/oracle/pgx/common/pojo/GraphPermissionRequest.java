package oracle.pgx.common.pojo;

import oracle.pgx.common.auth.PgxResourcePermission;

/**
 * Grants or revokes a graph permission for a user or a role.
 */
public class GraphPermissionRequest extends UnsafeHttpMethodRequest {

  public String userName;
  public String roleName;
  public PgxResourcePermission permission;
}
