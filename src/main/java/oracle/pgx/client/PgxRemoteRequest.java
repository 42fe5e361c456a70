package oracle.pgx.client;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * One remote call, run on a pool thread by RemoteUtils.asyncRequest.
 */
@FunctionalInterface
public interface PgxRemoteRequest<T> {

  T request() throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
}
