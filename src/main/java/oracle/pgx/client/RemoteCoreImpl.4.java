package oracle.pgx.client;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.api.internal.ClientSessionContext;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.marshalers.ExecutionEnvironmentValueMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.pojo.AddRowsToFrameBuilderRequest;
import oracle.pgx.common.pojo.BuildFrameRequest;
import oracle.pgx.common.pojo.CreateFrameBuilderRequest;
import oracle.pgx.common.pojo.CreateSessionRequest;
import oracle.pgx.common.pojo.DescribeFrameRequest;
import oracle.pgx.common.pojo.EntityProviderConfigContainer;
import oracle.pgx.common.pojo.ExecutionEnvironmentUpdateRequest;
import oracle.pgx.common.pojo.LoadFrameRequest;
import oracle.pgx.common.pojo.SelectFrameRequest;
import oracle.pgx.common.pojo.StoreFrameRequest;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.RemoteAllPathsProxyFactory;
import oracle.pgx.common.util.RemoteCollectionProxyFactory;
import oracle.pgx.common.util.RemoteComponentsProxyFactory;
import oracle.pgx.common.util.RemoteMapProxyFactory;
import oracle.pgx.common.util.RemotePgqlResultSetProxyFactory;
import oracle.pgx.common.util.RemotePreparedStatementProxyFactory;
import oracle.pgx.common.util.RemotePropertyProxyFactory;
import oracle.pgx.config.EntityProviderConfig;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.loaders.location.EntityProviderLocation;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteCoreImpl implements Core {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteCoreImpl.class);

    private final ClientContext context;
    private final HttpClient httpClient;
    private final String csrfToken;
    private final String baseUrl;
    private final String coreUrl;
    private final String executionEnvironmentUrl;
    private final RemotePropertyProxyFactory centralityResultFactory;
    private final RemoteAllPathsProxyFactory allPathsProxyFactory;
    private final RemoteCollectionProxyFactory collectionProxyFactory;
    private final RemoteComponentsProxyFactory componentsProxyFactory;
    private final RemoteMapProxyFactory mapProxyFactory;
    private final RemotePgqlResultSetProxyFactory pgqlResultSetFactory;
    private final RemotePreparedStatementProxyFactory preparedStatementProxyFactory;
    private final URI baseUri;

    /**
     * Binds each request to this client's context and base URL. Subclasses supply only the
     * executor-based request, and request() is final so every call goes through
     * getHttpRequestExecutor().
     */
    private abstract class CoreRequest<T> extends AbstractAsyncRequest<T> {

        CoreRequest(SessionContext sessionContext, Marshaler<T> marshaler) {
            super(RemoteCoreImpl.this.context, marshaler, RemoteCoreImpl.this.baseUrl, sessionContext, false);
        }

        @Override
        public final RemoteResponse request() throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
            return request(getHttpRequestExecutor());
        }

        abstract RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
    }

    public RemoteCoreImpl(ClientContext context) {
        this.context = context;
        this.httpClient = context.getHttpClient();
        this.csrfToken = context.getCsrfToken();

        String baseUrl = context.getConfig().getCleanedBaseUrl();
        LOG.info("initializing PGX client with base URL {}", baseUrl);
        this.baseUri = URI.create(baseUrl);
        this.baseUrl = baseUrl;
        // All execution environment URLs extend coreUrl, which is derived from the cleaned base
        // URL.
        this.coreUrl = baseUrl + "/core/v1";
        this.executionEnvironmentUrl = coreUrl + "/executionEnvironment";

        this.centralityResultFactory = new RemotePropertyProxyFactoryImpl(context, baseUri);
        this.allPathsProxyFactory = new RemoteAllPathsProxyFactoryImpl(context, baseUri);
        this.collectionProxyFactory = new RemoteCollectionProxyFactoryImpl(context, baseUri);
        this.componentsProxyFactory = new RemoteComponentsProxyFactoryImpl(context, baseUri);
        this.mapProxyFactory = new RemoteMapProxyFactoryImpl(context, baseUri);
        this.pgqlResultSetFactory = new RemotePgqlResultSetProxyFactoryImpl(context, baseUri);
        this.preparedStatementProxyFactory = new RemotePreparedStatementProxyFactoryImpl();
    }

    public ClientContext getContext() {
        return context;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Session creation may take two round trips. The first request carries no session sticky
     * cookie. If the server answers with only a sticky cookie, the request is sent again carrying
     * it, and that second answer must contain the SID cookie.
     */
    public PgxFuture<SessionContext> createSession(String source, Long idleTimeout, Long taskTimeout, TimeUnit timeunit) {
        return asyncRequest(() -> {
            CookieStore cookieStore = RemoteUtils.createCookieStore(baseUrl, null, csrfToken, context.getClientStickyCookie());
            Optional<SessionContext> sessionContext = submitCreateSessionRequest(source, idleTimeout, taskTimeout, timeunit, cookieStore);
            if (sessionContext.isPresent()) {
                return sessionContext.get();
            }
            Optional<Cookie> stickyCookie = RemoteUtils.findCookie("PGX_SESSION_STICKY_COOKIE", cookieStore);
            // createSessionContext returns empty only when the sticky cookie was found and
            // otherwise throws, so the cookie is present here.
            assert stickyCookie.isPresent();
            String stickyCookieValue = stickyCookie.get().getValue();
            // The fresh store holds the client sticky cookie and the server's sticky cookie, but
            // none of the other cookies from the first response.
            CookieStore cookieStoreWithSticky = RemoteUtils.createCookieStore(baseUrl, null, csrfToken, context.getClientStickyCookie());
            cookieStoreWithSticky.addCookie(RemoteUtils.createCookie(baseUrl, "PGX_SESSION_STICKY_COOKIE", stickyCookieValue));
            sessionContext = submitCreateSessionRequest(source, idleTimeout, taskTimeout, timeunit, cookieStoreWithSticky);
            if (!sessionContext.isPresent()) {
                throw new IllegalStateException("server did not set a SID cookie");
            }
            return sessionContext.get();
        });
    }

    private Optional<SessionContext> submitCreateSessionRequest(String source, Long idleTimeout, Long taskTimeout, TimeUnit timeunit, CookieStore cookieStore) throws IOException, RemoteUtils.RequestPendingException, ExecutionException {
        CreateSessionRequest createSessionRequest = new CreateSessionRequest();
        // The CSRF token goes in the body, and the caller's cookie store is also built with it.
        createSessionRequest.csrfToken = csrfToken;
        createSessionRequest.source = source;
        createSessionRequest.taskTimeout = taskTimeout;
        createSessionRequest.idleTimeout = idleTimeout;
        if (timeunit != null) {
            createSessionRequest.timeUnitName = timeunit.name();
        }
        String jsonPayload = JsonUtil.toJson(createSessionRequest);
        org.apache.http.client.fluent.Request r = org.apache.http.client.fluent.Request.Post(LinkTemplate.SESSIONS.generateLink(baseUri)).bodyString(jsonPayload, ContentType.APPLICATION_JSON);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Requesting {} with payload {}", r, jsonPayload);
        }
        Executor httpExecutor = Executor.newInstance(httpClient).use(cookieStore);
        // The response body is discarded. The outcome is read from the cookies the executor stored
        // in cookieStore.
        RemoteUtils.parse(httpExecutor.execute(r), Marshalers.VOID_MARSHALER);
        return createSessionContext(cookieStore);
    }

    /**
     * There are three outcomes. A context is returned when SID is set, carrying the sticky value
     * or null. Empty is returned when only the sticky cookie is set. An exception is thrown when
     * neither is set.
     */
    private Optional<SessionContext> createSessionContext(CookieStore cookieStore) {
        Optional<Cookie> stickyCookie = RemoteUtils.findCookie("PGX_SESSION_STICKY_COOKIE", cookieStore);
        if (stickyCookie.isPresent()) {
            LOG.debug("the server sent a sticky cookie");
        } else {
            LOG.debug("the server did not send a sticky cookie");
        }
        Optional<Cookie> sessionIdCookie = RemoteUtils.findCookie("SID", cookieStore);
        if (sessionIdCookie.isPresent()) {
            String sessionId = sessionIdCookie.get().getValue();
            LOG.debug("server created a session");
            LOG.debug("domain = {}", sessionIdCookie.get().getDomain());
            LOG.debug("expiry = {}", sessionIdCookie.get().getExpiryDate());
            String stickyCookieValue = stickyCookie.map(Cookie::getValue).orElse(null);
            SessionContext sessionContext = new ClientSessionContext(sessionId, stickyCookieValue);
            return Optional.of(sessionContext);
        } else {
            LOG.debug("server did not create a session");
            if (stickyCookie.isPresent()) {
                LOG.debug("will resubmit request with sticky cookie");
                return Optional.empty();
            } else {
                throw new IllegalStateException("expected to receive either session id or sticky cookie but received neither");
            }
        }
    }

    public PgxFuture<Void> destroySession(SessionContext sessionContext) {
        return asyncRequest(() -> {
            try {
                URIBuilder builder = new URIBuilder(LinkTemplate.DESTROY_SESSION.generateUrl(baseUri));
                // The CSRF token goes in the query string here, because this DELETE carries no
                // body.
                builder.addParameter("_csrf_token", csrfToken);
                org.apache.http.client.fluent.Request r = org.apache.http.client.fluent.Request.Delete(PgxUrlEncoder.encodeUrl(builder.build().toString()));
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Requesting {}", r);
                }
                Response response = RemoteUtils.newHttpExecutor(httpClient, baseUrl, sessionContext, csrfToken,
                        context.getClientStickyCookie()).execute(r);
                return RemoteUtils.parse(response, Marshalers.VOID_MARSHALER);
            } catch (URISyntaxException e) {
                // A malformed session URL surfaces as an IllegalStateException through the
                // returned future.
                throw new IllegalStateException(e);
            }
        });
    }

    public PgxFuture<Object> getExecutionEnvironment(SessionContext sessionContext, PoolType poolType, ExecutionEnvironmentField field) {
        return request(new CoreRequest<Object>(sessionContext, new ExecutionEnvironmentValueMarshaler(field)) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                String url = PgxUrlEncoder.encodeUrl(RemoteCoreImpl.this.executionEnvironmentUrl);
                List<NameValuePair> parameters = new ArrayList<>();
                String poolName = poolType == null ? null : poolType.name();
                // A null poolType is still sent, as a parameter with a null value.
                parameters.add(new BasicNameValuePair("poolType", poolName));
                parameters.add(new BasicNameValuePair("field", field.name()));
                return executor.get(url, parameters);
            }
        });
    }

    public PgxFuture<Void> updateExecutionEnvironment(SessionContext sessionContext, PoolType poolType, ExecutionEnvironmentField field, Object value) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                String url = PgxUrlEncoder.encodeUrl(RemoteCoreImpl.this.executionEnvironmentUrl + "/update");
                ExecutionEnvironmentUpdateRequest request = new ExecutionEnvironmentUpdateRequest();
                request.poolType = poolType;
                request.field = field;
                request.value = value;
                return executor.post(request, url);
            }
        });
    }

    public PgxFuture<PgxId> createFrameBuilder(SessionContext sessionContext, EntityProviderConfig config) {
        return request(new CoreRequest<PgxId>(sessionContext, Marshalers.PGX_ID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreateFrameBuilderRequest request = new CreateFrameBuilderRequest();
                request.schema = EntityProviderConfigContainer.createObfuscated(config, sessionContext.getSessionId());
                return executor.post(request, LinkTemplate.CREATE_FRAME_BUILDER.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    public PgxFuture<Void> addRowsToFrameBuilder(SessionContext sessionContext, PgxId builderId, Map<String, Iterable<?>> data) {
        // Rejects a null map and a map without columns. Columns that are present but empty produce
        // no request at all, only a completed future.
        if (data == null || !data.values().iterator().hasNext()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("FRAME_BUILDER_INVALID_COLUMNS"));
        }
        // Starting batch size. It can only shrink during this upload.
        int uploadBatchSize = context.getConfig().getUploadBatchSize();
        // The iterators are created once here, so each refill continues where the previous one
        // stopped.
        Map<String, Iterator<?>> unmaterializedData = data.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().iterator()));
        Map<String, List<?>> materializedData = Maps.newHashMapWithExpectedSize(unmaterializedData.size());
        // Empty pre-sized lists mean nothing is pending yet, so the first call performs a refill.
        for (String columnName : data.keySet()) {
            materializedData.put(columnName, new ArrayList<>(uploadBatchSize));
        }
        return addRowsToFrameBuilderBatched(sessionContext, builderId, unmaterializedData, materializedData, uploadBatchSize);
    }

    /**
     * Sends the pending rows in batches, one request at a time, by calling itself from the
     * completion of the previous batch. materializedData holds rows already read but not yet
     * accepted, and unmaterializedData holds the iterators they come from. A batch is removed from
     * materializedData only after the server accepts it, so a rejected batch is sent again at the
     * smaller size. Example: with batch size 1000 and a rejected request, the next call sends rows
     * 0-499 of the same 1000 rows, then rows 500-999, and later refills read 500 rows at a time.
     */
    private PgxFuture<Void> addRowsToFrameBuilderBatched(SessionContext sessionContext, PgxId builderId, Map<String, Iterator<?>> unmaterializedData,
                                                         Map<String, List<?>> materializedData, int batchSize) {
        PgxFuture<Void> promise = PgxFuture.completedFuture(null);
        // Refill only once the pending rows are used up. Whether anything is pending is judged by
        // the first column alone, so all columns are expected to hold the same number of values.
        if (materializedData.values().iterator().next().isEmpty()) {
            for (Map.Entry<String, List<?>> entry : materializedData.entrySet()) {
                String s = entry.getKey();
                List<?> l = entry.getValue();
                Iterator<?> it = unmaterializedData.get(s);
                for (int i = 0; i < batchSize && it.hasNext(); i++) {
                    //noinspection unchecked
                    ((List<Object>) l).add(it.next());
                }
            }
        }
        // re-check because previous step may have finished the iteration
        if (materializedData.values().iterator().next().isEmpty()) {
            return promise;
        }

        return promise
                .thenCompose(v -> addRowsToFrameBuilderBatch(sessionContext, builderId, materializedData, batchSize))
                .handle((v, error) -> handleAddRowsToFrameBuilderBatchErrors(error, batchSize))
                .thenCompose(b -> {
                    // b equals batchSize only when the batch was accepted. A halved size leaves
                    // the rows in place for the retry.
                    if (b == batchSize) {
                        // Only the values of existing keys are replaced, so the map is not
                        // structurally changed while forEach runs.
                        materializedData.forEach((s, l) -> {
                            // Math.min keeps subList in range for a column that holds fewer values
                            // than batchSize.
                            int startIndex = Math.min(l.size(), batchSize);
                            materializedData.put(s, l.subList(startIndex, l.size()));
                        });
                    }
                    return addRowsToFrameBuilderBatched(sessionContext, builderId, unmaterializedData, materializedData, b);
                });
    }

    /**
     * Maps the outcome of one batch to the batch size for the next call. Halving happens only when
     * the cause is exactly IllegalArgumentException (not a subclass) and its message matches the
     * too-large message. For example, 7 becomes 3, and a size of 1 ends the upload with an error.
     * The rethrow expects the error to be the CompletionException that wraps that cause.
     */
    private static int handleAddRowsToFrameBuilderBatchErrors(Throwable error, int batchSize) {
        if (error != null && error.getCause() != null && error.getCause().getClass() == IllegalArgumentException.class) {
            boolean correctMessage = isRequestSizeTooLargeExceptionMessage(error.getCause());
            if (correctMessage) {
                // if a single row is too large to be sent, no valid batching is possible
                if (batchSize > 1) {
                    return batchSize >> 1;
                } else {
                    throw new IllegalArgumentException(ErrorMessages.getMessage("FRAME_BUILDER_SINGLE_ROW_TOO_LARGE"));
                }
            }
            // re-throw any unexpected exceptions which are not related to an overly large request
            throw (CompletionException) error;
        }

        return batchSize;
    }

    /**
     * Compares word sets, not the exact text. The result is true when every word of the
     * REQUEST_TOO_LARGE message occurs somewhere in the error message, regardless of order or
     * extra words around them.
     */
    private static boolean isRequestSizeTooLargeExceptionMessage(Throwable error) {
        return Sets.newHashSet(error.getMessage().split(" ")).containsAll(Arrays.asList(ErrorMessages.getMessage("REQUEST_TOO_LARGE").split(" ")));
    }

    /**
     * The batch is the first min(batchSize, numRows) entries of every column, taken as subList
     * views of the pending lists. numRows is read from the first column only.
     */
    private PgxFuture<Void> addRowsToFrameBuilderBatch(SessionContext sessionContext, PgxId builderId, Map<String, List<?>> data, int batchSize) {
        int numRows = data.values().iterator().next().size();
        int endIndex = Math.min(batchSize, numRows);
        Map<String, Iterable<?>> batch = data.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().subList(0, endIndex)));
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                AddRowsToFrameBuilderRequest request = new AddRowsToFrameBuilderRequest();
                request.data = batch;
                // Every batch names its builder through this header. The body holds only the rows.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-builder-id", builderId.toString());
                return executor.post(headers, request, LinkTemplate.ADD_ROWS_TO_FRAME_BUILDER.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    public PgxFuture<FrameMetaData> buildFrame(SessionContext sessionContext, PgxId builderId, String frameName) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                BuildFrameRequest request = new BuildFrameRequest();
                request.frameName = frameName;
                // Building uses the same header as the row uploads, so it refers to the builder
                // that received those rows.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-builder-id", builderId.toString());
                return executor.post(headers, request, LinkTemplate.BUILD_FRAME.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    public PgxFuture<Void> destroyFrameBuilder(SessionContext sessionContext, PgxId builderId) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-builder-id", builderId.toString());
                return executor.delete(headers, LinkTemplate.DESTROY_FRAME_BUILDER.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    public PgxFuture<EntityProviderConfig> describeFrame(SessionContext sessionContext, EntityProviderLocation location) {
        return request(new CoreRequest<EntityProviderConfig>(sessionContext, Marshalers.PROVIDER_CONFIG_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                DescribeFrameRequest request = new DescribeFrameRequest();
                request.location = location;
                return executor.post(request, LinkTemplate.DESCRIBE_FRAME.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    public PgxFuture<FrameMetaData> loadRowFrame(SessionContext sessionContext, EntityProviderConfig config) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                LoadFrameRequest request = new LoadFrameRequest();
                request.configContainer = EntityProviderConfigContainer.createObfuscated(config, sessionContext.getSessionId());
                return executor.post(request, LinkTemplate.LOAD_FRAME.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    public PgxFuture<Void> storeFrame(SessionContext sessionContext, PgxId frameId, EntityProviderConfig config, boolean overwrite) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                StoreFrameRequest storeGraphRequest = new StoreFrameRequest();
                storeGraphRequest.configContainer = EntityProviderConfigContainer.createObfuscated(config, sessionContext.getSessionId());
                storeGraphRequest.overwrite = overwrite;

                // The target frame is named by header, while the body carries only the store
                // settings.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.post(headers, storeGraphRequest, LinkTemplate.STORE_FRAME.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    public PgxFuture<FrameMetaData> selectFrame(SessionContext sessionContext, PgxId frameId, LinkedHashMap<String, String> columnMapping, boolean inPlace) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                SelectFrameRequest selectRequest = new SelectFrameRequest();
                selectRequest.columnMappings = columnMapping;
                selectRequest.inPlace = inPlace;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.post(headers, selectRequest, LinkTemplate.SELECT_FRAME.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

}
