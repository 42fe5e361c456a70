package oracle.pgx.api.admin;

/**
 * Administrative access to a server.
 */
public interface Control {
}
