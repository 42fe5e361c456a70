package oracle.pgx.api.internal;

/**
 * A server that relays requests; the remote client never creates one.
 */
public interface ProxyServer {
}
