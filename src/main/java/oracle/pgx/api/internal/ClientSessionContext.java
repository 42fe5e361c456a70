package oracle.pgx.api.internal;

import oracle.pgx.api.SessionContext;

/**
 * The session a client holds: the SID the server set and its sticky cookie value, if any.
 */
public class ClientSessionContext implements SessionContext {

  private final String sessionId;
  private final String stickyCookieValue;

  public ClientSessionContext(String sessionId, String stickyCookieValue) {
    this.sessionId = sessionId;
    this.stickyCookieValue = stickyCookieValue;
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }

  @Override
  public String getStickyCookieValue() {
    return stickyCookieValue;
  }
}
