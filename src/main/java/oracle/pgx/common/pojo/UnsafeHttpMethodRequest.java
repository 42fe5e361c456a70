package oracle.pgx.common.pojo;

/**
 * Body of a POST, PUT or PATCH; the executor puts the session's CSRF token into it.
 */
public class UnsafeHttpMethodRequest {

  public String csrfToken;
}
