package oracle.pgx.common.pojo;

/**
 * Body of a session creation; the CSRF token is set by the caller.
 */
public class CreateSessionRequest extends UnsafeHttpMethodRequest {

  public String source;
  public Long idleTimeout;
  public Long taskTimeout;
  public String timeUnitName;
}
