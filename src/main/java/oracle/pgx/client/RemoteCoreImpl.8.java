package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.GmCompilerOptimization;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.AnalysisResult;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.CompilationResult;
import oracle.pgx.api.internal.CompiledProgramMetaData;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.PropertyValue;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.marshalers.GenericCollectionMarshaler;
import oracle.pgx.common.marshalers.InvocationResultMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.pojo.CombinePropertyRequest;
import oracle.pgx.common.pojo.CreateAnalysisRequest;
import oracle.pgx.common.pojo.ExpandPropertyRequest;
import oracle.pgx.common.pojo.FillPropertyRequest;
import oracle.pgx.common.pojo.GraphConfigContainer;
import oracle.pgx.common.pojo.MovePropertyRequest;
import oracle.pgx.common.pojo.RunAnalysisRequest;
import oracle.pgx.common.pojo.StoreGraphRequest;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Remote version of the {@link oracle.pgx.api.internal.Core Core} interface. Used by the client
 * to communicate with a PGX instance running as a remote service. The requested operations are
 * translated to http requests and sent using an {@link HttpRequestExecutor}.
 */
public class RemoteCoreImpl implements Core {

    /**
     * Passed to every request; setProperty also reads the upload batch size from its config.
     */
    private final ClientContext context;

    /**
     * Root from which each LinkTemplate builds its endpoint URL.
     */
    private final URI baseUri;

    /**
     * Base for every operation in this class. It binds the client context and the given session to
     * the request, and subclasses only build the HTTP call against the executor they are handed.
     */
    private abstract class CoreRequest<T> extends AbstractAsyncRequest<T> {
        CoreRequest(SessionContext sessionContext, Marshaler<T> marshaler) {
            super(context, marshaler, baseUrl, sessionContext, false);
        }

        @Override
        public final RemoteResponse request()
                throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
            // Final so that every subclass gets its executor from getHttpRequestExecutor and
            // cannot bypass it.
            return request(getHttpRequestExecutor());
        }

        abstract RemoteResponse request(HttpRequestExecutor executor)
                throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
    }

    @Override
    public PgxFuture<CompilationResult> createAnalysis(SessionContext sessionContext, String code, boolean parallel,
            List<GmCompilerOptimization> disabledOptimizations, boolean verbose, boolean overwrite) {
        return request(new CoreRequest<CompilationResult>(sessionContext, Marshalers.COMPILATION_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreateAnalysisRequest analysisRequest = new CreateAnalysisRequest();
                analysisRequest.code = code;
                analysisRequest.parallel = parallel;
                analysisRequest.disabledOptimizations = disabledOptimizations;
                analysisRequest.verbose = verbose;
                analysisRequest.overwrite = overwrite;
                return executor.post(analysisRequest, LinkTemplate.COMPILE_PROGRAM.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Set<String>> getAvailableAnalysisIds(SessionContext sessionContext) {
        return request(new CoreRequest<Set<String>>(sessionContext, Marshalers.STRING_SET_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                return executor.get(LinkTemplate.ANALYSES_IDS_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Collection<CompiledProgramMetaData>> getAvailableAnalyses(SessionContext sessionContext) {
        // Decodes the response body as a List of CompiledProgramMetaData, exposed as a Collection.
        GenericCollectionMarshaler marshaler = new GenericCollectionMarshaler(List.class,
                CompiledProgramMetaData.class);
        return request(new CoreRequest<Collection<CompiledProgramMetaData>>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                return executor.get(LinkTemplate.ANALYSES_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<CompiledProgramMetaData> getAnalysisMetaData(SessionContext sessionContext, String analysisId) {
        return request(new CoreRequest<CompiledProgramMetaData>(sessionContext,
                Marshalers.COMPILED_PROGRAM_META_DATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // The analysis id travels in the x-aid header, not in the URL; the URL is the same
                // for every analysis.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-aid", analysisId);
                return executor.get(headers, LinkTemplate.ANALYSIS_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> destroyAnalysis(SessionContext sessionContext, String analysisName) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-aid",
                        analysisName);
                return executor.delete(headers, LinkTemplate.ANALYSIS_SELF.generateUrl(baseUri));
            }

        });
    }

    @Deprecated
    @Override
    public PgxFuture<Void> destroyAnalysis(SessionContext sessionContext, String analysisName, boolean ignoreNotFound) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-aid",
                        analysisName);
                // The flag is sent as the string "true" or "false" in the ignoreNotFound
                // parameter.
                return executor.delete(headers, LinkTemplate.ANALYSIS_SELF.generateUrl(baseUri), "ignoreNotFound",
                        String.valueOf(ignoreNotFound));
            }
        });
    }

    @Override
    public <T> PgxFuture<AnalysisResult<T>> runAnalysis(SessionContext sessionContext, String analysisId,
            Argument[] args, Class<T> expectedReturnType, WorkloadCharacteristicSet additionalWorkloadCharacteristics) {
        // Built with the caller's expected type, so the result is decoded into AnalysisResult<T>.
        InvocationResultMarshaler<T> marshaler = new InvocationResultMarshaler<>(expectedReturnType);
        return request(new CoreRequest<AnalysisResult<T>>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                RunAnalysisRequest analysisRequest = new RunAnalysisRequest();
                analysisRequest.args = args;
                analysisRequest.workloadCharacteristics = additionalWorkloadCharacteristics;
                // The expected return type is also sent to the server as a ReturnType derived from
                // the same class.
                analysisRequest.expectedReturnType = ReturnType.getTypeFor(expectedReturnType);
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-aid", analysisId);
                // The id is sent in the x-aid header, and the arguments and workload
                // characteristics go in the request body.
                return executor.post(headers, analysisRequest, LinkTemplate.ANALYSIS_RUN.generateUrl(baseUri));
            }

        });
    }

    @Override
    public PgxFuture<Void> destroyGraphWithProperties(SessionContext sessionContext, PgxId graphId) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id",
                        graphId.toString());
                return executor.delete(headers, LinkTemplate.GRAPH_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    @Deprecated
    public PgxFuture<Void> destroyGraphWithProperties(SessionContext sessionContext, PgxId graphId,
            boolean ignoreNotFound, PgxGraph.Retention retention) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // Both values go as query parameters. String.valueOf turns a null retention into
                // the text "null" rather than leaving the parameter out.
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("ignoreNotFound", String.valueOf(ignoreNotFound)));
                params.add(new BasicNameValuePair("retention", String.valueOf(retention)));

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id",
                        graphId.toString());
                return executor.delete(headers, LinkTemplate.GRAPH_SELF.generateUrl(baseUri), params);
            }
        });
    }

    @Override
    public PgxFuture<Void> destroyProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId,
            EntityType entityType) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> params = new ArrayList<>();
                // With a null entityType the parameter is omitted entirely instead of being sent
                // empty.
                if (entityType != null) {
                    params.add(new BasicNameValuePair("entityType", entityType.name()));
                }
                // Property operations name the graph and the property through two headers. Both
                // ids are sent in their toString form.
                List<NameValuePair> headers = new HeaderBuilder().addHeader("x-graph-id",
                        graphId.toString()).addHeader("x-property-name", propertyId.toString())
                        .build();
                return executor.delete(headers, LinkTemplate.PROPERTY_SELF.generateUrl(baseUri), params);
            }
        });
    }

    @Override
    @Deprecated
    public PgxFuture<Void> destroyProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId,
            EntityType entityType, boolean ignoreNotFound) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> params = new ArrayList<>();
                if (entityType != null) {
                    params.add(new BasicNameValuePair("entityType", entityType.name()));
                }
                // Unlike entityType, this flag is always sent.
                params.add(new BasicNameValuePair("ignoreNotFound", String.valueOf(ignoreNotFound)));

                List<NameValuePair> headers = new HeaderBuilder().addHeader("x-graph-id",
                        graphId.toString()).addHeader("x-property-name", propertyId.toString())
                        .build();
                return executor.delete(headers, LinkTemplate.PROPERTY_SELF.generateUrl(baseUri), params);
            }
        });
    }

    @Override
    public PgxFuture<Void> destroyCollection(SessionContext sessionContext, PgxId collectionId) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // The collection id is sent in the x-collection-name header.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-collection-name",
                        collectionId.toString());
                return executor.delete(headers, LinkTemplate.COLLECTION_INFO_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    @Deprecated
    public PgxFuture<Void> destroyCollection(SessionContext sessionContext, PgxId collectionId,
            boolean ignoreNotFound) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-collection-name",
                        collectionId.toString());
                return executor.delete(headers, LinkTemplate.COLLECTION_INFO_SELF.generateUrl(baseUri),
                        "ignoreNotFound", String.valueOf(ignoreNotFound));
            }
        });
    }

    @Override
    public PgxFuture<Void> destroyWrappedCollection(SessionContext sessionContext, PgxId collectionNamespace) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // A wrapped collection is addressed by its namespace id through the component
                // storage endpoint, not the collection endpoint.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-component-storage-name",
                        collectionNamespace.toString());
                return executor.delete(headers, LinkTemplate.COMPONENT_STORAGE_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    @Deprecated
    public PgxFuture<Void> destroyWrappedCollection(SessionContext sessionContext, PgxId collectionNamespace,
            boolean ignoreNotFound) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-component-storage-name",
                        collectionNamespace.toString());
                return executor.delete(headers, LinkTemplate.COMPONENT_STORAGE_SELF.generateUrl(baseUri),
                        "ignoreNotFound", String.valueOf(ignoreNotFound));
            }
        });
    }

    @Override
    public PgxFuture<Void> destroyMap(SessionContext sessionContext, String mapName) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-map-name", mapName);
                return executor.delete(headers, LinkTemplate.MAP_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    @Deprecated
    public PgxFuture<Void> destroyMap(SessionContext sessionContext, String mapName, boolean ignoreNotFound) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-map-name", mapName);
                return executor.delete(headers, LinkTemplate.MAP_SELF.generateUrl(baseUri), "ignoreNotFound",
                        String.valueOf(ignoreNotFound));
            }
        });
    }

    /**
     * The lock only serializes calls to this method on one instance. It is held while the request
     * is handed to request(...), and the returned future is not awaited here.
     */
    @Override
    public synchronized PgxFuture<Void> storeGraphWithProperties(SessionContext sessionContext, PgxId graphId,
            GraphConfig targetConfig, Set<String> vertexProvidersToStore, Set<String> edgeProvidersToStore,
            boolean overwrite) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                String sessionId = sessionContext.getSessionId();
                StoreGraphRequest storeGraphRequest = new StoreGraphRequest();
                storeGraphRequest.graphConfig = GraphConfigContainer.createObfuscated(targetConfig, sessionId);
                storeGraphRequest.vertexProvidersToStore = vertexProvidersToStore;
                storeGraphRequest.edgeProvidersToStore = edgeProvidersToStore;
                storeGraphRequest.overwrite = overwrite;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id",
                        graphId.toString());
                return executor.post(headers, storeGraphRequest, LinkTemplate.STORE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Property> cloneProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId,
            EntityType entityType, String name) {
        return request(new CoreRequest<Property>(sessionContext, Marshalers.PROPERTY_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // Clone reuses the move request; newName becomes the name of the copy. The
                // response is decoded into the new Property.
                MovePropertyRequest movePropertyRequest = new MovePropertyRequest();
                movePropertyRequest.entityType = entityType;
                movePropertyRequest.newName = name;
                List<NameValuePair> headers = new HeaderBuilder().addHeader("x-graph-id",
                        graphId.toString()).addHeader("x-property-name", propertyId.toString())
                        .build();
                return executor.post(headers, movePropertyRequest, LinkTemplate.PROPERTY_CLONE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> renameProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId,
            EntityType entityType, String newName) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                MovePropertyRequest movePropertyRequest = new MovePropertyRequest();
                movePropertyRequest.entityType = entityType;
                movePropertyRequest.newName = newName;
                List<NameValuePair> headers = new HeaderBuilder().addHeader("x-graph-id",
                        graphId.toString()).addHeader("x-property-name", propertyId.toString()).build();
                // Here put takes the body after the URL, while post takes it before; keep that
                // order when changing either call.
                return executor.put(headers, LinkTemplate.PROPERTY_NAME.generateUrl(baseUri), movePropertyRequest);
            }
        });
    }

    @Override
    public <V> PgxFuture<Void> fillProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId, V value,
            EntityType entityType) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                FillPropertyRequest fillPropertyRequest = new FillPropertyRequest();
                fillPropertyRequest.entityType = entityType;
                // The value is sent wrapped in a PropertyValue rather than as a bare object.
                fillPropertyRequest.value = PropertyValue.wrap(null, value);
                List<NameValuePair> headers = new HeaderBuilder().addHeader("x-graph-id",
                        graphId.toString()).addHeader("x-property-name", propertyId.toString())
                        .build();
                return executor.put(headers, LinkTemplate.PROPERTY_FILL.generateUrl(baseUri), fillPropertyRequest);
            }
        });
    }

    @Override
    public PgxFuture<List<Property>> expand(SessionContext sessionContext, PgxId graphId, PgxId propertyId,
            EntityType entityType, String namePrefix) {
        return request(new CoreRequest<List<Property>>(sessionContext, Marshalers.PROPERTY_LIST_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                ExpandPropertyRequest expandRequest = new ExpandPropertyRequest();
                expandRequest.entityType = entityType;
                // The prefix is sent as given; the server's result is decoded as a list of
                // Property.
                expandRequest.namePrefix = namePrefix;
                List<NameValuePair> headers = new HeaderBuilder().addHeader("x-graph-id",
                        graphId.toString()).addHeader("x-property-name", propertyId.toString())
                        .build();
                return executor.post(headers, expandRequest, LinkTemplate.PROPERTY_EXPAND.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Property> combine(SessionContext sessionContext, PgxId graphId, EntityType type,
            List<PgxId> propertyIds, String name) {
        return request(new CoreRequest<Property>(sessionContext, Marshalers.PROPERTY_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CombinePropertyRequest combineRequest = new CombinePropertyRequest();
                combineRequest.entityType = type;
                combineRequest.name = name;
                // The ids are sent as one list in the body. Only the graph id goes in a header,
                // because no single property is addressed.
                combineRequest.propertyIds = propertyIds;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id",
                        graphId.toString());
                return executor.post(headers, combineRequest, LinkTemplate.COMBINE_PROPERTIES.generateUrl(baseUri));
            }
        });
    }

    @Override
    public <V> PgxFuture<Void> setProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId,
            EntityType entityType, Map<Object, V> givenValues, V defaultVal) {
        // A null map counts as no values. Because 0 never exceeds the batch size, that case takes
        // the single-request path, which still passes defaultVal.
        Map<Object, V> values = givenValues == null ? Collections.emptyMap() : givenValues;

        // The batch size comes from the client config on every call. A map whose size equals the
        // batch size still fits in one request.
        int uploadBatchSize = context.getConfig().getUploadBatchSize();
        if (values.size() <= uploadBatchSize) {
            // This single request carries defaultVal itself, so no separate fill is sent.
            return uploadPropertyBatch(sessionContext, graphId, propertyId, values, entityType, defaultVal);
        } else {
            // too many values for one request: fill the default first, then upload in batches
            return asyncRequest(() -> {
                // The fill is awaited before any batch is sent, so the explicit values land on top
                // of the default and are not overwritten by it.
                if (defaultVal != null) {
                    fillProperty(sessionContext, graphId, propertyId, defaultVal, entityType).get();
                }

                Iterator<Map.Entry<Object, V>> it = values.entrySet().iterator();
                // One map is reused for every batch. Each upload is awaited before the map is
                // cleared and refilled, so the map never changes while a request built from it is
                // pending.
                Map<Object, V> chunk = new HashMap<>(uploadBatchSize);
                while (it.hasNext()) {
                    // This stops at the batch size or at the end of the entries. For example, 2500
                    // values with a batch size of 1000 give three requests of 1000, 1000 and 500.
                    // Entries are taken in the map's iteration order.
                    while (it.hasNext() && chunk.size() < uploadBatchSize) {
                        Map.Entry<Object, V> entry = it.next();
                        chunk.put(entry.getKey(), entry.getValue());
                    }

                    // Batches pass a null default so that none of them refills the property and
                    // wipes values uploaded by earlier batches.
                    uploadPropertyBatch(sessionContext, graphId, propertyId, chunk, entityType, null).get();
                    chunk.clear();
                }
                // The Void result; the future completes only after the fill and every batch have
                // finished.
                return null;
            });
        }
    }

}
