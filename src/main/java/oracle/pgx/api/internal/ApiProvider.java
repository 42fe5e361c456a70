/*
 * Builds, from a client configuration and a realm client, the Control and Core to call through,
 * both answered by future; createProxyServer answers at once.
 */
package oracle.pgx.api.internal;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.admin.Control;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.realm.client.RealmClient;

/**
 * Creates the API components a caller works with.
 */
public interface ApiProvider {

  PgxFuture<Control> createControl(ClientConfig config, RealmClient realmClient);

  PgxFuture<Core> createCore(ClientConfig config, RealmClient realmClient);

  ProxyServer createProxyServer();
}
