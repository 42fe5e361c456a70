package oracle.pgx.api;

/**
 * Names the server session a request belongs to.
 */
public interface SessionContext {

  String getSessionId();

  String getStickyCookieValue();
}
