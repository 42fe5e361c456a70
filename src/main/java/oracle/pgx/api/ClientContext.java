/*
 * A plain holder built once per connection: the constructor stores its five arguments in final
 * fields and each getter returns one of them unchanged, so a context never changes after
 * construction.
 */
package oracle.pgx.api;

import java.util.concurrent.ExecutorService;

import oracle.pgx.config.ClientConfig;

import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;

/**
 * What every request of one connection shares: the configuration, the HTTP client, the executor,
 * the CSRF token and the instance sticky cookie.
 */
public class ClientContext {

  private final ClientConfig config;
  private final HttpClient httpClient;
  private final ExecutorService executorService;
  /**
   * The CSRF token and sticky cookie stay fixed for the context's life; a different value needs a
   * new ClientContext.
   */
  private final String csrfToken;
  private final Cookie clientStickyCookie;

  /**
   * Nothing is checked; a null passed here comes back as null from the matching getter.
   */
  public ClientContext(ClientConfig config, HttpClient httpClient, ExecutorService executorService, String csrfToken,
      Cookie clientStickyCookie) {
    this.config = config;
    this.httpClient = httpClient;
    this.executorService = executorService;
    this.csrfToken = csrfToken;
    this.clientStickyCookie = clientStickyCookie;
  }

  public ClientConfig getConfig() {
    return config;
  }

  public HttpClient getHttpClient() {
    return httpClient;
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }

  public String getCsrfToken() {
    return csrfToken;
  }

  public Cookie getClientStickyCookie() {
    return clientStickyCookie;
  }
}
