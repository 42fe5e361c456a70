package oracle.pgx.config;

/**
 * The settings of a client, with defaults; a caller sets the base URL and changes the rest with
 * the setters.
 */
public class ClientConfig {

  private final String baseUrl;
  private String tlsVersion = "TLSv1.2";
  private int remoteFutureTimeout = 0;
  private int maxClientHttpConnections = 10;
  private int remoteFuturePendingRetryInterval = 500;
  private InteractionMode clientServerInteractionMode = InteractionMode.ASYNC_POLLING;
  private int uploadBatchSize = 10000;
  private int prefetchSize = 2048;
  private boolean enableCctrace = false;

  public ClientConfig(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /**
   * The base URL without trailing slashes, since request URLs are appended to it.
   */
  public String getCleanedBaseUrl() {
    String url = baseUrl;
    while (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    return url;
  }

  public String getTlsVersion() {
    return tlsVersion;
  }

  public void setTlsVersion(String tlsVersion) {
    this.tlsVersion = tlsVersion;
  }

  /**
   * Socket timeout in milliseconds; 0 waits without limit.
   */
  public int getRemoteFutureTimeout() {
    return remoteFutureTimeout;
  }

  public void setRemoteFutureTimeout(int remoteFutureTimeout) {
    this.remoteFutureTimeout = remoteFutureTimeout;
  }

  public int getMaxClientHttpConnections() {
    return maxClientHttpConnections;
  }

  public void setMaxClientHttpConnections(int maxClientHttpConnections) {
    this.maxClientHttpConnections = maxClientHttpConnections;
  }

  /**
   * Milliseconds to wait before asking again for a result the server has not got yet.
   */
  public int getRemoteFuturePendingRetryInterval() {
    return remoteFuturePendingRetryInterval;
  }

  public void setRemoteFuturePendingRetryInterval(int remoteFuturePendingRetryInterval) {
    this.remoteFuturePendingRetryInterval = remoteFuturePendingRetryInterval;
  }

  public InteractionMode getClientServerInteractionMode() {
    return clientServerInteractionMode;
  }

  public void setClientServerInteractionMode(InteractionMode clientServerInteractionMode) {
    this.clientServerInteractionMode = clientServerInteractionMode;
  }

  /**
   * How many rows, elements or changes one upload request carries at most.
   */
  public int getUploadBatchSize() {
    return uploadBatchSize;
  }

  public void setUploadBatchSize(int uploadBatchSize) {
    this.uploadBatchSize = uploadBatchSize;
  }

  /**
   * How many items a remote iterator fetches per page.
   */
  public int getPrefetchSize() {
    return prefetchSize;
  }

  public void setPrefetchSize(int prefetchSize) {
    this.prefetchSize = prefetchSize;
  }

  /**
   * Whether every call of the Core and Control the provider creates is logged.
   */
  public boolean isEnableCctrace() {
    return enableCctrace;
  }

  public void setEnableCctrace(boolean enableCctrace) {
    this.enableCctrace = enableCctrace;
  }
}
