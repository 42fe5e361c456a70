package oracle.pgx.api.internal;

import oracle.pgx.realm.client.RealmClient;

import org.apache.http.cookie.Cookie;

/**
 * A realm client holding a given token; it keeps the instance sticky cookie the client fetched.
 */
public class PgxRealmClient implements RealmClient {

  private final String token;
  private Cookie instanceStickyCookie;

  public PgxRealmClient(String token) {
    this.token = token;
  }

  @Override
  public String getToken() {
    return token;
  }

  @Override
  public Cookie getPgxInstanceStickyCookie() {
    return instanceStickyCookie;
  }

  public void setInstanceStickyCookie(Cookie instanceStickyCookie) {
    this.instanceStickyCookie = instanceStickyCookie;
  }
}
