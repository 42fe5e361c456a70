package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.Operation;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.Changes;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.EdgeChanges;
import oracle.pgx.api.internal.EdgeLabel;
import oracle.pgx.api.internal.Entity;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.PgqlRedactionArgument;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.api.internal.VertexChanges;
import oracle.pgx.api.internal.VertexLabels;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.marshalers.PgqlExplainMarshaler;
import oracle.pgx.common.marshalers.PgqlResultSetMarshaler;
import oracle.pgx.common.pojo.AddChangesRequest;
import oracle.pgx.common.pojo.AlterGraphRequest;
import oracle.pgx.common.pojo.BindValueImpl;
import oracle.pgx.common.pojo.BuildGraphRequest;
import oracle.pgx.common.pojo.CreatePgqlResultProxyRequest;
import oracle.pgx.common.pojo.ExecutePreparedStatementRequest;
import oracle.pgx.common.pojo.PgqlExplainRequest;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.IdTypeUtils;
import oracle.pgx.common.util.ChangeTrackingMap;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.RemotePgqlResultSetProxyFactory;
import oracle.pgx.config.EntityProviderConfig;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.IdGenerationStrategy;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.config.OnAddExistingElement;
import oracle.pgx.config.OnInvalidChange;
import oracle.pgx.config.OnRequiredConversion;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A Core whose every operation is sent as an HTTP request to the server at baseUri and returned as
 * a PgxFuture. Operations meant only for the server throw instead.
 */
public class RemoteCoreImpl implements Core {


    private final ClientContext context;

    private final RemotePgqlResultSetProxyFactory pgqlResultSetFactory;

    private final URI baseUri;


    /**
     * A request bound to this client's context and server base address. The marshaler given to it
     * decodes the response into T.
     */
    private abstract class CoreRequest<T> extends AbstractAsyncRequest<T> {
        CoreRequest(SessionContext sessionContext, Marshaler<T> marshaler) {
            super(RemoteCoreImpl.this.context, marshaler, RemoteCoreImpl.this.baseUrl, sessionContext, false);
        }


        @Override
        public final RemoteResponse request()
                            throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
            // This is final, so subclasses supply only the request body and always use the
            // executor from getHttpRequestExecutor.
            return request(getHttpRequestExecutor());
        }


        abstract RemoteResponse request(HttpRequestExecutor httpRequestExecutor)
                        throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
    }

    @Override
    public PgxFuture<PgqlResultSetProxy> executeAnyPreparedStatement(SessionContext sessionContext, final PgxId graphId,
                    final String preparedStatementId, final BindValue[] bindValues) {
        // The raw cast lets the result set marshaler be used where a Marshaler<PgqlResultSetProxy>
        // is expected. The conversion is unchecked, so the marshaler's actual output type must
        // fit.
        Marshaler<PgqlResultSetProxy> marshaler = (Marshaler) new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
                ExecutePreparedStatementRequest req = new ExecutePreparedStatementRequest();
                // The cast checks the runtime type of the array, not of its elements. An array
                // created as BindValue[] fails with ClassCastException even when every element is
                // a BindValueImpl, so callers must pass an array created as BindValueImpl[].
                req.bindValues = (BindValueImpl[]) bindValues;
                req.graphId = graphId;
                // The prepared statement id travels in the x-ps-id header, while the body carries
                // only the bind values and the graph id.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-ps-id",
                                preparedStatementId);
                return httpRequestExecutor.post(headers, req, LinkTemplate.PGQL_PREPARED_STATEMENT_EXECUTE_ANY
                                .generateUrl(baseUri));
            }

        });
    }

    /**
     * This overload binds the explanation to the given graph by setting graphId.
     */
    @Override
    public PgxFuture<Operation> explainPgql(SessionContext sessionContext, final PgxId graphId,
                                            final String pgqlString) {
        Marshaler<Operation> marshaler = (Marshaler) new PgqlExplainMarshaler();
        return request(new CoreRequest<Operation>(sessionContext, marshaler) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
                PgqlExplainRequest req = new PgqlExplainRequest();
                req.pgqlQuery = pgqlString;
                req.graphId = graphId;
                return httpRequestExecutor.post(req, LinkTemplate.PGQL_EXPLAIN.generateUrl(baseUri));
            }
        });
    }


    /**
     * This overload does not set graphId on the request, so the query is explained without naming
     * a graph.
     */
    @Override
    public PgxFuture<Operation> explainPgql(SessionContext sessionContext, final String pgqlString) {
        Marshaler<Operation> marshaler = (Marshaler) new PgqlExplainMarshaler();
        return request(new CoreRequest<Operation>(sessionContext, marshaler) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
                PgqlExplainRequest req = new PgqlExplainRequest();
                req.pgqlQuery = pgqlString;
                return httpRequestExecutor.post(req, LinkTemplate.PGQL_EXPLAIN.generateUrl(baseUri));
            }

        });
    }

    /**
     * A client never computes graph ids from a query, so this always throws IllegalStateException.
     */
    @Override
    public PgxFuture<PgxId[]> extractGraphIds(SessionContext sessionContext, PgxId selfGraphId,
                    String pgqlString) {
        throw new IllegalStateException("extractGraphIds(..) should not be called from clients");
    }

    /**
     * Redaction queries are not offered through the remote client, so this always throws
     * IllegalStateException.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> queryPgqlForRedaction(SessionContext sessionContext,
                    PgqlRedactionArgument redactionArgument) {
        throw new IllegalStateException("queryPgqlForRedaction(..) should not be called from clients");
    }


    /**
     * A POST that sends the result set id creates a proxy for an existing result set and returns
     * it.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> getPgqlResultSet(SessionContext sessionContext, final String resultSetId) {
        Marshaler<PgqlResultSetProxy> marshaler =
                        (Marshaler) new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor)
                            throws IOException, ExecutionException {
                CreatePgqlResultProxyRequest request = new CreatePgqlResultProxyRequest();
                request.resultSetId = resultSetId;
                return httpRequestExecutor.post(request, LinkTemplate.PGQL_RESULT_PROXIES.generateUrl(baseUri));
            }

        });
    }

    @Override
    public PgxFuture<FrameMetaData> createFrameFromPgqlResult(SessionContext sessionContext, final String resultSetId) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
                // The proxy id goes in a header, and the POST carries no body.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-proxy-id", resultSetId);
                return httpRequestExecutor.post(headers, LinkTemplate.PGQL_RESULT_PROXY_TO_FRAME.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> destroyPgqlResultSet(SessionContext sessionContext, final String resultSetId) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor)
                            throws IOException, ExecutionException {
                // Deletion identifies the result set only by the x-result-set-id header, and a
                // successful call yields no value.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-result-set-id", resultSetId);
                return httpRequestExecutor.delete(headers, LinkTemplate.PGQL_QUERY_RESULT_SELF.generateUrl(baseUri));
            }

        });
    }

    @Override
    public PgxFuture<Void> destroyPreparedStatement(SessionContext sessionContext, final String statementId) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
                // Deletion identifies the prepared statement only by the x-ps-id header.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-ps-id",
                                statementId);
                return httpRequestExecutor.delete(headers, LinkTemplate.PGQL_PREPARED_STATEMENT.generateUrl(baseUri));
            }

        });
    }

    @Override
    public PgxFuture<VertexLabels> getVertexLabels(SessionContext sessionContext,
                                                   PgxId graph, Object vertexKeyOrEntity) {
        GenericMarshaler genericMarshaler = new GenericMarshaler(VertexLabels.class);
        return getLabels(sessionContext, graph, vertexKeyOrEntity, true, genericMarshaler);
    }

    @Override
    public PgxFuture<EdgeLabel> getEdgeLabel(SessionContext sessionContext,
                                             PgxId graph, Object edgeKeyOrEntity) {
        GenericMarshaler genericMarshaler = new GenericMarshaler(EdgeLabel.class);
        return getLabels(sessionContext, graph, edgeKeyOrEntity, false, genericMarshaler);
    }


    /**
     * The vertexLabels flag selects both the URL template and the header name used for the key.
     * The marshaler decides whether the result is decoded as VertexLabels or as EdgeLabel.
     */
    private <T> PgxFuture<T> getLabels(SessionContext sessionContext,
                            final PgxId graphId,
                            final Object key,
                            final boolean vertexLabels,
                            final Marshaler<T> marshaler) {
        return request(new CoreRequest<T>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {

                // An Entity key is sent as JSON and flagged with keyWrapped=true, so that the
                // server reads the header value as JSON rather than as a raw id.
                boolean isKeyWrapped = key instanceof Entity;
                Object id = isKeyWrapped ? JsonUtil.toJson(key) : key;
                // The idType parameter is taken from the key as passed, whether it is a wrapped
                // entity or a raw id.
                String keyType = IdTypeUtils.getElementIdType(key).name();
                List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("idType", keyType));
                queryParams.add(new BasicNameValuePair("keyWrapped",
                    Boolean.toString(isKeyWrapped)));

                LinkTemplate template = vertexLabels ? LinkTemplate.VERTEX_LABEL_SELF : LinkTemplate.EDGE_LABEL_SELF;
                HeaderBuilder headerBuilder = new HeaderBuilder();
                if (vertexLabels) {
                    // String.valueOf turns a null id into the text "null", so a null key is sent
                    // rather than rejected here.
                    headerBuilder.addHeader(new BasicNameValuePair("x-vertex-id", String.valueOf(id)));
                } else {
                    headerBuilder.addHeader(new BasicNameValuePair("x-edge-id", String.valueOf(id)));
                }
                // graphId.toString() throws NullPointerException for a null graph id when the
                // request runs, not when the future is created.
                headerBuilder.addHeader(new BasicNameValuePair("x-graph-id", graphId.toString()));
                return httpRequestExecutor.get(headerBuilder.build(), template.generateUrl(baseUri), queryParams);
            }
        });
    }

    @Override
    public PgxFuture<Vertex> getVertexFromEdge(SessionContext sessionContext,
                                               PgxId graphId, Object edgeIdOrEntity, final Direction direction) {
        return request(new CoreRequest<Vertex>(sessionContext, (Marshaler) Marshalers.VERTEX_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {

                List<NameValuePair> queryParams = new ArrayList<>();
                // direction.toString() throws NullPointerException for a null direction when the
                // request body is built.
                queryParams.add(new BasicNameValuePair("direction", direction.toString()));
                // This flag must match the encoding chosen for the x-edge-id header below. When it
                // is true the header holds JSON, and otherwise it holds the plain id.
                queryParams.add(new BasicNameValuePair("wrapped", Boolean.toString(edgeIdOrEntity instanceof Edge)));


                // If edge entity passed in rather than edge id,
                // convert to json. Otherwise, just pass edge id.
                String entityOrIdString = (edgeIdOrEntity instanceof Edge)
                                ? JsonUtil.toJson(edgeIdOrEntity) : String.valueOf(edgeIdOrEntity);

                final List<NameValuePair> headers = new HeaderBuilder()
                                .addHeader("x-graph-id", graphId.toString())
                                .addHeader("x-edge-id", entityOrIdString)
                                .build();
                return httpRequestExecutor.get(headers,
                                LinkTemplate.VERTEX_FROM_EDGE.generateUrl(baseUri), queryParams);
            }
        });
    }

    

    @Override
    public <VID> PgxFuture<Void> addChanges(SessionContext sessionContext,
                                        final String changeSetName, final List<ChangeTrackingMap.ChangeSetEntry<VID, VertexChanges>> vertexChanges,
                                        final List<ChangeTrackingMap.ChangeSetEntry<Object, EdgeChanges>> edgeChanges, final PgxId oldGraphId,
                                        final OnAddExistingElement addExistingVertexPolicy,
                                        final OnAddExistingElement addExistingEdgePolicy,
                                        final OnInvalidChange invalidChangePolicy,
                                        final OnRequiredConversion requiredConversionPolicy,
                                        final IdGenerationStrategy vertexIdGenerationStrategy,
                                        final IdGenerationStrategy edgeIdGenerationStrategy) {
        // The batch size is read from the client configuration on every call, so a changed
        // configuration applies to the next addChanges call.
        int uploadBatchSize = context.getConfig().getUploadBatchSize();
        final String url = LinkTemplate.CHANGES.generateUrl(baseUri);
        int numVertexChanges = vertexChanges.size();
        int numEdgeChanges = edgeChanges.size();
        // The id type and both property type maps are derived once from all changes, not per
        // batch. Every batch then carries the same maps and id type, including batches that hold
        // only edges or only vertices.
        final IdType idType = Changes.extractVertexIdType(vertexChanges, edgeChanges);
        final Map<String, PropertyType> vertexPropertyTypes = Changes.extractPropertyType(vertexChanges);
        final Map<String, PropertyType> edgePropertyTypes = Changes.extractPropertyType(edgeChanges);
        // The comparison is strict, so a total equal to the batch size takes the batched path.
        // With a batch size of 1000, 600 vertex and 300 edge changes (900) go in one request,
        // while 600 and 400 (1000) are split. A batch size of zero or below always takes the
        // batched path, because both list sizes are at least zero.
        if (numVertexChanges + numEdgeChanges < uploadBatchSize) {
            return uploadChangesBatch(url, sessionContext, changeSetName, vertexChanges, edgeChanges, oldGraphId,
                            addExistingVertexPolicy, addExistingEdgePolicy, invalidChangePolicy,
                            requiredConversionPolicy, vertexPropertyTypes, edgePropertyTypes, idType,
                            vertexIdGenerationStrategy, edgeIdGenerationStrategy);
        } else {
            return this.asyncRequest(() -> {
                PgxFuture<Void> vertexBatches = BatchedUploader.uploadBatched(uploadBatchSize, vertexChanges,
                                RemoteCoreImpl::isRequestSizeTooLargeExceptionMessage,
                                changeSetEntries -> uploadChangesBatch(url, sessionContext, changeSetName,
                                                changeSetEntries, Collections.emptyList(), oldGraphId,
                                                addExistingVertexPolicy, addExistingEdgePolicy, invalidChangePolicy,
                                                requiredConversionPolicy, vertexPropertyTypes, edgePropertyTypes,
                                                idType, vertexIdGenerationStrategy, edgeIdGenerationStrategy));
                // The edge batches are requested without waiting on vertexBatches, so this code
                // imposes no order between vertex and edge uploads.
                PgxFuture<Void> edgeBatches = BatchedUploader.uploadBatched(uploadBatchSize, edgeChanges,
                                RemoteCoreImpl::isRequestSizeTooLargeExceptionMessage,
                                changeSetEntries -> uploadChangesBatch(url, sessionContext, changeSetName,
                                                Collections.emptyList(), changeSetEntries, oldGraphId,
                                                addExistingVertexPolicy, addExistingEdgePolicy, invalidChangePolicy,
                                                requiredConversionPolicy, vertexPropertyTypes, edgePropertyTypes,
                                                idType, vertexIdGenerationStrategy, edgeIdGenerationStrategy));
                // allOf joins the two batch futures, so a failure in either one is reflected in
                // the combined future.
                return PgxFuture.allOf(Arrays.asList(new PgxFuture[]{vertexBatches, edgeBatches}));
            }).thenCompose(x -> x);
        }
    }

    /**
     * This sends one PATCH to the changes URL carrying the given slice of changes along with all
     * the policies and type maps. It is used both for the single request and for each batch.
     */
    private <VID> PgxFuture<Void> uploadChangesBatch(final String url, final SessionContext sessionContext,
                                                    final String changeSetName,
                                                    final List<ChangeTrackingMap.ChangeSetEntry<VID, VertexChanges>> vertexChanges,
                                                    final List<ChangeTrackingMap.ChangeSetEntry<Object, EdgeChanges>> edgeChanges, final PgxId graphId,
                                                    final OnAddExistingElement addExistingVertexPolicy,
                                                    final OnAddExistingElement addExistingEdgePolicy,
                                                    final OnInvalidChange invalidChangePolicy,
                                                    final OnRequiredConversion conversionPolicy,
                                                    final Map<String, PropertyType> vertexPropertyTypes,
                                                    final Map<String, PropertyType> edgePropertyTypes,
                                                    final IdType vertexIdType,
                                                    final IdGenerationStrategy vertexIdGenerationStrategy,
                                                    final IdGenerationStrategy edgeIdGenerationStrategy) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {

            @Override
            RemoteResponse request(HttpRequestExecutor httpRequestExecutor)
                            throws IOException, ExecutionException {
                AddChangesRequest addChangesRequest = new AddChangesRequest();
                addChangesRequest.changeSetName = changeSetName;
                addChangesRequest.vertexChanges = vertexChanges;
                addChangesRequest.edgeChanges = edgeChanges;
                addChangesRequest.vertexPropTypes = vertexPropertyTypes;
                addChangesRequest.edgePropTypes = edgePropertyTypes;
                addChangesRequest.vertexIdType = vertexIdType;
                addChangesRequest.graphId = graphId;
                addChangesRequest.addExistingVertexPolicy = addExistingVertexPolicy;
                addChangesRequest.addExistingEdgePolicy = addExistingEdgePolicy;
                addChangesRequest.invalidChangePolicy = invalidChangePolicy;
                addChangesRequest.conversionPolicy = conversionPolicy;
                addChangesRequest.vertexIdGenerationStrategy = vertexIdGenerationStrategy;
                addChangesRequest.edgeIdGenerationStrategy = edgeIdGenerationStrategy;
                return httpRequestExecutor.patch(addChangesRequest, url);
            }
        });
    }

    /**
     * The caller supplies the new graph's name and the type maps, and the server builds the graph
     * from the named change set of the given graph.
     */
    @Override
    public PgxFuture<Graph> buildGraph(final SessionContext sessionContext,
                                  final PgxId graphId, final String changeSetName,
                                  final IdType vertexIdType,
                                  final Map<String, PropertyType> vertexPropertyTypes,
                                  final Map<String, PropertyType> edgePropertyTypes, final String newGraphName,
                                  final GraphBuilderConfig config, final String dataSourceVersion) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {

            @Override
            RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
                BuildGraphRequest buildGraphRequest = new BuildGraphRequest();
                buildGraphRequest.changeSetName = changeSetName;
                buildGraphRequest.oldGraphId = graphId;
                buildGraphRequest.vertexIdType = vertexIdType;
                buildGraphRequest.vertexPropTypes = vertexPropertyTypes;
                buildGraphRequest.edgePropTypes = edgePropertyTypes;
                buildGraphRequest.newGraphName = newGraphName;
                buildGraphRequest.config = config;
                buildGraphRequest.dataSourceVersion = dataSourceVersion;
                return httpRequestExecutor.post(buildGraphRequest,
                                LinkTemplate.BUILD_GRAPH.generateUrl(baseUri));
            }
        });
    }

  /**
   * This builds a new snapshot from the change set named here. Unlike buildGraph, the caller
   * cannot choose a name.
   */
  @Override
  public PgxFuture<Graph> buildNewGraphSnapshot(final SessionContext sessionContext,
      final PgxId graphId, final String changeSetName,
      final IdType vertexIdType,
      final Map<String, PropertyType> vertexPropertyTypes,
      final Map<String, PropertyType> edgePropertyTypes,
      final GraphBuilderConfig config,
      final String dataSourceVersion) {
    return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {

      @Override
      RemoteResponse request(HttpRequestExecutor httpRequestExecutor)
          throws IOException, ExecutionException {
        BuildGraphRequest buildGraphRequest = new BuildGraphRequest();
        buildGraphRequest.changeSetName = changeSetName;
        buildGraphRequest.oldGraphId = graphId;
        buildGraphRequest.vertexIdType = vertexIdType;
        buildGraphRequest.vertexPropTypes = vertexPropertyTypes;
        buildGraphRequest.edgePropTypes = edgePropertyTypes;
        // The snapshot request always leaves the new graph name null, and it differs from
        // buildGraph only in that and in the target URL.
        buildGraphRequest.newGraphName = null;
        buildGraphRequest.config = config;
        buildGraphRequest.dataSourceVersion = dataSourceVersion;
        return httpRequestExecutor.post(buildGraphRequest, LinkTemplate.BUILD_GRAPH_SNAPSHOT.generateUrl(baseUri));
      }
    });
  }

    /**
     * Added providers arrive as LinkedHashMap, so their iteration follows insertion order. Each
     * map is converted with the session context before it is sent, and the removed providers are
     * sent as given.
     */
    @Override
    public PgxFuture<Graph> alterGraph(SessionContext sessionContext,
                                       final PgxId oldGraphId, final String newGraphName,
                                       final boolean cascadeEdgeProviderRemovals,
                                       final LinkedHashMap<String, EntityProviderConfig> addedVertexProviders,
                                       final LinkedHashMap<String, EntityProviderConfig> addedEdgeProviders,
                                       final LinkedHashMap<String, EntityProviderConfig> addedEmptyVertexProviders,
                                       final LinkedHashMap<String, EntityProviderConfig> addedEmptyEdgeProviders,
                                       final Set<String> removedVertexProviders, final Set<String> removedEdgeProviders,
                                       final String dataSourceVersion) {
        {
            return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
                @Override
                RemoteResponse request(HttpRequestExecutor httpRequestExecutor)
                                throws IOException, ExecutionException {
                    AlterGraphRequest alterGraphRequest = new AlterGraphRequest();
                    alterGraphRequest.oldGraphId = oldGraphId;
                    alterGraphRequest.newGraphName = newGraphName;
                    alterGraphRequest.cascadeEdgeProviderRemovals = cascadeEdgeProviderRemovals;
                    alterGraphRequest.addedVertexProviders = toEntityProviderConfigContainer(sessionContext,
                                    addedVertexProviders);
                    alterGraphRequest.addedEdgeProviders = toEntityProviderConfigContainer(sessionContext,
                                    addedEdgeProviders);
                    alterGraphRequest.addedEmptyVertexProviders = toEntityProviderConfigContainer(sessionContext,
                                    addedEmptyVertexProviders);
                    alterGraphRequest.addedEmptyEdgeProviders = toEntityProviderConfigContainer(sessionContext,
                                    addedEmptyEdgeProviders);
                    alterGraphRequest.removedVertexProviders = removedVertexProviders;
                    alterGraphRequest.removedEdgeProviders = removedEdgeProviders;
                    alterGraphRequest.dataSourceVersion = dataSourceVersion;
                    return httpRequestExecutor.post(alterGraphRequest, LinkTemplate.ALTER_GRAPH.generateUrl(baseUri));
                }

            });
        }
    }

}
