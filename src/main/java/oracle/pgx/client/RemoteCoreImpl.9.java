package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.api.internal.PropertyValue;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.marshalers.MapProxyMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.marshalers.PgqlResultSetMarshaler;
import oracle.pgx.common.marshalers.PreparedStatementMarshaler;
import oracle.pgx.common.marshalers.PropertyTypedObjectMarshaler;
import oracle.pgx.common.pojo.BindValueImpl;
import oracle.pgx.common.pojo.CloneCollectionRequest;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.pojo.CreateMapProxyRequest;
import oracle.pgx.common.pojo.CreateSparsifiedSubgraphRequest;
import oracle.pgx.common.pojo.ExecutePreparedStatementRequest;
import oracle.pgx.common.pojo.ModifyCollectionRequest;
import oracle.pgx.common.pojo.PgqlCloneAndExecuteRequest;
import oracle.pgx.common.pojo.PgqlQueryRequest;
import oracle.pgx.common.pojo.PrepareStatementRequest;
import oracle.pgx.common.pojo.PropertyValuesPatchRequest;
import oracle.pgx.common.pojo.TypedMapEntry;
import oracle.pgx.common.pojo.TypedObject;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.PropertyTypeUtils;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.RemoteMapProxyFactory;
import oracle.pgx.common.util.RemotePgqlResultSetProxyFactory;
import oracle.pgx.common.util.RemotePreparedStatementProxyFactory;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.config.internal.PgqlOption;

import org.apache.http.NameValuePair;

/**
 * Client-side Core that turns each operation into an asynchronous HTTP request against baseUri.
 * Results are decoded by the marshaler chosen for each call.
 */
public class RemoteCoreImpl implements Core {

    private final ClientContext context;
    private final URI baseUri;
    private final RemoteMapProxyFactory mapProxyFactory;
    private final RemotePgqlResultSetProxyFactory pgqlResultSetFactory;
    private final RemotePreparedStatementProxyFactory preparedStatementProxyFactory;

    /**
     * Every core call builds its HTTP request in a subclass of this class, against the shared
     * client context and session. The boolean passed to the super constructor is always false for
     * these requests.
     */
    private abstract class CoreRequest<T> extends AbstractAsyncRequest<T> {
        CoreRequest(SessionContext sessionContext, Marshaler<T> marshaler) {
            super(RemoteCoreImpl.this.context, marshaler, baseUrl, sessionContext, false);
        }


        @Override
        public final RemoteResponse request()
                throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
            // This is final so that subclasses supply only the executor-based variant, and the
            // executor is always obtained in this one place.
            return request(getHttpRequestExecutor());
        }

        abstract RemoteResponse request(HttpRequestExecutor executor)
                throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
    }

    private <V> PgxFuture<Void> uploadPropertyBatch(SessionContext sessionContext,
            PgxId graphId,
            PgxId propertyId,
            Map<Object,V> values,
            EntityType entityType,
            V defaultVal) {
        // The raw Marshaler cast fits the shared untyped marshaler constant to the Void result
        // type. The same pattern recurs below for the other shared marshalers.
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PropertyValuesPatchRequest request = new PropertyValuesPatchRequest();
                request.entityType = entityType;

                List<PropertyValue> items = new ArrayList<>();
                // Entries are copied into the list in the map's own iteration order, one
                // PropertyValue per key.
                values.forEach(
                        (key, value) -> items.add(PropertyValue.wrap(key,value))
                );
                // The default value is wrapped with a null key, since it applies to no single
                // entity.
                request.defaultValue = PropertyValue.wrap(null, defaultVal);
                request.items = items;
                // The graph and the property are named in headers, and the values travel in the
                // PATCH body.
                List<NameValuePair> headers = new HeaderBuilder()
                        .addHeader("x-graph-id", graphId.toString())
                        .addHeader("x-property-name", propertyId.toString()).build();
                return executor.patch(headers, request,
                        LinkTemplate.PROPERTY_VALUES.generateUrl(baseUri));
            }
        });
    }

    @Override
    public <E> PgxFuture<PgxId> addAllToCollection(SessionContext sessionContext,
            PgxId collectionId,
            Collection<E> source) {
        return modifyCollection(sessionContext, collectionId, source, false);
    }

    @Override
    public <E> PgxFuture<PgxId> removeAllFromCollection(SessionContext sessionContext,
            PgxId collectionId,
            Collection<E> source) {
        return modifyCollection(sessionContext, collectionId, source, true);
    }

    private PgxFuture<PgxId> modifyCollection(SessionContext sessionContext,
            PgxId colName,
            Collection<?> givenSource,
            boolean remove) {
        String url = LinkTemplate.COLLECTION_ELEMENTS.generateUrl(baseUri);

        // A null source is treated as an empty collection, never as an error.
        Collection<?> source = givenSource == null ? Collections.emptyList() : givenSource;
        // uploadBatchSize must be positive. With zero, a non-empty source never advances the
        // iterator in the batching loop below, and the loop never ends.
        int uploadBatchSize = context.getConfig().getUploadBatchSize();

        // Empty and null sources take this branch too, so even an empty modification sends one
        // request, with a null valueType.
        if (source.size() <= uploadBatchSize) {
            return uploadModifyCollectionBatch(url, sessionContext, colName, source, remove);
        }

        // larger collections are uploaded in batches of at most uploadBatchSize elements
        return asyncRequest(() -> {
            Iterator<?> sourceIterator = source.iterator();
            List<Object> sourceList = new ArrayList<>(uploadBatchSize);
            PgxId lastResult = null;

            while (sourceIterator.hasNext()) {
                while (sourceList.size() < uploadBatchSize && sourceIterator.hasNext()) {
                    Object item = sourceIterator.next();
                    sourceList.add(item);
                }
                // Batches run one after another because get() blocks until each finishes. With
                // batch size 1000 and 2500 elements, three requests of 1000, 1000 and 500 are
                // sent, and only the id from the third is returned. If a batch fails, get()
                // throws, earlier batches have already been sent and later ones are not sent.
                lastResult = uploadModifyCollectionBatch(url, sessionContext, colName, sourceList, remove).get();
                // The list is reused for the next batch. It is cleared only after get() returns,
                // because the batch request serializes sourceList when it runs.
                sourceList.clear();
            }

            return lastResult;
        });
    }

    private PgxFuture<PgxId> uploadModifyCollectionBatch(String url, SessionContext sessionContext,
            PgxId colName, Collection<?> items, boolean remove) {
        return request(new CoreRequest<PgxId>(sessionContext, (Marshaler) Marshalers.PGX_ID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                ModifyCollectionRequest request = new ModifyCollectionRequest();
                request.values = JsonUtil.toJson(items);
                PropertyType valueType = null;
                // The value type comes from the first element only, so every element is assumed to
                // have that type. An empty batch sends a null valueType.
                if (items.size() > 0) {
                    Object firstElement = items.iterator().next();
                    valueType = PropertyTypeUtils.getElementPropertyType(firstElement);
                }
                request.valueType = valueType;
                request.remove = remove;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-collection-name", colName.toString());

                String fullUrl =
                        LinkTemplate.COLLECTION_ELEMENTS.generateUrl(baseUri);

                return executor.patch(headers, request, fullUrl);
            }
        });
    }

    @Override
    public PgxFuture<PgxId> clearCollection(SessionContext sessionContext, PgxId collectionId) {
        return request(new CoreRequest<PgxId>(sessionContext, (Marshaler) Marshalers.PGX_ID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // Clearing sends a DELETE on the collection elements endpoint for the named
                // collection, with no body.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-collection-name", collectionId.toString());
                return executor
                        .delete(headers, LinkTemplate.COLLECTION_ELEMENTS.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<CollectionInfo> cloneCollection(SessionContext sessionContext,
            PgxId collectionId,
            String newName) {
        return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // The source collection is named in the header, and the new name goes in the POST
                // body.
                CloneCollectionRequest collectionRequest = new CloneCollectionRequest();
                collectionRequest.newCollectionName = newName;
                List<NameValuePair> headers =
                        HeaderBuilder.singleHeader("x-collection-name", collectionId.toString());
                return executor
                        .post(headers, collectionRequest,
                                LinkTemplate.COLLECTION_CLONE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<CollectionInfo> toMutableCollection(SessionContext sessionContext,
                                                       PgxId collectionId,
                                                       String newName) {
        // The body and the header match cloneCollection; only the target endpoint differs.
        return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CloneCollectionRequest collectionRequest = new CloneCollectionRequest();
                collectionRequest.newCollectionName = newName;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-collection-name", collectionId.toString());
                return executor.post(headers,
                        collectionRequest,
                        LinkTemplate.COLLECTION_TO_MUTABLE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Boolean> isCollectionMutable(SessionContext sessionContext,
                                                              PgxId collectionId) {
        return request(new CoreRequest<Boolean>(sessionContext, (Marshaler) Marshalers.BOOLEAN_MARSHALER) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers =
                        HeaderBuilder.singleHeader("x-collection-name", collectionId.toString());
                // A read-only check, so it uses GET with the collection named in a header.
                return executor.get(headers,
                        LinkTemplate.COLLECTION_IS_MUTABLE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public <K, V> PgxFuture<MapProxy<K, V>> getMapProxy(SessionContext sessionContext, String mapName) {
        // The marshaler is bound to this session, so the proxy it produces belongs to the calling
        // session.
        MapProxyMarshaler<K, V> marshaler = new MapProxyMarshaler<>(sessionContext, mapProxyFactory);
        return request(new CoreRequest<MapProxy<K, V>>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {

                CreateMapProxyRequest request = new CreateMapProxyRequest();
                request.mapName = mapName;

                // Unlike the other calls, this POST carries no headers; the map is named only in
                // the body.
                return executor.post(request, LinkTemplate.MAP_PROXIES_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> createSparsifiedSubgraph(SessionContext sessionContext,
                                                     PgxId graphId,
                                                     Collection<PgxId> nodePropIds,
                                                     Collection<PgxId> edgePropIds,
                                                     double e,
                                                     String newGraphName) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreateSparsifiedSubgraphRequest subgraphRequest = new CreateSparsifiedSubgraphRequest();
                subgraphRequest.nodePropIds = nodePropIds;
                subgraphRequest.edgePropIds = edgePropIds;
                subgraphRequest.newGraphName = newGraphName;
                // e is passed through unchanged; this client applies no range check to it.
                subgraphRequest.e = e;

                // The source graph is named in a header, and the property ids and the new name go
                // in the body.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers,
                        subgraphRequest,
                        LinkTemplate.SPARSIFIED_SUBGRAPHS.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Boolean> removeMapEntry(SessionContext sessionContext, String mapName, Object key) {
        return request(new CoreRequest<Boolean>(sessionContext, (Marshaler) Marshalers.BOOLEAN_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // The key goes in the body as JSON with its element type, so the server can match
                // it against typed map keys.
                PropertyType keyType = PropertyTypeUtils.getElementPropertyType(key);
                TypedObject mapEntryKey = new TypedObject(keyType, JsonUtil.toJson(key));
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-map-name", mapName);
                return executor
                        .patch(headers, mapEntryKey, LinkTemplate.MAP_ENTRIES.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Object> setMapEntry(SessionContext sessionContext, String mapName, Object key, Object value) {
        Marshaler<?> marshaler = new PropertyTypedObjectMarshaler();
        return request(new CoreRequest<Object>(sessionContext, (Marshaler) marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {

                // The key is sent twice: as text in the x-map-key header, where a null key becomes
                // "null", and typed in the body alongside the value.
                List<NameValuePair> headers = new HeaderBuilder()
                        .addHeader("x-map-name", mapName)
                        .addHeader("x-map-key", String.valueOf(key)).build();
                // Key and value types are worked out separately, so a map entry can pair different
                // key and value types.
                PropertyType keyType = PropertyTypeUtils.getElementPropertyType(key);
                PropertyType valueType = PropertyTypeUtils.getElementPropertyType(value);
                TypedMapEntry typedMapEntry = new TypedMapEntry(key, value, keyType, valueType);
                
                return executor.put(headers,
                        LinkTemplate.MAP_ENTRY_SELF.generateUrl(baseUri),
                        typedMapEntry);
            }
        });
    }

    @Override
    public PgxFuture<PgqlResultSetProxy> queryPgql(SessionContext sessionContext, PgxId graphId,
                                                 String pgqlString) {
        // The no-option overload passes an empty list, while the graph-less overload below passes
        // null. Both go through the same defaults resolution.
        return queryPgql(sessionContext, graphId, pgqlString, Collections.emptyList());
    }

    @Override
    public PgxFuture<PgqlResultSetProxy> queryPgql(SessionContext sessionContext, PgxId graphId,
                                                 String pgqlString, List<PgqlOption> pgqlOptions) {
        // Options are resolved once, when the call is made, rather than each time the request
        // runs.
        final List<PgqlOption> finalPgqlOptions = PgqlOption.getClientPgqlOptionsWithDefaults(pgqlOptions);
        Marshaler<PgqlResultSetProxy> marshaler =
                (Marshaler) new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PgqlQueryRequest req = new PgqlQueryRequest();
                req.pgqlQuery = pgqlString;
                req.graphId = graphId;
                setPgqlRequestAccordingToQueryOptions(req, finalPgqlOptions);

                return executor.post(
                        req, LinkTemplate.PGQL_RUN.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<PgqlResultSetProxy> queryPgql(SessionContext sessionContext, String pgqlString) {
        return queryPgql(sessionContext, pgqlString, null);
    }

    @Override
    public PgxFuture<PgqlResultSetProxy> queryPgql(SessionContext sessionContext, String pgqlString,
                                                 List<PgqlOption> pgqlOptions) {
        final List<PgqlOption> finalPgqlOptions = PgqlOption.getClientPgqlOptionsWithDefaults(pgqlOptions);
        Marshaler<PgqlResultSetProxy> marshaler =
                (Marshaler) new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PgqlQueryRequest req = new PgqlQueryRequest();
                req.pgqlQuery = pgqlString;
                // No graphId is set on this request, unlike the overload that takes a graph.
                setPgqlRequestAccordingToQueryOptions(req, finalPgqlOptions);

                return executor.post(
                        req, LinkTemplate.PGQL_RUN.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<PgqlResultSetProxy> executePgql(SessionContext sessionContext, PgxId graphId,
                                                   String pgqlString, List<PgqlOption> pgqlOptions) {
        final List<PgqlOption> finalPgqlOptions = PgqlOption.getClientPgqlOptionsWithDefaults(pgqlOptions);
        Marshaler<PgqlResultSetProxy> marshaler =
                (Marshaler) new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PgqlQueryRequest req = new PgqlQueryRequest();
                req.pgqlQuery = pgqlString;
                req.graphId = graphId;
                setPgqlRequestAccordingToQueryOptions(req, finalPgqlOptions);

                // This uses the same request shape as queryPgql but posts to the execute endpoint
                // instead of the run endpoint.
                return executor.post(
                        req, LinkTemplate.PGQL_EXECUTE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Graph> cloneAndExecutePgql(SessionContext sessionContext, PgxId graphId,
            String pgqlString,
            String newGraphName,
            List<PgqlOption> pgqlOptions) {
        final List<PgqlOption> finalPgqlOptions = PgqlOption.getClientPgqlOptionsWithDefaults(pgqlOptions);
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // PgqlCloneAndExecuteRequest is passed to setPgqlRequestAccordingToQueryOptions,
                // which takes a PgqlQueryRequest, so the same option handling and defaults apply.
                PgqlCloneAndExecuteRequest req = new PgqlCloneAndExecuteRequest();
                req.pgqlQuery = pgqlString;
                req.newGraphName = newGraphName;
                req.graphId= graphId;
                setPgqlRequestAccordingToQueryOptions(req, finalPgqlOptions);
                return executor.post(req, LinkTemplate.PGQL_CLONE_AND_EXECUTE.generateUrl(baseUri));
            }
        });
    }

    public PgxFuture<Graph> cloneAndExecutePgql(SessionContext sessionContext, PgxId graphId,
                                                String pgqlString,
                                                List<PgqlOption> pgqlOptions) {
        // The new graph name is left null here.
        return cloneAndExecutePgql(sessionContext, graphId, pgqlString, null, pgqlOptions);
    }

    /**
     * Copies client PGQL options onto the request. Afterwards both mode fields are always
     * non-null.
     */
    private static void setPgqlRequestAccordingToQueryOptions(PgqlQueryRequest req,
            List<PgqlOption> finalPgqlOptions) {
        // Options are applied in list order, so a later option of the same kind overwrites an
        // earlier one. Any option class other than the two handled here throws
        // IllegalStateException while the request is being built.
        for (PgqlOption pgqlOption : finalPgqlOptions) {
            if (pgqlOption instanceof PgqlOption.PgqlSchemaStrictnessOption) {
                PgqlOption.PgqlSchemaStrictnessOption schemaStrictnessOption =
                        (PgqlOption.PgqlSchemaStrictnessOption) pgqlOption;
                req.schemaStrictnessMode = schemaStrictnessOption.isStrictSchemaMode();
            } else if (pgqlOption instanceof PgqlOption.PgqlLazyResultSetEvaluationOption) {
                PgqlOption.PgqlLazyResultSetEvaluationOption lazyResultSetEvaluationOption =
                        (PgqlOption.PgqlLazyResultSetEvaluationOption) pgqlOption;
                req.lazyEvaluationMode = lazyResultSetEvaluationOption.isLazyEvaluationMode();
            } else {
                throw new IllegalStateException("Unknown PGQL option passed: " + pgqlOption);
            }
        }
        // null means default option
        if (req.schemaStrictnessMode == null) {
            // default schema strictness is STRICT on the client side
            req.schemaStrictnessMode = true;
        }
        if (req.lazyEvaluationMode == null) {
            // default lazy evaluation is false on the client side
            req.lazyEvaluationMode = false;
        }
    }

    @Override
    public PgxFuture<PreparedStatementProxy> preparePgql(SessionContext sessionContext, PgxId graphId, String pgqlString) {
        // A new marshaler is made per call, so each returned proxy is tied to the given session.
        PreparedStatementMarshaler marshaler = new PreparedStatementMarshaler(sessionContext,
                preparedStatementProxyFactory);
        return request(new CoreRequest<PreparedStatementProxy>(sessionContext, (Marshaler) marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PrepareStatementRequest request = new PrepareStatementRequest();
                request.queryWithBindVariables = pgqlString;
                request.graphId = graphId;
                return executor.post(
                        request,
                        LinkTemplate.PGQL_PREPARE.generateUrl(baseUri)
                );
            }
        });
    }

    @Override
    public PgxFuture<PreparedStatementProxy> preparePgql(SessionContext sessionContext, String pgqlString) {
        PreparedStatementMarshaler marshaler = new PreparedStatementMarshaler(sessionContext,
                preparedStatementProxyFactory);
        return request(new CoreRequest<PreparedStatementProxy>(sessionContext, (Marshaler) marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PrepareStatementRequest request = new PrepareStatementRequest();
                // The graph-less variant leaves graphId unset on the prepare request.
                request.queryWithBindVariables = pgqlString;
                return executor.post(
                        request,
                        LinkTemplate.PGQL_PREPARE.generateUrl(baseUri)
                );
            }
        });
    }

    @Override
    public PgxFuture<PgqlResultSetProxy> executePreparedStatement(SessionContext sessionContext, PgxId graphId,
                                                                  String preparedStatementId,
                                                                  BindValue[] bindValues) {
        Marshaler<PgqlResultSetProxy> marshaler =
                (Marshaler) new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                ExecutePreparedStatementRequest req = new ExecutePreparedStatementRequest();
                // The runtime array must be a BindValueImpl[]. Any other BindValue array type
                // fails here with ClassCastException.
                req.bindValues = (BindValueImpl[]) bindValues;
                req.graphId = graphId;

                // The prepared statement is named by its id in a header, while the bind values and
                // graph go in the body.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-ps-id", preparedStatementId);

                return executor.post(
                        headers,
                        req,
                        LinkTemplate.PGQL_PREPARED_STATEMENT_EXECUTE.generateUrl(baseUri)
                );
            }
        });
    }

}
