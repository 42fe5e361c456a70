package oracle.pgx.client;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.config.InteractionMode;

import org.apache.http.client.fluent.Executor;

/**
 * Utility class for building and processing an asynchronous request to the PGX server.
 *
 * @param <T>
 *     The expected return value type
 */
public abstract class AbstractAsyncRequest<T> implements PgxRemoteRequest<RemoteResponse> {

    private final Marshaler<T> marshaler;
    private final String csrfToken;
    private final ExecutorService executorService;
    private final Executor httpExecutor;
    private final int remoteFuturePendingRetryInterval;
    private final InteractionMode interactionMode;
    private final HttpRequestExecutor httpRequestExecutor;

    protected Executor getHttpExecutor() {
        return httpExecutor;
    }

    AbstractAsyncRequest(
        ClientContext context,
        Marshaler<T> marshaler,
        String baseUrl,
        SessionContext sessionContext,
        boolean isControl) {

        this.marshaler = marshaler;
        this.csrfToken = context.getCsrfToken();
        this.executorService = context.getExecutorService();
        this.httpExecutor = RemoteUtils.newHttpExecutor(context.getHttpClient(),
                                                        baseUrl,
                                                        sessionContext,
                                                        context.getCsrfToken(),
                                                        context.getClientStickyCookie());

        this.remoteFuturePendingRetryInterval = context.getConfig().getRemoteFuturePendingRetryInterval();
        this.interactionMode = context.getConfig().getClientServerInteractionMode();
        // The request executor shares the same HTTP executor, and so the same session, CSRF token
        // and sticky cookie; isControl chooses the control or core futures path for every response
        // it builds.
        this.httpRequestExecutor = new HttpRequestExecutor(httpExecutor, csrfToken, isControl, baseUrl);
    }

    /**
     * Executes the asynchronous request and returns the {@link PgxFuture} for the remote request.
     *
     * @return the {@link PgxFuture} for the enqueued operation on the remote side
     */
    final PgxFuture<T> execute() {
        // execute never throws: any failure of request() comes back as an exceptionally completed
        // future, so callers handle errors only through the future.
        try {
            // execute the real remote action, get location of the remote future in response
            RemoteResponse response = this.request();
            // wraps the remote future location in a PgxRemoteFuture that starts fetching the result right away
            return new PgxRemoteFuture<>(
                httpExecutor,
                executorService,
                csrfToken,
                response.getRemoteFutureLocation(),
                response.getFutureUuid(),
                marshaler,
                remoteFuturePendingRetryInterval,
                true /* autostart */,
                interactionMode
            );
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so the future fails with the underlying cause rather
            // than the wrapper.
            return PgxFuture.exceptionallyCompletedFuture(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up this thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return PgxFuture.exceptionallyCompletedFuture(e);
        } catch (Throwable e) {
            return PgxFuture.exceptionallyCompletedFuture(e);
        }
    }

    HttpRequestExecutor getHttpRequestExecutor() {
        return httpRequestExecutor;
    }
}
