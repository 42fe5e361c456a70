/*
 * Completes a local future with the result of a job running on the server, by fetching the value
 * from a status URI derived from the future path that the server returned. On construction it can
 * schedule a background task on the given executor: in BLOCKING mode the task requests the value
 * directly and repeats while the server answers that the job is pending, sleeping
 * pendingRetryMillis between tries; in ASYNC_POLLING mode it first polls the status until the
 * server reports completion, sleeping the interval the server supplies, and then requests the
 * value. Every request carries the future UUID as the x-future-id header. Parsing and transport
 * errors pass through two helpers that either ask for a retry or complete the future
 * exceptionally, while cancel and isCancelled query the server and share the successfullyCancelled
 * flag under the instance lock.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.FutureProgress;
import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.InteractionMode;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Provides access to the result of a PGX server computation via
 * the {@link #get()} or {@link #join()} method, obeying the Java
 * {@code CompletableFuture} API.</p>
 *
 * <p>These methods are blocking until the computation is complete,
 * at which time they will return the final result, or throw an
 * exception if one occurred during the computation.</p>
 *
 * <p>Executes a poor man's remote future on the client node by requesting
 * the result from the server node, optionally polling the job status first,
 * depending on the interaction mode.</p>
 *
 * <p>Note:</p>
 * <ul>
 * <li>No lost cycles. Instant retry in case of HTTP timeouts.</li>
 * <li>Retry every "pendingRetryMillis" millisecond if the job is still pending on the server node.</li>
 * </ul>
 *
 * @param <T> the value being computed
 */
public class PgxRemoteFuture<T> extends PgxFuture<T> {
    private static final Logger LOG = LoggerFactory.getLogger(PgxRemoteFuture.class);

    private final Executor httpExecutor;
    private final ExecutorService executorService;
    private final String csrfToken;
    /**
     * The path ends in a slash (.../x-future-id/), so resolving "status" gives
     * .../x-future-id/status, and resolving "value" against that gives .../x-future-id/value.
     */
    private final URI remoteFutureStatusLocation;
    private final URI remoteFutureProgressLocation;
    private final String futureUuid;
    private final Marshaler<T> marshaler;
    /**
     * Wait in milliseconds after a 202 pending reply; the ASYNC_POLLING status loop sleeps the
     * interval the server returns instead.
     */
    private final int pendingRetryMillis;

    /**
     * Set when a fetch task is scheduled and cleared by a successful cancel; startFetchRemote
     * refuses to run while it is set.
     */
    private boolean started;
    /**
     * Once true, isCancelled answers without contacting the server.
     */
    private boolean successfullyCancelled;

    public PgxRemoteFuture(
            final Executor httpExecutor,
            final ExecutorService executorService,
            final String csrfToken,
            final URI remoteFuturePath,
            final String futureUuid,
            final Marshaler<T> marshaler,
            final int pendingRetryMillis,
            final boolean autostart,
            final InteractionMode interactionMode) {

        this.httpExecutor = httpExecutor;
        this.executorService = executorService;
        this.csrfToken = csrfToken;
        this.remoteFutureStatusLocation = remoteFuturePath.resolve("status");
        this.remoteFutureProgressLocation = remoteFuturePath.resolve("progress");
        this.futureUuid = futureUuid;
        this.marshaler = marshaler;
        this.pendingRetryMillis = pendingRetryMillis;

        // Checked before any fetch is scheduled, so no request is sent with a null x-future-id
        // header.
        if (futureUuid == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("PARAMETER_IS_REQUIRED", "futureUuid"));
        }

        started = false;
        successfullyCancelled = false;
        // With autostart the fetch is scheduled from inside the constructor; with autostart false
        // the value is requested only once startFetchRemote is called.
        if (autostart) {
            if (interactionMode == InteractionMode.ASYNC_POLLING) {
                fetchRemoteResultAsync();
            } else if (interactionMode == InteractionMode.BLOCKING) {
                fetchRemoteResult();
            } else {
                // Any other mode, including null, makes construction fail.
                throw new IllegalEnumConstantException(interactionMode);
            }
        }
    }

    /**
     * This method assumes that the {@link CompletableFuture}'s contract is enforced, therefore an IllegalStateException
     * is thrown
     * in case it was previously requested.
     */
    public synchronized void startFetchRemote() throws IllegalStateException {
        // The check and the call to fetchRemoteResult run under the same lock, so two concurrent
        // callers cannot both start a fetch; this path always requests the value directly,
        // whatever the interaction mode.
        if (started) {
            throw new IllegalStateException("We already started fetching the remote result.");
        }

        fetchRemoteResult();
    }

    /**
     * Repeats one prepared request until a value completes the future, an error completes it
     * exceptionally, or a handler decides not to retry; it runs on the calling thread, which for
     * the fetch paths is an executor thread.
     */
    public void executeRequest(URI url) {
        Request request = prepareRequest(Request.Get(url));
        boolean retry;
        do {
            try {
                final Response response = httpExecutor.execute(request);
                try {
                    // A 202 reply arrives here as RequestPendingException and leads to a sleep and
                    // another attempt; a serialized server error arrives as ExecutionException and
                    // fails the future.
                    final T value = RemoteUtils.parse(response, marshaler);
                    complete(value);
                    retry = false;
                } catch (Exception e) {
                    retry = handleParsingExceptions(e);
                }
            } catch (Exception e) {
                // The outer catch sees failures of the HTTP call itself; a socket timeout is
                // retried at once.
                retry = handleRequestExecutionExceptions(e, request);
            }
        } while (retry);
    }

    private synchronized void fetchRemoteResult() {
        started = true;
        // started is set under the lock before the task is queued, so startFetchRemote sees it
        // even if the task has not run yet.
        executorService.execute(() -> executeRequest(remoteFutureStatusLocation.resolve("value")));
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        try {
            // Resolving the empty string against the status URI yields the future's directory,
            // e.g. .../x-future-id/status becomes .../x-future-id/, and that resource is deleted.
            final URIBuilder builder = new URIBuilder(remoteFutureStatusLocation.resolve(""));
            // The CSRF token travels as a query parameter because the DELETE has no body.
            builder.addParameter("_csrf_token", csrfToken);
            final Request request = prepareRequest(Request.Delete(builder.build()));
            final Response response = httpExecutor.execute(request);
            try {
                final Boolean value = RemoteUtils.parse(response, Marshalers.BOOLEAN_MARSHALER);
                // The server answers with a boolean; false leaves the local state unchanged and
                // reports failure.
                if (!value) {
                    LOG.warn("Canceling the RemoteFuture returned false.");
                    return false;
                }
            } catch (RemoteUtils.RequestPendingException | IOException e) {
                LOG.error("HTTP response parsing error", e);
                return false;
            } catch (ExecutionException e) {
                LOG.error("received serialized exception", e.getCause());
                return false;
            }
        } catch (URISyntaxException e) {
            LOG.error("could not build URI to delete future", e);
            return false;
        } catch (IOException e) {
            LOG.error("HTTP/network error", e);
            return false;
        }
        // Local state changes only after the server confirms, so a failed remote cancel never
        // marks the future cancelled; clearing started lets startFetchRemote run again.
        started = false;
        successfullyCancelled = true;
        LOG.debug("Remote future {} has been successfully cancelled", remoteFutureStatusLocation.resolve(""));
        // Cancelling the local future releases any callers waiting on it, and its return value
        // becomes the result of this method.
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    public synchronized boolean isCancelled() {
        // A cached true saves a round trip; false is never cached, so each later call asks the
        // server again.
        if (successfullyCancelled) {
            LOG.debug("Remote future {} has been successfully cancelled", remoteFutureStatusLocation.resolve(""));
            return true;
        }
        // Queries the status URI itself rather than .../value, and retries with the same handlers
        // as the value fetch.
        final Request request = prepareRequest(Request.Get(remoteFutureStatusLocation));
        boolean retry;
        do {
            retry = false;
            try {
                final Response response = httpExecutor.execute(request);
                try {
                    final AsyncStatus asyncStatus = RemoteUtils.parseAsyncStatus(response);

                    LOG.debug("Future id {}", asyncStatus.getId());
                    // The progress string is upper-cased to match the enum; an unknown string
                    // makes valueOf throw IllegalArgumentException, which the handler below treats
                    // as final, failing the future.
                    AsyncStatus.Progress progress = AsyncStatus.Progress.valueOf(
                            asyncStatus.getProgress().toUpperCase());
                    // Only ABORTED counts as cancelled; any other progress value falls through to
                    // return false.
                    if (progress == AsyncStatus.Progress.ABORTED) {
                        successfullyCancelled = true;
                        return true;
                    }
                } catch (Exception e) {
                    retry = handleParsingExceptions(e);
                }
            } catch (Exception e) {
                retry = handleRequestExecutionExceptions(e, request);
            }
        } while (retry);
        // Also reached after an error that was not retried, so false can also mean the status
        // could not be read.
        return false;
    }

    private synchronized void fetchRemoteResultAsync() {
        started = true;
        // Both steps run in one task and in this order, so the value is requested only after
        // polling has ended, whether by completion, interrupt or error.
        executorService.execute(() -> {
            pollFutureStatus(remoteFutureStatusLocation);
            executeRequest(remoteFutureStatusLocation.resolve("value"));
        });
    }

    /**
     * Returns the last status parsed, or null if no reply was parsed; its only caller discards the
     * result.
     */
    private AsyncStatus pollFutureStatus(URI remoteFuturePath) {
        boolean retry;
        AsyncStatus asyncStatus = null;
        final Request request = prepareRequest(Request.Get(remoteFuturePath));
        do {
            try {
                final Response response = httpExecutor.execute(request);
                try {
                    asyncStatus = RemoteUtils.parseAsyncStatus(response);
                    // Polls until the server reports completion, sleeping the interval from each
                    // status, e.g. an interval of 500 waits 500 ms before the next poll.
                    retry = !asyncStatus.getCompleted();
                    if (retry) {
                        try {
                            Thread.sleep(asyncStatus.getIntervalToPoll());
                        } catch (InterruptedException ie) {
                            LOG.error("Got interrupted while waiting for retry", ie);
                            // An interrupt ends polling and fails the future with the
                            // InterruptedException.
                            completeExceptionally(ie);
                            retry = false;
                        }
                    }
                } catch (Exception e) {
                    retry = handleParsingExceptions(e);
                }
            } catch (Exception e) {
                retry = handleRequestExecutionExceptions(e, request);
            }
        } while (retry);
        return asyncStatus;
    }

    /**
     * Returns the progress of a submitted PGX job
     *
     * @return the {@link FutureProgress} of the submitted PGX job
     */
    public FutureProgress getProgress() {
        // A single attempt with no retry: a 202 pending reply, a network failure and a serialized
        // server error are all rethrown as IllegalStateException.
        final Request request = prepareRequest(Request.Get(remoteFutureProgressLocation));
        try {
            Response response = httpExecutor.execute(request);
            return RemoteUtils.parse(response, new GenericMarshaler<>(FutureProgress.class));
        } catch (IOException | ExecutionException | RemoteUtils.RequestPendingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every request made by this class passes through here, so each carries the x-future-id header
     * that identifies the future behind the shared futures URI.
     */
    private Request prepareRequest(Request request) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Requesting {}", request.toString());
        }
        request.addHeader("x-future-id", futureUuid);
        return request;
    }

    /**
     * Handles errors raised after a reply arrived: only a pending (202) reply is retried, after
     * sleeping pendingRetryMillis, and every other case completes the future exceptionally and
     * stops.
     */
    private boolean handleParsingExceptions(Throwable e) {
        boolean retry;
        if (e instanceof IOException) {
            LOG.error("HTTP response parsing error", e);
            completeExceptionally(e);
            retry = false;
        } else if (e instanceof RemoteUtils.RequestPendingException) {
            LOG.trace("got 202 - will retry again after {} milliseconds", pendingRetryMillis);
            retry = true;
            try {
                // we wait before retry
                Thread.sleep(pendingRetryMillis);
            } catch (InterruptedException ie) {
                LOG.error("Got interrupted while waiting for retry", ie);
                completeExceptionally(ie);
                retry = false;
            }
        } else if (e instanceof ExecutionException) {
            // A MalformedQueryException from the server is not logged as an error, but the future
            // still fails with the unwrapped cause.
            if (!(e.getCause() instanceof MalformedQueryException)) {
                LOG.error("received serialized exception", e.getCause());
            }
            completeExceptionally(e.getCause());
            retry = false;
        } else {
            LOG.error("caught exception", e);
            completeExceptionally(e);
            retry = false;
        }
        return retry;
    }

    /**
     * Handles failures of the HTTP call itself: only a socket timeout is retried, immediately and
     * with no limit, while any other exception fails the future.
     */
    private boolean handleRequestExecutionExceptions(Exception e, Request request) {
        boolean retry = false;
        // SocketTimeoutException is a subclass of IOException, so it has to be tested first, or a
        // timeout would land in the failing branch.
        if (e instanceof SocketTimeoutException) {
            LOG.debug("Ran into HTTP timeout, retry instantly. Request: {}", request.toString());
            // instant retry
            retry = true;
        } else if (e instanceof IOException) {
            LOG.error("IO/network error", e);
            completeExceptionally(e);
            retry = false;
        } else {
            LOG.error("caught exception", e);
            completeExceptionally(e);
        }
        return retry;
    }
}
