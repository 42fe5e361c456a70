package oracle.pgx.realm.client;

import org.apache.http.cookie.Cookie;

/**
 * What the client asks of the realm a caller signs in with: the access token sent as bearer, and
 * the instance sticky cookie if one is known.
 */
public interface RealmClient {

  String getToken();

  Cookie getPgxInstanceStickyCookie();
}
