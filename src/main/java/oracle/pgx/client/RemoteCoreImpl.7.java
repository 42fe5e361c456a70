package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.PrimitiveIterator;
import java.util.concurrent.ExecutionException;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.Entity;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.PropertyValue;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.Either;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.NotImplementedException;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.marshalers.GenericCollectionMarshaler;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.LongMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.marshalers.ValueMarshaler;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.mutations.PartitionizingStrategy;
import oracle.pgx.common.pojo.CreateBipartiteSubgraphRequest;
import oracle.pgx.common.pojo.CreateSubgraphFromFilterRequest;
import oracle.pgx.common.pojo.MutateGraphRequest;
import oracle.pgx.common.pojo.MutateRequest;
import oracle.pgx.common.pojo.SortByDegreeRequest;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.internal.IdTypeUtils;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The unchecked warnings come from casting the shared marshaler constants and generic collection
 * marshalers to the raw Marshaler type that each CoreRequest constructor takes.
 */
@SuppressWarnings("unchecked")
public class RemoteCoreImpl implements Core {
    private final URI baseUri;

    /**
     * Base for the asynchronous requests of this core; subclasses issue the HTTP call.
     *
     * @param <T> return type of this instance
     */
    private abstract class CoreRequest<T> extends AbstractAsyncRequest<T> {
        CoreRequest(SessionContext sessionContext, Marshaler<T> marshaler) {
            super(RemoteCoreImpl.this.context, marshaler, RemoteCoreImpl.this.baseUrl, sessionContext, false);
        }

        /**
         * Final so every subclass goes through getHttpRequestExecutor(); subclasses only build
         * headers, query parameters and body, and never choose the executor themselves.
         */
        @Override
        public final RemoteResponse request() throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
            return request(getHttpRequestExecutor());
        }

        /**
         * Execute the request represented in this instance.
         */
        abstract RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
    }

    @Override
    public PgxFuture<Graph> sortByDegree(final SessionContext sessionContext, final PgxId graphId, final Collection<PgxId> nodePropIds, final Collection<PgxId> edgePropIds, final boolean ascending, final boolean useOutDegree, final boolean inPlace, final String newGraphName) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final SortByDegreeRequest sortByDegreeRequest = new SortByDegreeRequest();
                sortByDegreeRequest.nodePropIds = nodePropIds;
                sortByDegreeRequest.edgePropIds = edgePropIds;
                sortByDegreeRequest.ascending = ascending;
                sortByDegreeRequest.useOutDegree = useOutDegree;
                sortByDegreeRequest.inPlace = inPlace;
                sortByDegreeRequest.newGraphName = newGraphName;

                // The source graph is always identified by the x-graph-id header, never by the URL
                // or the body; every endpoint in this class follows this convention.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, sortByDegreeRequest, LinkTemplate.SORT_BY_DEGREE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> createUndirectedGraph(final SessionContext sessionContext, final PgxId graphId, final MutationStrategy mutationStrategy) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final MutateGraphRequest undirectGraphRequest = new MutateGraphRequest();
                // Undirect, transpose and simplify send the same request type with only the
                // mutation strategy set; the endpoint URL alone decides which transformation the
                // server applies.
                undirectGraphRequest.initMutationStrategy(mutationStrategy);

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, undirectGraphRequest, LinkTemplate.UNDIRECT.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> createPartitionedGraph(SessionContext sessionContext, PgxId graphId, PartitionizingStrategy partitionizingStrategy) {
        // The failure is returned as an already failed future rather than thrown, so callers see
        // it the same way as a remote error.
        String message = "Heterogeneizing graphs remotely is not currently supported";
        NotImplementedException exception = new NotImplementedException(message);
        PgxFuture<Graph> breach = PgxFuture.exceptionallyCompletedFuture(exception);
        return breach;
    }

    @Override
    public PgxFuture<Graph> createTransposedGraph(final SessionContext sessionContext, final PgxId graphId, final MutationStrategy mutationStrategy) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final MutateGraphRequest transposeGraphRequest = new MutateGraphRequest();
                transposeGraphRequest.initMutationStrategy(mutationStrategy);

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, transposeGraphRequest, LinkTemplate.TRANSPOSE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> simplifyGraph(final SessionContext sessionContext, final PgxId graphId, final MutationStrategy mutationStrategy) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                MutateGraphRequest simplifyRequest = new MutateGraphRequest();
                simplifyRequest.initMutationStrategy(mutationStrategy);

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, simplifyRequest, LinkTemplate.SIMPLIFY.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> createBipartiteSubgraphFromLeftSet(final SessionContext sessionContext, final PgxId graphId, final Collection<PgxId> nodePropIds, final Collection<PgxId> edgePropIds, final PgxId nodeSetName, final String newGraphName, final String isLeftPropName) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final CreateBipartiteSubgraphRequest bipartiteGraphRequest = new CreateBipartiteSubgraphRequest();
                bipartiteGraphRequest.nodePropIds = nodePropIds;
                bipartiteGraphRequest.edgePropIds = edgePropIds;
                bipartiteGraphRequest.nodeSetName = nodeSetName;
                bipartiteGraphRequest.isLeftPropName = isLeftPropName;
                bipartiteGraphRequest.newGraphName = newGraphName;
                // Left-set and in-degree bipartite requests share one endpoint; the fromLeftSet or
                // fromInDegree flag tells them apart. This variant sets nodeSetName but leaves
                // inPlace at its default.
                bipartiteGraphRequest.fromLeftSet = true;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, bipartiteGraphRequest, LinkTemplate.BIPARTITE_SUBGRAPHS.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> createBipartiteSubgraphFromInDegree(final SessionContext sessionContext, final PgxId graphId, final Collection<PgxId> nodePropIds, final Collection<PgxId> edgePropIds, final String newGraphName, final String isLeftPropName, final boolean inPlace) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final CreateBipartiteSubgraphRequest bipartiteGraphRequest = new CreateBipartiteSubgraphRequest();
                bipartiteGraphRequest.nodePropIds = nodePropIds;
                bipartiteGraphRequest.edgePropIds = edgePropIds;
                bipartiteGraphRequest.isLeftPropName = isLeftPropName;
                bipartiteGraphRequest.newGraphName = newGraphName;
                bipartiteGraphRequest.inPlace = inPlace;
                // This variant sets inPlace but no nodeSetName, unlike the left-set variant, which
                // shares the endpoint.
                bipartiteGraphRequest.fromInDegree = true;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, bipartiteGraphRequest, LinkTemplate.BIPARTITE_SUBGRAPHS.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> createSubgraphFromFilter(final SessionContext sessionContext, final PgxId graphId, final Collection<PgxId> nodePropIds, final Collection<PgxId> edgePropIds, final GraphFilter graphFilter, final String newGraphName) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final CreateSubgraphFromFilterRequest subgraphRequest = new CreateSubgraphFromFilterRequest();
                subgraphRequest.nodePropIds = nodePropIds;
                subgraphRequest.edgePropIds = edgePropIds;
                subgraphRequest.graphFilter = graphFilter;
                subgraphRequest.newGraphName = newGraphName;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, subgraphRequest,
                        LinkTemplate.FROM_FILTER_SUBGRAPHS.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> cloneGraph(final SessionContext sessionContext, final PgxId graphId, final Collection<PgxId> nodePropIds, final Collection<PgxId> edgePropIds, final String newGraphName) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // A clone is a plain MutateRequest with no mutation strategy; only property
                // selection and the new name are sent.
                final MutateRequest cloneRequest = new MutateRequest();
                cloneRequest.nodePropIds = nodePropIds;
                cloneRequest.edgePropIds = edgePropIds;
                cloneRequest.newGraphName = newGraphName;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, cloneRequest, LinkTemplate.CLONE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Object> getRandomEntity(final SessionContext sessionContext, final PgxId graphId, final EntityType entityType) {
        // EDGE decodes the reply as an Edge, and every other entity type decodes it as a Vertex.
        // The marshaler is chosen here, before the request is built, so it must match the
        // entityType query parameter sent below.
        Marshaler<Object> marshaler;
        if (entityType == EntityType.EDGE) {
            marshaler = new GenericMarshaler(Edge.class);
        } else {
            marshaler = new GenericMarshaler(Vertex.class);
        }

        return request(new CoreRequest<Object>(sessionContext, marshaler) {

            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("entityType", entityType.name()));

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers,
                        LinkTemplate.RANDOM_ENTITY.generateUrl(baseUri), queryParams);
            }
        });
    }


    /**
     * Shared by the public getEdgeCount; the caller supplies headers and URL, and this method adds
     * only the direction, id type and wrapped flag as query parameters.
     */
    private PgxFuture<Long> getEdgeCount(final SessionContext sessionContext, final PgxId graphId, final Object node, final Direction direction, final List<NameValuePair> headers, final String url, IdType vertexIdType) {
        final LongMarshaler marshaler = new LongMarshaler();
        return request(new CoreRequest<Long>(sessionContext, (Marshaler) marshaler) {
            @Override
            public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
                final List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("direction", direction.toString()));
                queryParams.add(new BasicNameValuePair("idType", vertexIdType.name()));
                // wrapped is true only when the node is a Vertex object, meaning the server must
                // read the vertex header as JSON rather than as a bare id.
                queryParams.add(new BasicNameValuePair("wrapped", Boolean.toString(node instanceof Vertex)));
                return executor.get(headers, url, queryParams);
            }
        });
    }

    @Override
    public PgxFuture<Either<Collection<Vertex>, Iterable<Object>>> getNeighbors(final SessionContext sessionContext, final PgxId graphId, final Object node, final Direction direction, final IdType vertexIdType) {
        // The reply is always decoded as a List of Vertex, so the result is always the left side
        // of the Either; this class never produces the Iterable right side.
        final GenericCollectionMarshaler genericMarshaler = new GenericCollectionMarshaler(List.class, Vertex.class);

        return request(new CoreRequest<Collection<Vertex>>(sessionContext, genericMarshaler) {
            @Override
            public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
                final List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("direction", direction.toString()));
                queryParams.add(new BasicNameValuePair("idType", vertexIdType.name()));
                queryParams.add(new BasicNameValuePair("wrapped", Boolean.toString(node instanceof Vertex)));

                // A Vertex travels as JSON, and any other node, such as a raw id, as
                // String.valueOf. A null node therefore becomes the text "null", with wrapped set
                // to false.
                final String entityOrIdString = node instanceof Vertex ? JsonUtil.toJson(node) : String.valueOf(node);
                final List<NameValuePair> headers = new HeaderBuilder()
                        .addHeader("x-graph-id", graphId.toString())
                        .addHeader("x-vertex-id", entityOrIdString)
                        .build();
                return executor.get(headers,
                        LinkTemplate.VERTEX_NEIGHBORS.generateUrl(baseUri), queryParams);
            }
        }).thenApply(Either::left);
    }

    @Override
    public PgxFuture<Either<Collection<Edge>, PrimitiveIterator.OfLong>> getEdges(final SessionContext sessionContext, final PgxId graphId, final Object node, final Direction direction) {
        // Like getNeighbors, the result is always the left side of the Either; the
        // PrimitiveIterator side is never filled here.
        final GenericCollectionMarshaler<Edge> genericMarshaler = new GenericCollectionMarshaler(List.class, Edge.class);

        return request(new CoreRequest<Collection<Edge>>(sessionContext, genericMarshaler) {
            @Override
            public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
                final List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("direction", direction.toString()));
                // The id type is fixed to LONG here, unlike getNeighbors, which passes the
                // caller's vertex id type.
                queryParams.add(new BasicNameValuePair("idType", IdType.LONG.name()));
                queryParams.add(new BasicNameValuePair("wrapped", Boolean.toString(node instanceof Vertex)));

                final String entityOrIdString = node instanceof Vertex ? JsonUtil.toJson(node) : String.valueOf(node);
                final List<NameValuePair> headers = new HeaderBuilder()
                        .addHeader("x-graph-id", graphId.toString())
                        .addHeader("x-vertex-id", entityOrIdString)
                        .build();
                return executor.get(headers,
                        LinkTemplate.CONNECTED_EDGES.generateUrl(baseUri), queryParams);
            }
        }).thenApply(Either::left);
    }

    @Override
    public PgxFuture<Long> getEdgeCount(final SessionContext sessionContext, final PgxId graphId, final Object node, final Direction direction) {
        // The vertex header here uses node.toString(), not the JSON form used by getNeighbors, so
        // a null node throws NullPointerException before any request is made.
        final List<NameValuePair> headers = new HeaderBuilder()
                .addHeader("x-graph-id", graphId.toString())
                .addHeader("x-vertex-id", node.toString())
                .build();
        // Edge counts always use IdType.LONG as the id type.
        return getEdgeCount(sessionContext, graphId, node, direction, headers, LinkTemplate.EDGE_COUNT.generateUrl(baseUri), IdType.LONG);
    }


    @Override
    public <V> PgxFuture<V> getEntityFromTable(final SessionContext sessionContext, final PgxId graphId, final String tableName, final EntityType entityType, final IdType idType, final Object key) {
        final HeaderBuilder headerBuilder = new HeaderBuilder()
                .addHeader("x-graph-id", graphId.toString())
                .addHeader("x-table-name", tableName);
        // Switching on a null entityType throws NullPointerException. Any constant other than
        // VERTEX or EDGE throws IllegalEnumConstantException at once, instead of returning a
        // failed future.
        switch (entityType) {
            case VERTEX:
                String url = LinkTemplate.VERTEX_IN_TABLE_SELF.generateUrl(baseUri);
                // The key is sent with String.valueOf, so table lookups always pass a plain
                // textual key and never JSON.
                headerBuilder.addHeader(new BasicNameValuePair("x-vertex-id", String.valueOf(key)));
                return (PgxFuture<V>) getVertex(sessionContext, headerBuilder.build(), url, idType);
            case EDGE:
                String edgeUrl = LinkTemplate.EDGE_IN_TABLE_SELF.generateUrl(baseUri);
                headerBuilder.addHeader(new BasicNameValuePair("x-edge-id", String.valueOf(key)));
                return (PgxFuture<V>) getEdge(sessionContext, headerBuilder.build(), edgeUrl, idType);
            default:
                throw new IllegalEnumConstantException(entityType);
        }
    }

    @Override
    public <V> PgxFuture<V> getEntity(SessionContext sessionContext, final PgxId graphId, final EntityType entityType, final IdType idType, final Object id) {
        final HeaderBuilder headerBuilder = new HeaderBuilder().addHeader("x-graph-id", graphId.toString());
        // Same dispatch as getEntityFromTable, but the endpoint is not table scoped and no
        // x-table-name header is sent.
        switch (entityType) {
            case VERTEX:
                String vertexUrl = LinkTemplate.VERTEX_SELF.generateUrl(baseUri);
                headerBuilder.addHeader("x-vertex-id", String.valueOf(id));
                return (PgxFuture<V>) getVertex(sessionContext, headerBuilder.build(), vertexUrl, idType);
            case EDGE:
                String edgeUrl = LinkTemplate.EDGE_SELF.generateUrl(baseUri);
                headerBuilder.addHeader("x-edge-id", String.valueOf(id));
                return (PgxFuture<V>) getEdge(sessionContext, headerBuilder.build(), edgeUrl, idType);
            default:
                throw new IllegalEnumConstantException(entityType);
        }
    }

    private PgxFuture<Vertex> getVertex(final SessionContext sessionContext, final List<NameValuePair> headers, final String url, final IdType idType) {
        return request(new CoreRequest<Vertex>(sessionContext, (Marshaler) Marshalers.VERTEX_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // A missing id type is reported only when the request executes, with a message
                // stating that the graph has no vertex ids, instead of a NullPointerException from
                // toKey().
                if (idType == null) {
                    throw new IllegalStateException(ErrorMessages.getMessage("GRAPH_MISSING_VERTEX_IDS"));
                }
                // The id type goes to the server as the upper-cased result of toKey(), not as the
                // enum name.
                return executor.get(headers, url, "idType", idType.toKey().toUpperCase());
            }
        });
    }

    private PgxFuture<Edge> getEdge(final SessionContext sessionContext, final List<NameValuePair> headers, final String url, final IdType idType) {
        return request(new CoreRequest<Edge>(sessionContext, (Marshaler) Marshalers.EDGE_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // Unlike getVertex, there is no null check here, so a null idType fails with
                // NullPointerException when the request executes.
                return executor.get(headers, url, "idType", idType.toKey().toUpperCase());
            }
        });
    }


    @Override
    public PgxFuture<Boolean> exists(final SessionContext sessionContext, final PgxId graphId, final EntityType entityType, final IdType idType, final Object id) {
        return request(new CoreRequest<Boolean>(sessionContext, (Marshaler) Marshalers.BOOLEAN_MARSHALER) {
            @Override
            public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
                final List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("entityType", entityType.name()));
                queryParams.add(new BasicNameValuePair("idType", idType.name()));
                queryParams.add(new BasicNameValuePair("key", id.toString()));
                final List<NameValuePair> headers = new HeaderBuilder()
                        .addHeader("x-graph-id", graphId.toString())
                        .build();
                return executor.get(headers, LinkTemplate.EXISTS.generateUrl(baseUri), queryParams);
            }
        });
    }

    @Override
    public PgxFuture<PropertyValue> getPropertyValue(final SessionContext sessionContext, final PgxId graphId,
                                                     final PgxId propertyId, final EntityType entityType,
                                                     final Object key) {
        final ValueMarshaler marshaler = new ValueMarshaler();
        return this.request(new CoreRequest<PropertyValue>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
                final List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("entityType", entityType.name()));
                // keyWrapped tells the server whether x-property-key holds a JSON entity or a bare
                // id, so it must agree with how entityOrIdString is built below.
                boolean isKeyWrapped = key instanceof Entity;
                queryParams.add(new BasicNameValuePair("keyWrapped", Boolean.toString(isKeyWrapped)));

                // The id type comes from the runtime key itself, not from a caller argument, so a
                // wrapped entity and a raw id of the same element may report the same type.
                queryParams.add(new BasicNameValuePair("idType", IdTypeUtils.getElementIdType(key).name()));

                final String entityOrIdString = isKeyWrapped ? JsonUtil.toJson(key) : String.valueOf(key);
                final List<NameValuePair> headers = new HeaderBuilder()
                        .addHeader("x-graph-id", graphId.toString())
                        .addHeader("x-property-name", propertyId.toString())
                        .addHeader("x-property-key", entityOrIdString)
                        .build();

                return executor.get(headers,
                        LinkTemplate.PROPERTY_VALUE_SELF.generateUrl(baseUri), queryParams);
            }
        });
    }
}
