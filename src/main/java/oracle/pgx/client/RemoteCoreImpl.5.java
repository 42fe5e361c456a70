package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.ScalarValue;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.Self;
import oracle.pgx.common.marshalers.GenericCollectionMarshaler;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.marshalers.PgqlResultSetMarshaler;
import oracle.pgx.common.marshalers.ValueMarshaler;
import oracle.pgx.common.pojo.CreateGraphRequest;
import oracle.pgx.common.pojo.CreatePropertyRequest;
import oracle.pgx.common.pojo.CreateScalarRequest;
import oracle.pgx.common.pojo.DescribeGraphRequest;
import oracle.pgx.common.pojo.FlattenFrameRequest;
import oracle.pgx.common.pojo.FrameExtractionRequest;
import oracle.pgx.common.pojo.FramePrintingRequest;
import oracle.pgx.common.pojo.GetGraphByNameRequest;
import oracle.pgx.common.pojo.GraphConfigContainer;
import oracle.pgx.common.pojo.GraphConfigRequest;
import oracle.pgx.common.pojo.GraphFromFramesRequest;
import oracle.pgx.common.pojo.JoinFramesRequest;
import oracle.pgx.common.pojo.RefreshGraphRequest;
import oracle.pgx.common.pojo.UnionFramesRequest;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.RemotePgqlResultSetProxyFactory;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.loaders.location.GraphLocation;

import org.apache.http.NameValuePair;

/**
 * Client-side Core: each operation becomes one HTTP call against a LinkTemplate resolved from
 * baseUri, and its reply is decoded into the PgxFuture's value by the marshaler given with the
 * request.
 */
public class RemoteCoreImpl implements Core {
    private final RemotePgqlResultSetProxyFactory pgqlResultSetFactory;

    private final URI baseUri;

    /**
     * Base for every request here. It ties the call to this client's context, base URL and the
     * caller's session, so subclasses only choose the HTTP verb, headers, body and URL.
     */
    private abstract class CoreRequest<T> extends AbstractAsyncRequest<T> {
        CoreRequest(SessionContext sessionContext, Marshaler<T> marshaler) {
            super(RemoteCoreImpl.this.context, marshaler, RemoteCoreImpl.this.baseUrl, sessionContext, false);
        }

        /**
         * Final so every request goes through the same executor lookup, and subclasses cannot skip
         * it.
         */
        @Override
        public final RemoteResponse request()
                throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
            return request(getHttpRequestExecutor());
        }

        /**
         * Subclass overrides may declare fewer exceptions than this. Most of them throw only
         * IOException and ExecutionException.
         */
        abstract RemoteResponse request(HttpRequestExecutor executor)
                throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
    }

    @Override
    public PgxFuture<FrameMetaData> flattenFrame(SessionContext sessionContext, PgxId frameId, boolean inPlace,
            String[] columns) {
        // The raw cast fits the shared marshaler constant to Marshaler<T> without a check. The
        // marshaler must really produce T, or a ClassCastException surfaces where the future's
        // value is used.
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                FlattenFrameRequest flattenRequest = new FlattenFrameRequest();
                flattenRequest.inPlace = inPlace;
                flattenRequest.columns = columns;
                // The target frame is named in a header, while the body carries only the options.
                // The same pattern appears in head, tail, count, print, destroy and result-set
                // conversion.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.post(headers, flattenRequest, LinkTemplate.FLATTEN_FRAME.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<FrameMetaData> frameHead(SessionContext sessionContext, PgxId frameId, long numRows,
            boolean inPlace) {
        // Head and tail send the same FrameExtractionRequest and differ only in the URL template.
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                FrameExtractionRequest request = new FrameExtractionRequest();
                request.numRows = numRows;
                request.inPlace = inPlace;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.post(headers, request, LinkTemplate.FRAME_HEAD.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<FrameMetaData> frameTail(SessionContext sessionContext, PgxId frameId, long numRows,
            boolean inPlace) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                FrameExtractionRequest request = new FrameExtractionRequest();
                request.numRows = numRows;
                request.inPlace = inPlace;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.post(headers, request, LinkTemplate.FRAME_TAIL.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Long> frameCount(SessionContext sessionContext, PgxId frameId) {
        // A plain GET with no body. The frame id header is the only input.
        return request(new CoreRequest<Long>(sessionContext, (Marshaler) Marshalers.LONG_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.get(headers, LinkTemplate.FRAME_COUNT.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<String> printFrame(SessionContext sessionContext, PgxId frameId, long numResults, long from,
            boolean truncate, String lineSeparator) {
        // The printed table comes back as a wrapped string, so the string marshaler is used rather
        // than a frame metadata one.
        return request(new CoreRequest<String>(sessionContext, (Marshaler) Marshalers.WRAPPED_STRING_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                FramePrintingRequest request = new FramePrintingRequest();
                request.numResults = numResults;
                request.from = from;
                request.truncate = truncate;
                request.lineSeparator = lineSeparator;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.post(headers, request, LinkTemplate.FRAME_PRINT.generateUrl(baseUri));
            }
        });
    }

    /**
     * The prefixes are passed through unchanged, so any rule about null or clashing column names
     * is applied by the server.
     */
    @Override
    public PgxFuture<FrameMetaData> joinFrame(SessionContext sessionContext, PgxId frameLeftId, PgxId frameRightId,
            String leftJoinKeyColumn, String rightJoinKeyColumn, String leftPrefix, String rightPrefix) {
        // Unlike the single-frame calls, a join names its frames in the body, so no x-frame-id
        // header is sent.
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                JoinFramesRequest request = new JoinFramesRequest();
                request.leftFrame = frameLeftId;
                request.rightFrame = frameRightId;
                request.leftOn = leftJoinKeyColumn;
                request.rightOn = rightJoinKeyColumn;
                request.leftPrefix = leftPrefix;
                request.rightPrefix = rightPrefix;
                return executor.post(request, LinkTemplate.FRAME_JOIN.generateUrl(baseUri));
            }
        });
    }

    /**
     * At least two frames are always sent. otherFramesIds may be an empty array and is placed in
     * the body as given.
     */
    @Override
    public PgxFuture<FrameMetaData> frameUnion(SessionContext sessionContext, PgxId frameAId, PgxId frameBId,
            PgxId... otherFramesIds) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                UnionFramesRequest request = new UnionFramesRequest();
                request.frameA = frameAId;
                request.frameB = frameBId;
                request.otherFrames = otherFramesIds;
                return executor.post(request, LinkTemplate.FRAME_UNION.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<PgqlResultSetProxy> frameToPgqlResultSet(SessionContext sessionContext, PgxId frameId) {
        // Built per call because it is bound to this session and to the proxy factory. The proxies
        // it returns belong to the calling session.
        Marshaler<PgqlResultSetProxy> marshaler = (Marshaler) new PgqlResultSetMarshaler(sessionContext,
                pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.get(headers, LinkTemplate.FRAME_TO_PGQL_RESULTSET.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> destroyFrame(SessionContext sessionContext, PgxId frameId) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                // DELETE on the frame's own resource. The returned future carries no value and
                // only signals completion or failure.
                return executor.delete(headers, LinkTemplate.FRAME_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> createGraphFromFrames(SessionContext sessionContext, GraphFrameDeclaration declaration) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphFromFramesRequest request = new GraphFromFramesRequest();
                request.declaration = declaration;
                return executor.post(request, LinkTemplate.CREATE_GRAPH_FROM_FRAMES.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> loadGraphWithProperties(SessionContext sessionContext, GraphConfig config, String name) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreateGraphRequest createGraphRequest = new CreateGraphRequest();
                // The config is not sent as is. It is wrapped in a GraphConfigContainer built with
                // the session id, and getAvailableSnapshots(config) does the same.
                createGraphRequest.graphConfig = GraphConfigContainer.createObfuscated(config, sessionContext.getSessionId());
                createGraphRequest.graphName = name;
                return executor.post(createGraphRequest, LinkTemplate.LOAD_GRAPH.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<GraphConfig> describeGraph(SessionContext sessionContext, GraphLocation location) {
        return request(new CoreRequest<GraphConfig>(sessionContext, (Marshaler) Marshalers.GRAPH_CONFIG_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                DescribeGraphRequest request = new DescribeGraphRequest();
                // Only a location is sent, and the server replies with a GraphConfig it derives
                // from it.
                request.graphLocation = location;
                return executor.post(request, LinkTemplate.DESCRIBE_GRAPH.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> refresh(SessionContext sessionContext, PgxId graphId, boolean blockIfFull) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                RefreshGraphRequest request = new RefreshGraphRequest();
                // The server decides how blockIfFull affects the refresh. The client only forwards
                // the flag.
                request.blockIfFull = blockIfFull;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, request, LinkTemplate.REFRESH_GRAPH.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Collection<Graph>> getGraphs(SessionContext sessionContext) {
        // Decoded as a Set, so duplicate entries in the reply collapse into one.
        GenericCollectionMarshaler<Graph> graphSetMarshaler = new GenericCollectionMarshaler<>(Set.class, Graph.class);
        return request(new CoreRequest<Collection<Graph>>(sessionContext, graphSetMarshaler) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                return executor.get(LinkTemplate.GRAPHS_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Collection<String>> getGraphs(SessionContext sessionContext, Namespace namespace) {
        // Names are decoded into a List, which keeps the server's order and any duplicates.
        // namespace must be non-null because it is dereferenced here.
        GenericCollectionMarshaler<String> marshaler = new GenericCollectionMarshaler<>(List.class, String.class);
        return request(new CoreRequest<Collection<String>>(sessionContext, marshaler) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-namespace-id",
                        namespace.getNamespaceId().toString());
                return executor.get(headers, LinkTemplate.GRAPH_NAMES_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Boolean> isFresh(SessionContext sessionContext, PgxId graphId) {
        return request(new CoreRequest<Boolean>(sessionContext, (Marshaler) Marshalers.BOOLEAN_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.IS_FRESH_GRAPH.generateUrl(baseUri));
            }
        });
    }

    /**
     * Snapshots can be looked up two ways. By config the config goes in a POST body, and by graph
     * id the id goes in a header on a GET.
     */
    @Override
    public PgxFuture<Deque<GraphMetaData>> getAvailableSnapshots(SessionContext sessionContext, GraphConfig config) {
        return request(new CoreRequest<Deque<GraphMetaData>>(sessionContext,
                (Marshaler) Marshalers.GRAPH_META_DATA_LIST_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphConfigRequest request = new GraphConfigRequest();
                request.graphConfig = GraphConfigContainer.createObfuscated(config, sessionContext.getSessionId());
                return executor.post(request, LinkTemplate.LOOK_UP_SNAPSHOTS.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Deque<GraphMetaData>> getAvailableSnapshots(SessionContext sessionContext, PgxId graphId) {
        return request(new CoreRequest<Deque<GraphMetaData>>(sessionContext,
                (Marshaler) Marshalers.GRAPH_META_DATA_LIST_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.LOOK_UP_SNAPSHOTS_BY_ID.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> checkout(SessionContext sessionContext, PgxId graphId, long creationTs) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // Checkout sends both identifiers as headers and has no body. creationTs goes as
                // its decimal string, so 1700 becomes "1700".
                List<NameValuePair> headers =
                        new HeaderBuilder().addHeader("x-graph-id", graphId.toString())
                                .addHeader("x-creation-ts", String.valueOf(creationTs)).build();
                return executor.post(headers, LinkTemplate.SNAPSHOT_CHECKOUT.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<GraphMetaData> getSnapshot(SessionContext sessionContext, PgxId graphId, long creationTs) {
        // A fresh GenericMarshaler is built for GraphMetaData, since no shared constant is used
        // for a single snapshot.
        GenericMarshaler<GraphMetaData> marshaler = new GenericMarshaler<>(GraphMetaData.class);
        return request(new CoreRequest<GraphMetaData>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers =
                        new HeaderBuilder().addHeader("x-graph-id", graphId.toString())
                                .addHeader("x-creation-ts", String.valueOf(creationTs)).build();
                return executor.get(headers, LinkTemplate.SNAPSHOT_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> getGraphResult(SessionContext sessionContext, PgxId graphId) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // An empty list, so the GET carries no query parameters.
                List<NameValuePair> params = new ArrayList<>();
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.GRAPH_SELF.generateUrl(baseUri), params);
            }
        });
    }

    @Override
    public PgxFuture<Graph> getGraphResultByName(SessionContext sessionContext, Namespace namespace, String graphName) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GetGraphByNameRequest request = new GetGraphByNameRequest();
                request.name = graphName;
                // Unlike getGraphs(namespace), a null namespace is allowed here and is sent as a
                // null namespace id.
                request.namespaceId = namespace == null ? null : namespace.getNamespaceId();
                return executor.post(request, LinkTemplate.GRAPH_BY_NAME.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Property> createProperty(SessionContext sessionContext, PgxId graphId, EntityType entityType,
            PropertyType type, int dimension, String propertyName, boolean hardName) {
        // Property creation targets the graph through a header, while everything that describes
        // the property goes in the body.
        return request(new CoreRequest<Property>(sessionContext, (Marshaler) Marshalers.PROPERTY_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreatePropertyRequest createPropertyRequest = new CreatePropertyRequest();
                createPropertyRequest.entityType = entityType;
                createPropertyRequest.type = type;
                createPropertyRequest.dimension = dimension;
                createPropertyRequest.name = propertyName;
                // hardName is forwarded as given. The server decides what it means for naming.
                createPropertyRequest.hardName = hardName;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, createPropertyRequest, LinkTemplate.PROPERTIES_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Self> createScalar(SessionContext sessionContext, PgxId graphId, PropertyType type, int dimension,
            String name) {
        // SELF_MARSHALER is already typed for Self, so unlike the other calls no raw cast is
        // needed.
        return request(new CoreRequest<Self>(sessionContext, Marshalers.SELF_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreateScalarRequest createScalarRequest = new CreateScalarRequest();
                createScalarRequest.type = type;
                createScalarRequest.scalarName = name;
                createScalarRequest.dimension = dimension;
                // Scalar creation puts the graph id in the body rather than in an x-graph-id
                // header.
                createScalarRequest.graphId = graphId;
                return executor.post(createScalarRequest, LinkTemplate.SCALARS_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Self> createScalar(SessionContext sessionContext, PgxId graphId, PropertyType type, String name) {
        // Shorthand for a scalar of dimension 0, with all other arguments passed through
        // unchanged.
        return createScalar(sessionContext, graphId, type, 0, name);
    }

    @Override
    public <V> PgxFuture<ScalarValue<V>> getScalarValue(SessionContext sessionContext, String scalarName) {
        // V is never checked on the client. The caller's choice of V must match the scalar's real
        // type, or the mismatch shows up when the value is read.
        ValueMarshaler<ScalarValue<V>> marshaler = new ValueMarshaler<ScalarValue<V>>();

        return request(new CoreRequest<ScalarValue<V>>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // The scalar is addressed by name, not by id, and the name is put into the header
                // exactly as given.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-scalar-name", scalarName);
                return executor.get(headers, LinkTemplate.SCALAR_VALUE_SELF.generateUrl(baseUri));
            }
        });
    }
}
