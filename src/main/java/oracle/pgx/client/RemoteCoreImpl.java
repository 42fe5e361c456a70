/*
 * Implements the Core interface for a client that talks to a remote server over HTTP. Each public
 * method packs its arguments into a request object, "x-..." headers and query parameters, then
 * sends them to a URL that a LinkTemplate builds from the shared base URI. Most calls are
 * anonymous CoreRequest subclasses passed to the private request helper, with a marshaler that
 * sets the type of the returned future's value. Session creation and the batched uploads (frame
 * rows, property values, collection elements, graph changes) instead run several HTTP round trips
 * in order, some through asyncRequest on the client context's executor. All calls share the client
 * context, base URI and URL, CSRF token and proxy factories fixed in the constructor, and most
 * take the SessionContext that createSession produces.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.GmCompilerOptimization;
import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.Operation;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxVect;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.api.expansion.internal.GraphExpansionConfig;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.api.internal.AnalysisResult;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.Changes;
import oracle.pgx.api.internal.ClientSessionContext;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.api.internal.CompilationResult;
import oracle.pgx.api.internal.CompiledProgramMetaData;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.CoreGraphPersistenceApi;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.EdgeChanges;
import oracle.pgx.api.internal.EdgeLabel;
import oracle.pgx.api.internal.Entity;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.PgqlRedactionArgument;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.api.internal.PropertyValue;
import oracle.pgx.api.internal.RedactionRulesTriggers;
import oracle.pgx.api.internal.ScalarValue;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.api.internal.VertexChanges;
import oracle.pgx.api.internal.VertexLabels;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.api.internal.mllib.DeepWalkModelMetadata;
import oracle.pgx.api.internal.mllib.GnnExplanationMetaData;
import oracle.pgx.api.internal.mllib.ModelMetadata;
import oracle.pgx.api.internal.mllib.Pg2vecModelMetadata;
import oracle.pgx.api.internal.mllib.SupervisedEdgeWiseModelMetadata;
import oracle.pgx.api.internal.mllib.SupervisedGnnExplainerConfig;
import oracle.pgx.api.internal.mllib.SupervisedGnnExplanationMetaData;
import oracle.pgx.api.internal.mllib.SupervisedGraphWiseModelMetadata;
import oracle.pgx.api.internal.mllib.UnsupervisedEdgeWiseModelMetadata;
import oracle.pgx.api.internal.mllib.UnsupervisedGnnExplainerConfig;
import oracle.pgx.api.internal.mllib.UnsupervisedGraphWiseModelMetadata;
import oracle.pgx.api.mllib.SupervisedEdgeWiseModel;
import oracle.pgx.api.mllib.SupervisedGraphWiseModel;
import oracle.pgx.api.mllib.UnsupervisedEdgeWiseModel;
import oracle.pgx.api.mllib.UnsupervisedGraphWiseModel;
import oracle.pgx.api.mllib.VertexAnomalyDetectionModel;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.Either;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.NotImplementedException;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.Self;
import oracle.pgx.common.auth.PgxResourcePermission;
import oracle.pgx.common.auth.PgxRole;
import oracle.pgx.common.auth.PgxUser;
import oracle.pgx.common.marshalers.AllPathsProxyMarshaler;
import oracle.pgx.common.marshalers.CollectionProxyMarshaler;
import oracle.pgx.common.marshalers.ComponentsProxyMarshaler;
import oracle.pgx.common.marshalers.ExecutionEnvironmentValueMarshaler;
import oracle.pgx.common.marshalers.GenericCollectionMarshaler;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.InvocationResultMarshaler;
import oracle.pgx.common.marshalers.LongMarshaler;
import oracle.pgx.common.marshalers.MapProxyMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.marshalers.PgqlExplainMarshaler;
import oracle.pgx.common.marshalers.PgqlResultSetMarshaler;
import oracle.pgx.common.marshalers.PreparedStatementMarshaler;
import oracle.pgx.common.marshalers.PropertyProxyMarshaler;
import oracle.pgx.common.marshalers.PropertyTypedObjectMarshaler;
import oracle.pgx.common.marshalers.ValueMarshaler;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.mutations.PartitionizingStrategy;
import oracle.pgx.common.pojo.AddChangesRequest;
import oracle.pgx.common.pojo.AddRedactionRuleRequest;
import oracle.pgx.common.pojo.AddRowsToFrameBuilderRequest;
import oracle.pgx.common.pojo.AllPathsProxyRequest;
import oracle.pgx.common.pojo.AlterGraphRequest;
import oracle.pgx.common.pojo.BindValueImpl;
import oracle.pgx.common.pojo.BuildFrameRequest;
import oracle.pgx.common.pojo.BuildGraphRequest;
import oracle.pgx.common.pojo.CloneCollectionRequest;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.pojo.CombinePropertyRequest;
import oracle.pgx.common.pojo.ComputeMlModelRequest;
import oracle.pgx.common.pojo.ComputeSimilarsBatchedMlModelRequest;
import oracle.pgx.common.pojo.ComputeSimilarsMlModelRequest;
import oracle.pgx.common.pojo.ContainsElementRequest;
import oracle.pgx.common.pojo.CreateAnalysisRequest;
import oracle.pgx.common.pojo.CreateBipartiteSubgraphRequest;
import oracle.pgx.common.pojo.CreateCollectionProxyRequest;
import oracle.pgx.common.pojo.CreateCollectionRequest;
import oracle.pgx.common.pojo.CreateComponentsProxyRequest;
import oracle.pgx.common.pojo.CreateDeepWalkModelRequest;
import oracle.pgx.common.pojo.CreateFrameBuilderRequest;
import oracle.pgx.common.pojo.CreateGraphRequest;
import oracle.pgx.common.pojo.CreateMapProxyRequest;
import oracle.pgx.common.pojo.CreateMapRequest;
import oracle.pgx.common.pojo.CreatePg2vecModelRequest;
import oracle.pgx.common.pojo.CreatePgqlResultProxyRequest;
import oracle.pgx.common.pojo.CreatePropertyProxyRequest;
import oracle.pgx.common.pojo.CreatePropertyRequest;
import oracle.pgx.common.pojo.CreateScalarRequest;
import oracle.pgx.common.pojo.CreateSessionRequest;
import oracle.pgx.common.pojo.CreateSparsifiedSubgraphRequest;
import oracle.pgx.common.pojo.CreateSubgraphFromFilterRequest;
import oracle.pgx.common.pojo.CreateSupervisedEdgeWiseModelRequest;
import oracle.pgx.common.pojo.CreateSupervisedGraphWiseModelRequest;
import oracle.pgx.common.pojo.CreateUnsupervisedEdgeWiseModelRequest;
import oracle.pgx.common.pojo.CreateUnsupervisedGraphWiseModelRequest;
import oracle.pgx.common.pojo.DescribeFrameRequest;
import oracle.pgx.common.pojo.DescribeGraphRequest;
import oracle.pgx.common.pojo.EntityProviderConfigContainer;
import oracle.pgx.common.pojo.ExecutePreparedStatementRequest;
import oracle.pgx.common.pojo.ExecutionEnvironmentUpdateRequest;
import oracle.pgx.common.pojo.ExpandPropertyRequest;
import oracle.pgx.common.pojo.ExtractTopKRequest;
import oracle.pgx.common.pojo.FillPropertyRequest;
import oracle.pgx.common.pojo.FlattenFrameRequest;
import oracle.pgx.common.pojo.FrameExtractionRequest;
import oracle.pgx.common.pojo.FramePrintingRequest;
import oracle.pgx.common.pojo.GetGraphByNameRequest;
import oracle.pgx.common.pojo.GraphConfigContainer;
import oracle.pgx.common.pojo.GraphConfigRequest;
import oracle.pgx.common.pojo.GraphExpansionRequest;
import oracle.pgx.common.pojo.GraphFromFramesRequest;
import oracle.pgx.common.pojo.GraphPermissionRequest;
import oracle.pgx.common.pojo.GraphWiseExplanationMlModelRequest;
import oracle.pgx.common.pojo.IdTypedObject;
import oracle.pgx.common.pojo.JoinFramesRequest;
import oracle.pgx.common.pojo.LoadFrameRequest;
import oracle.pgx.common.pojo.LoadMlModelRequestWithConfigRequest;
import oracle.pgx.common.pojo.MapInfo;
import oracle.pgx.common.pojo.ModelRepositoryRequestWithConfig;
import oracle.pgx.common.pojo.ModifyCollectionRequest;
import oracle.pgx.common.pojo.MovePropertyRequest;
import oracle.pgx.common.pojo.MutateGraphRequest;
import oracle.pgx.common.pojo.MutateRequest;
import oracle.pgx.common.pojo.PathProxyRequest;
import oracle.pgx.common.pojo.PgqlCloneAndExecuteRequest;
import oracle.pgx.common.pojo.PgqlExplainRequest;
import oracle.pgx.common.pojo.PgqlQueryRequest;
import oracle.pgx.common.pojo.PinGraphRequest;
import oracle.pgx.common.pojo.PrepareStatementRequest;
import oracle.pgx.common.pojo.PropertyValuesPatchRequest;
import oracle.pgx.common.pojo.PublishGraphRequest;
import oracle.pgx.common.pojo.RefreshGraphRequest;
import oracle.pgx.common.pojo.RemoveRedactionRuleRequest;
import oracle.pgx.common.pojo.RenameGraphRequest;
import oracle.pgx.common.pojo.RunAnalysisRequest;
import oracle.pgx.common.pojo.SelectFrameRequest;
import oracle.pgx.common.pojo.SetScalarValueRequest;
import oracle.pgx.common.pojo.SortByDegreeRequest;
import oracle.pgx.common.pojo.StoreFrameRequest;
import oracle.pgx.common.pojo.StoreGraphRequest;
import oracle.pgx.common.pojo.StoreMlModelRequestWithConfig;
import oracle.pgx.common.pojo.SupervisedEdgeWiseInferenceMlModelRequest;
import oracle.pgx.common.pojo.SupervisedGraphWiseInferenceMlModelRequest;
import oracle.pgx.common.pojo.TypedMapEntry;
import oracle.pgx.common.pojo.TypedObject;
import oracle.pgx.common.pojo.UnionFramesRequest;
import oracle.pgx.common.pojo.UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest;
import oracle.pgx.common.pojo.UnsupervisedEdgeWiseInferenceMlModelRequest;
import oracle.pgx.common.pojo.UnsupervisedGraphWiseInferenceMlModelRequest;
import oracle.pgx.common.types.AuthorizationType;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.common.types.internal.IdTypeUtils;
import oracle.pgx.common.types.internal.PropertyTypeUtils;
import oracle.pgx.common.util.ChangeTrackingMap;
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
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.IdGenerationStrategy;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.config.OnAddExistingElement;
import oracle.pgx.config.OnInvalidChange;
import oracle.pgx.config.OnRequiredConversion;
import oracle.pgx.config.PgxRedactionRuleConfig;
import oracle.pgx.config.internal.PgqlOption;
import oracle.pgx.config.mllib.ModelLoadingConfiguration;
import oracle.pgx.config.mllib.ModelRepositoryConfiguration;
import oracle.pgx.config.mllib.ModelStoringConfiguration;
import oracle.pgx.loaders.location.EntityProviderLocation;
import oracle.pgx.loaders.location.GraphLocation;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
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

/**
 * The class-wide suppression covers the raw marshaler types and the unchecked casts used below,
 * such as the (PgxFuture<V>) casts in getEntity and the raw GenericCollectionMarshaler in
 * getNeighbors.
 */
@SuppressWarnings("unchecked")
public class RemoteCoreImpl implements Core {

  /**
   * Used to log the base URL at construction and, at debug level, the session-creation payload,
   * cookies and requests.
   */
  private static final Logger LOG = LoggerFactory.getLogger(RemoteCoreImpl.class);
  /**
   * This and the six factories below are created once in the constructor and passed to the
   * matching marshaler each time a proxy-returning method runs: property, all-paths, collection,
   * components, map, PGQL result set and prepared statement. pgqlResultSetFactory is shared by
   * every method that returns a PgqlResultSetProxy, frameToPgqlResultSet included.
   */
  private final RemotePropertyProxyFactory propertyProxyFactory;
  private final RemoteAllPathsProxyFactory allPathsProxyFactory;
  private final RemoteCollectionProxyFactory collectionProxyFactory;
  private final RemoteComponentsProxyFactory componentsProxyFactory;
  private final RemoteMapProxyFactory mapProxyFactory;
  private final RemotePgqlResultSetProxyFactory pgqlResultSetFactory;
  private final RemotePreparedStatementProxyFactory preparedStatementProxyFactory;
  /**
   * Parsed form of baseUrl. Every LinkTemplate URL in this class is generated from it, so all
   * endpoint paths resolve against the one configured server root.
   */
  private final URI baseUri;
  /**
   * Cleaned base URL string from the client config. It is handed to every CoreRequest as its base
   * and to the RemoteUtils cookie and executor helpers that session creation and destruction use.
   */
  private final String baseUrl;
  /**
   * baseUrl + "/core/v1"; read only in the constructor to derive executionEnvironmentUrl.
   */
  private final String coreUrl;
  /**
   * Root for the execution-environment calls. It is built by string concatenation rather than a
   * LinkTemplate, and updateExecutionEnvironment appends "/update" to it.
   */
  private final String executionEnvironmentUrl;
  /**
   * Taken from the context once. It goes into the create-session body, the destroy-session query
   * string and the cookie stores built for session requests.
   */
  private final String csrfToken;
  /**
   * Used directly only by createSession and destroySession, which build their HTTP executors
   * themselves; every other call gets its executor from the CoreRequest base class.
   */
  private final HttpClient httpClient;
  /**
   * Supplies the executor service for asyncRequest, the config (cleaned base URL, upload batch
   * size) and the client sticky cookie; it is also passed to every CoreRequest and proxy factory.
   */
  private final ClientContext context;


  /**
   * Single path for CoreRequest-based calls: it returns whatever future execute() on the
   * AbstractAsyncRequest base yields, while the subclass's request(executor) supplies the one HTTP
   * call.
   */
  private <T> PgxFuture<T> request(CoreRequest<T> request) {
    return request.execute();
  }

  /**
   * Runs a multi-step task on the client context's executor service through
   * RemoteUtils.asyncRequest. It is used where one logical call needs several blocking round trips
   * (session creation, batched property, collection and change uploads) or raw HTTP outside
   * CoreRequest (destroySession).
   */
  private <T> PgxFuture<T> asyncRequest(PgxRemoteRequest<T> request) {
    return RemoteUtils.asyncRequest(context.getExecutorService(), request);
  }

  /**
   * Registers a new pg2vec model from metadata the client filled in. The future's value is decoded
   * from the response by the pg2vec metadata marshaler, so it is a new object rather than the
   * argument.
   */
  public PgxFuture<Pg2vecModelMetadata> createPg2vecModel(SessionContext sessionContext,
      Pg2vecModelMetadata unregisteredModelMetadata) {
    return request(new CoreRequest<Pg2vecModelMetadata>(sessionContext, Marshalers.PG2VEC_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreatePg2vecModelRequest createPg2vecModelRequest = new CreatePg2vecModelRequest();
        createPg2vecModelRequest.modelMetadata = unregisteredModelMetadata;
        // No x-model-name header is sent here; the model is described only by the metadata in the
        // body, while later per-model calls address it through that header.
        return executor.post(createPg2vecModelRequest,
            LinkTemplate.PG2VEC_MODELS.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Trains the named pg2vec model on a graph. The model name travels in the x-model-name header;
   * the graph id and graphlet-id property type go in the body, and the reply decodes as a single
   * Double.
   */
  public PgxFuture<Double> fitPg2vecModel(SessionContext sessionContext, String modelName,
      PgxId graphId, String graphletIdPropertyType) {
    return request(new CoreRequest<Double>(sessionContext, Marshalers.DOUBLE_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeMlModelRequest request = new ComputeMlModelRequest();
        request.graphId = graphId;
        request.graphletIdPropertyType = graphletIdPropertyType;
        // HeaderBuilder.singleHeader returns a one-element header list; every per-model call below
        // uses this same header name to address the model.
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.FIT_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Asks for the k graphlets most similar to one graphlet id. The future holds the metadata of a
   * result frame, decoded with FRAME_METADATA_MARSHALER, not the similarity rows themselves.
   */
  public PgxFuture<FrameMetaData> computeSimilarsPg2vecModel(SessionContext sessionContext, String modelName,
      String graphletId, int k) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeSimilarsMlModelRequest request = new ComputeSimilarsMlModelRequest();
        request.id = graphletId;
        request.k = k;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.COMPUTE_SIMILARS_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }


  /**
   * List form of computeSimilarsPg2vecModel: all ids go into idList of a single request and share
   * one k, so the whole list costs one round trip.
   */
  public PgxFuture<FrameMetaData> computeSimilarsBatchedPg2vecModel(SessionContext sessionContext, String modelName,
      List<String> graphletIds, int k) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeSimilarsBatchedMlModelRequest request = new ComputeSimilarsBatchedMlModelRequest();
        request.idList = graphletIds;
        request.k = k;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.COMPUTE_SIMILARS_BATCHED_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }


  /**
   * Single-graphlet inference. It shares INFER_GRAPHLET_PG2VEC_MODEL with the batched variant
   * below, and only isBatch=false in the body separates the two.
   */
  public PgxFuture<FrameMetaData> inferGraphletVectorPg2vecModel(SessionContext sessionContext, String modelName,
      PgxId graphletId, String graphletIdPropertyType) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeMlModelRequest request = new ComputeMlModelRequest();
        // The graphlet id is carried in the request's graphId field.
        request.graphId = graphletId;
        request.graphletIdPropertyType = graphletIdPropertyType;
        request.isBatch = false;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.INFER_GRAPHLET_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }


  /**
   * Same endpoint and body shape as the single form, but with isBatch=true and graphId naming a
   * graph.
   */
  public PgxFuture<FrameMetaData> inferGraphletVectorBatchedPg2vecModel(SessionContext sessionContext,
      String modelName, PgxId graphId, String graphletIdPropertyType) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeMlModelRequest request = new ComputeMlModelRequest();
        request.graphId = graphId;
        request.graphletIdPropertyType = graphletIdPropertyType;
        request.isBatch = true;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.INFER_GRAPHLET_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }


  /**
   * Pure GET addressed only by the model-name header; no body is sent, and the reply decodes as
   * frame metadata.
   */
  public PgxFuture<FrameMetaData> getTrainedGraphletVectorsPg2vecModel(SessionContext sessionContext,
      String modelName) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.get(headers,
            LinkTemplate.GET_MODEL_DATA_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Loads a stored model from the loading configuration alone. No model-name header is sent, so
   * the model's identity comes from the config and the metadata the server returns.
   */
  public PgxFuture<ModelMetadata> loadModel(SessionContext sessionContext,
      ModelLoadingConfiguration config) {
    return request(new CoreRequest<ModelMetadata>(sessionContext, Marshalers.MODEL_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        LoadMlModelRequestWithConfigRequest loadMlModelRequest = new LoadMlModelRequestWithConfigRequest();
        loadMlModelRequest.config = config;
        return executor.post(loadMlModelRequest,
            LinkTemplate.LOAD_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Stores the named model with the given storing configuration; the name is in the header and the
   * configuration is the whole body.
   */
  public PgxFuture<Void> storeModel(SessionContext sessionContext, String modelName,
      ModelStoringConfiguration modelStoringConfiguration) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        StoreMlModelRequestWithConfig request = new StoreMlModelRequestWithConfig();
        request.config = modelStoringConfiguration;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.STORE_MODEL_DATA_WITH_CONFIG.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * DELETE on MLMODEL_SELF; the model is addressed only by the x-model-name header.
   */
  public PgxFuture<Void> destroyMlModel(SessionContext sessionContext, String modelName) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.delete(headers, LinkTemplate.MLMODEL_SELF.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });


  }

  /**
   * The store name travels in x-model-store-name and the repository configuration in the body; the
   * reply is decoded as void.
   */
  public PgxFuture<Void> createModelStore(SessionContext sessionContext, String modelStoreName,
      ModelRepositoryConfiguration config) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ModelRepositoryRequestWithConfig request = new ModelRepositoryRequestWithConfig();
        request.config = config;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-store-name", modelStoreName);
        return executor.post(headers, request,
            LinkTemplate.CREATE_MODEL_STORE.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Sent as a POST to the DELETE_MODEL_STORE link, with the repository configuration in the body
   * and the store name in the header.
   */
  public PgxFuture<Void> deleteModelStore(SessionContext sessionContext, String modelStoreName,
      ModelRepositoryConfiguration config) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ModelRepositoryRequestWithConfig request = new ModelRepositoryRequestWithConfig();
        request.config = config;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-store-name", modelStoreName);
        return executor.post(headers, request,
            LinkTemplate.DELETE_MODEL_STORE.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Lists store names for a repository configuration. Unlike the other model-store calls it sends
   * no store-name header, only the configuration body.
   */
  public PgxFuture<List<String>> listModelStoresNames(SessionContext sessionContext,
      ModelRepositoryConfiguration config) {
    return request(new CoreRequest<List<String>>(sessionContext, Marshalers.STRING_LIST_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ModelRepositoryRequestWithConfig request = new ModelRepositoryRequestWithConfig();
        request.config = config;

        return executor.post(request, LinkTemplate.LIST_MODEL_STORES.generateUrl(RemoteCoreImpl.this.baseUri));
      }

    });
  }

  /**
   * Names the store in the header and gets back the list of model names in it, decoded by
   * STRING_LIST_MARSHALER.
   */
  public PgxFuture<List<String>> listModelsInModelStore(SessionContext sessionContext,
      String modelStoreName, ModelRepositoryConfiguration config) {
    return request(new CoreRequest<List<String>>(sessionContext, Marshalers.STRING_LIST_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ModelRepositoryRequestWithConfig request = new ModelRepositoryRequestWithConfig();
        request.config = config;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-store-name", modelStoreName);
        return executor.post(headers, request,
            LinkTemplate.LIST_MODELS_IN_MODEL_STORE.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Needs both headers, store name and model name, because a model is addressed within a store;
   * the description comes back as a single string.
   */
  public PgxFuture<String> getModelDescription(SessionContext sessionContext, String modelStoreName,
      String modelName, ModelRepositoryConfiguration config) {
    return request(new CoreRequest<String>(sessionContext, Marshalers.STRING_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ModelRepositoryRequestWithConfig request = new ModelRepositoryRequestWithConfig();
        request.config = config;
        HeaderBuilder hb = new HeaderBuilder();
        hb.addHeader("x-model-store-name", modelStoreName);
        hb.addHeader("x-model-name", modelName);
        return executor.post(hb.build(), request,
            LinkTemplate.GET_MODEL_DESCRIPTION.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Same two headers and POST form as getModelDescription, but to DELETE_MODEL; the reply is void.
   */
  public PgxFuture<Void> deleteModel(SessionContext sessionContext, String modelStoreName,
      String modelName, ModelRepositoryConfiguration config) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {

      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ModelRepositoryRequestWithConfig request = new ModelRepositoryRequestWithConfig();
        request.config = config;
        HeaderBuilder hb = new HeaderBuilder();
        hb.addHeader("x-model-store-name", modelStoreName);
        hb.addHeader("x-model-name", modelName);
        return executor.post(hb.build(), request,
            LinkTemplate.DELETE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Registers a DeepWalk model from client-side metadata; as with pg2vec, the future holds
   * metadata decoded from the response.
   */
  public PgxFuture<DeepWalkModelMetadata> createDeepWalkModel(SessionContext sessionContext,
      DeepWalkModelMetadata unregisteredModelMetadata) {
    return request(new CoreRequest<DeepWalkModelMetadata>(sessionContext, Marshalers.DEEPWALK_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateDeepWalkModelRequest createDeepWalkModelRequest = new CreateDeepWalkModelRequest();
        createDeepWalkModelRequest.modelMetadata = unregisteredModelMetadata;
        return executor.post(createDeepWalkModelRequest,
            LinkTemplate.DEEPWALK_MODELS.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Trains the named DeepWalk model on one graph. Unlike the pg2vec fit, no graphlet property type
   * is set in the body.
   */
  public PgxFuture<Double> fitDeepWalkModel(SessionContext sessionContext, String modelName,
      PgxId graphId) {
    return request(new CoreRequest<Double>(sessionContext, Marshalers.DOUBLE_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeMlModelRequest request = new ComputeMlModelRequest();
        request.graphId = graphId;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.FIT_DEEPWALK_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Asks for the k vertices most similar to one vertex. The vertex id is sent as a String in the
   * request's id field, whatever the graph's id type.
   */
  public PgxFuture<FrameMetaData> computeSimilarsDeepWalkModel(SessionContext sessionContext, String modelName,
      String vertexId, int k) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeSimilarsMlModelRequest request = new ComputeSimilarsMlModelRequest();
        request.id = vertexId;
        request.k = k;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.COMPUTE_SIMILARS_DEEPWALK_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Batched form: all vertex ids go in one idList with a shared k.
   */
  public PgxFuture<FrameMetaData> computeSimilarsBatchedDeepWalkModel(SessionContext sessionContext,
      String modelName, List<String> vertexIds, int k) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeSimilarsBatchedMlModelRequest request = new ComputeSimilarsBatchedMlModelRequest();
        request.idList = vertexIds;
        request.k = k;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.COMPUTE_SIMILARS_BATCHED_DEEPWALK_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * GET of the trained vertex vectors, addressed only by the model-name header; the result is
   * frame metadata.
   */
  public PgxFuture<FrameMetaData> getTrainedVertexVectorsDeepWalkModel(SessionContext sessionContext,
      String modelName) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.get(headers,
            LinkTemplate.GET_MODEL_DATA_DEEPWALK_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Registers a supervised graph-wise model; the reply is decoded with
   * GRAPHWISE_METADATA_MARSHALER, the same marshaler that fitSupervisedGraphWiseModel uses.
   */
  public PgxFuture<SupervisedGraphWiseModelMetadata> createSupervisedGraphWiseModel(SessionContext sessionContext,
      SupervisedGraphWiseModelMetadata unregisteredModelMetadata) {
    return request(new CoreRequest<SupervisedGraphWiseModelMetadata>(sessionContext,
        Marshalers.GRAPHWISE_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateSupervisedGraphWiseModelRequest createSupervisedGraphWiseModelRequest =
            new CreateSupervisedGraphWiseModelRequest();
        createSupervisedGraphWiseModelRequest.modelMetadata = unregisteredModelMetadata;
        return executor.post(createSupervisedGraphWiseModelRequest,
            LinkTemplate.GRAPHWISE_MODELS.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  /**
   * Asynchronous request bound to this core's client context and base URL; subclasses perform the
   * actual HTTP call with the given executor.
   */
  private abstract class CoreRequest<T> extends AbstractAsyncRequest<T> {

    /**
     * Every request built through this class passes this core's context and baseUrl, and false as
     * the last base-constructor argument; only the session and marshaler vary per call.
     */
    CoreRequest(SessionContext sessionContext, Marshaler<T> marshaler) {
      super(RemoteCoreImpl.this.context, marshaler, RemoteCoreImpl.this.baseUrl, sessionContext, false);
    }

    /**
     * Each call site overrides this to build its body, headers and URL and make one HTTP call
     * through the given executor. The response is returned to the base class, which also holds the
     * marshaler given at construction.
     */
    abstract RemoteResponse request(HttpRequestExecutor executor)
        throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;

    /**
     * Declared final, so every subclass goes through getHttpRequestExecutor() on each invocation
     * and then through the abstract overload above.
     */
    @Override
    public final RemoteResponse request() throws IOException, ExecutionException, InterruptedException,
        RemoteUtils.RequestPendingException {
      return request(getHttpRequestExecutor());
    }
  }



    /**
     * Trains the supervised graph-wise model. Unlike the pg2vec and DeepWalk fits, which return a
     * Double, the future holds the model metadata decoded from the response.
     */
    @Override
    public PgxFuture<SupervisedGraphWiseModelMetadata> fitSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId) {
        return request(new CoreRequest<SupervisedGraphWiseModelMetadata>(sessionContext, Marshalers.GRAPHWISE_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                ComputeMlModelRequest request = new ComputeMlModelRequest();
                request.graphId = graphId;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.FIT_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Converts the vertex list with wrappedEntitiesAsIdTyped and sends it with a flag saying
     * whether the entries were Vertex objects or raw ids. An empty list is sent as empty with
     * verticesWrapped=false.
     */
    @Override
    public PgxFuture<FrameMetaData> inferEmbeddingsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                SupervisedGraphWiseInferenceMlModelRequest request = new SupervisedGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                // This runs inside the request body, not in the public method, so a list mixing
                // Vertex objects and raw ids fails only when the request is being built.
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                // All six supervised graph-wise inference and evaluation calls post to
                // INFER_GRAPHWISE_MODEL; this enum value is what selects embeddings rather than
                // logits, labels, inference or evaluation.
                request.inferenceType = SupervisedGraphWiseModel.SupervisedGraphWiseInferenceType.INFER_EMBEDDINGS;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Same request shape as inferEmbeddingsSupervisedGraphWiseModel; only the INFER_LOGITS type
     * differs, and no threshold is set.
     */
    @Override
    public PgxFuture<FrameMetaData> inferLogitsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                SupervisedGraphWiseInferenceMlModelRequest request = new SupervisedGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                request.inferenceType = SupervisedGraphWiseModel.SupervisedGraphWiseInferenceType.INFER_LOGITS;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Label inference additionally sends the threshold; the vertex conversion and the endpoint are
     * those of the other inference calls.
     */
    @Override
    public PgxFuture<FrameMetaData> inferLabelsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                SupervisedGraphWiseInferenceMlModelRequest request = new SupervisedGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                request.inferenceType = SupervisedGraphWiseModel.SupervisedGraphWiseInferenceType.INFER_LABELS;
                request.threshold = threshold;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * INFER type with a threshold; otherwise identical to the label call above.
     */
    @Override
    public PgxFuture<FrameMetaData> inferSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                SupervisedGraphWiseInferenceMlModelRequest request = new SupervisedGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                request.inferenceType = SupervisedGraphWiseModel.SupervisedGraphWiseInferenceType.INFER;
                request.threshold = threshold;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Evaluation variant: the same list conversion and threshold as label inference, with
     * EVALUATE_LABELS selecting the server-side operation.
     */
    @Override
    public PgxFuture<FrameMetaData> evaluateLabelsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                SupervisedGraphWiseInferenceMlModelRequest request = new SupervisedGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                request.threshold = threshold;
                request.inferenceType = SupervisedGraphWiseModel.SupervisedGraphWiseInferenceType.EVALUATE_LABELS;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * EVALUATE type with a threshold, posted to the shared inference endpoint.
     */
    @Override
    public PgxFuture<FrameMetaData> evaluateSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                SupervisedGraphWiseInferenceMlModelRequest request = new SupervisedGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                request.threshold = threshold;
                request.inferenceType = SupervisedGraphWiseModel.SupervisedGraphWiseInferenceType.EVALUATE;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Explains the prediction for a single vertex. The value skips wrappedEntitiesAsIdTyped
     * because there is no list to check for consistency; verticesWrapped is simply whether it is a
     * Vertex.
     */
    @Override
    public PgxFuture<SupervisedGnnExplanationMetaData> inferAndGetExplanationSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, Object vertex, float threshold) {
        return request(new CoreRequest<SupervisedGnnExplanationMetaData>(sessionContext, Marshalers.SUPERVISED_GNN_EXPLANATION_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphWiseExplanationMlModelRequest request = new GraphWiseExplanationMlModelRequest();

                boolean verticesWrapped = vertex instanceof Vertex;
                request.graphId = graphId;
                request.vertex = new IdTypedObject(vertex);
                request.verticesWrapped = verticesWrapped;
                // SUPERVISED separates this from the unsupervised explanation calls, which post to
                // the same EXPLAIN_GRAPHWISE_MODEL link.
                request.modelType = GraphWiseExplanationMlModelRequest.ModelType.SUPERVISED;
                request.threshold = threshold;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.EXPLAIN_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Overload taking explainer settings: besides the fields of the plain form, it copies the
     * optimization step count, learning rate and marginalize flag from the config.
     */
    @Override
    public PgxFuture<SupervisedGnnExplanationMetaData> inferAndGetExplanationSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, Object vertex, float threshold, SupervisedGnnExplainerConfig explainerConfig) {
        return request(new CoreRequest<SupervisedGnnExplanationMetaData>(sessionContext, Marshalers.SUPERVISED_GNN_EXPLANATION_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphWiseExplanationMlModelRequest request = new GraphWiseExplanationMlModelRequest();

                boolean verticesWrapped = vertex instanceof Vertex;
                request.graphId = graphId;
                request.vertex = new IdTypedObject(vertex);
                request.verticesWrapped = verticesWrapped;
                request.modelType = GraphWiseExplanationMlModelRequest.ModelType.SUPERVISED;
                request.threshold = threshold;
                // explainerConfig is dereferenced while the body is built, so a null config fails
                // inside the request rather than when this method is called.
                request.numOptimizationSteps = explainerConfig.getNumOptimizationSteps();
                request.learningRate = explainerConfig.getLearningRate();
                request.marginalize = explainerConfig.getMarginalize();
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.EXPLAIN_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Registers an unsupervised graph-wise model; the reply is decoded with
     * UNSUPERVISED_GRAPHWISE_METADATA_MARSHALER.
     */
    @Override
    public PgxFuture<UnsupervisedGraphWiseModelMetadata> createUnsupervisedGraphWiseModel(SessionContext sessionContext, UnsupervisedGraphWiseModelMetadata unregisteredModelMetadata) {
        return request(new CoreRequest<UnsupervisedGraphWiseModelMetadata>(sessionContext, Marshalers.UNSUPERVISED_GRAPHWISE_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreateUnsupervisedGraphWiseModelRequest createUnsupervisedGraphWiseModelRequest = new CreateUnsupervisedGraphWiseModelRequest();
                createUnsupervisedGraphWiseModelRequest.modelMetadata = unregisteredModelMetadata;
                return executor.post(createUnsupervisedGraphWiseModelRequest, LinkTemplate.UNSUPERVISED_GRAPHWISE_MODELS.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Trains the unsupervised model; as with the supervised fit, the future holds metadata rather
     * than a number.
     */
    @Override
    public PgxFuture<UnsupervisedGraphWiseModelMetadata> fitUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId) {
        return request(new CoreRequest<UnsupervisedGraphWiseModelMetadata>(sessionContext, Marshalers.UNSUPERVISED_GRAPHWISE_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                ComputeMlModelRequest request = new ComputeMlModelRequest();
                request.graphId = graphId;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.FIT_UNSUPERVISED_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Embedding inference for the unsupervised model, with the same vertex-list handling as the
     * supervised calls but its own request class and INFER_UNSUPERVISED_GRAPHWISE_MODEL link.
     */
    @Override
    public PgxFuture<FrameMetaData> inferEmbeddingsUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                UnsupervisedGraphWiseInferenceMlModelRequest request = new UnsupervisedGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                request.inferenceType = UnsupervisedGraphWiseModel.UnsupervisedGraphWiseInferenceType.INFER_EMBEDDINGS;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_UNSUPERVISED_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Anomaly scoring uses a separate request class and the
     * INFER_ANOMALY_UNSUPERVISED_GRAPHWISE_MODEL link; no threshold is set for scores.
     */
    @Override
    public PgxFuture<FrameMetaData> inferAnomalyScoresUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest request = new UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                request.inferenceType = VertexAnomalyDetectionModel.AnomalyDetectionInferenceType.INFER_ANOMALY_SCORES;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_ANOMALY_UNSUPERVISED_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Anomaly labels need a threshold and use the same anomaly endpoint as scoring, told apart by
     * INFER_ANOMALY_LABELS.
     */
    @Override
    public PgxFuture<FrameMetaData> inferAnomalyLabelsUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest request = new UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                request.inferenceType = VertexAnomalyDetectionModel.AnomalyDetectionInferenceType.INFER_ANOMALY_LABELS;
                request.threshold = threshold;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_ANOMALY_UNSUPERVISED_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    /**
     * Asks the server for a threshold for the given vertices and contamination factor; the reply
     * decodes as a Double and goes to its own FIND_ANOMALY_THRESHOLD link.
     */
    @Override
    public PgxFuture<Double> findAnomalyThresholdUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float contaminationFactor) {
        return request(new CoreRequest<Double>(sessionContext, Marshalers.DOUBLE_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest request = new UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                request.inferenceType = VertexAnomalyDetectionModel.AnomalyDetectionInferenceType.FIND_ANOMALY_THRESHOLD;
                // the contamination factor travels in the threshold field
                request.threshold = contaminationFactor;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.FIND_ANOMALY_THRESHOLD_UNSUPERVISED_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

  /**
   * Reuses the anomaly inference link with EVALUATE_ANOMALY_LABELS, sending a vertex property name
   * and an anomaly property value alongside the threshold and the converted vertex list.
   */
  @Override
  public PgxFuture<FrameMetaData> evaluateAnomalyLabelsUnsupervisedGraphWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> vertices, String vertexAnomalyPropertyName, Object anomalyPropertyValue, float threshold) {
    return request(new CoreRequest<FrameMetaData>(session, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest request = new UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedVertices = new ArrayList<>();
        boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
        request.graphId = graphId;
        request.vertices = idTypedVertices;
        request.verticesWrapped = verticesWrapped;
        request.inferenceType = VertexAnomalyDetectionModel.AnomalyDetectionInferenceType.EVALUATE_ANOMALY_LABELS;
        request.threshold = threshold;
        request.vertexAnomalyPropertyName = vertexAnomalyPropertyName;
        request.anomalyPropertyValue = anomalyPropertyValue;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_ANOMALY_UNSUPERVISED_GRAPHWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * Unsupervised explanation for one vertex: numClusters and numSamples are set directly, and
   * UNSUPERVISED is the model type on the shared explanation link.
   */
  @Override
  public PgxFuture<GnnExplanationMetaData> inferAndGetExplanationUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, Object vertex, int numClusters, int numSamples) {
    return request(new CoreRequest<GnnExplanationMetaData>(sessionContext, Marshalers.GNN_EXPLANATION_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        GraphWiseExplanationMlModelRequest request = new GraphWiseExplanationMlModelRequest();
        boolean verticesWrapped = vertex instanceof Vertex;
        request.graphId = graphId;
        request.vertex = new IdTypedObject(vertex);
        request.verticesWrapped = verticesWrapped;
        request.modelType = GraphWiseExplanationMlModelRequest.ModelType.UNSUPERVISED;
        request.numClusters = numClusters;
        request.numSamples = numSamples;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.EXPLAIN_GRAPHWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * Config overload of the unsupervised explanation: all five settings (steps, learning rate,
   * marginalize, clusters, samples) are read from explainerConfig, so the config must be non-null.
   */
  @Override
  public PgxFuture<GnnExplanationMetaData> inferAndGetExplanationUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, Object vertex, UnsupervisedGnnExplainerConfig explainerConfig) {
    return request(new CoreRequest<GnnExplanationMetaData>(sessionContext, Marshalers.GNN_EXPLANATION_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        GraphWiseExplanationMlModelRequest request = new GraphWiseExplanationMlModelRequest();
        boolean verticesWrapped = vertex instanceof Vertex;
        request.graphId = graphId;
        request.vertex = new IdTypedObject(vertex);
        request.verticesWrapped = verticesWrapped;
        request.modelType = GraphWiseExplanationMlModelRequest.ModelType.UNSUPERVISED;
        request.numOptimizationSteps = explainerConfig.getNumOptimizationSteps();
        request.learningRate = explainerConfig.getLearningRate();
        request.marginalize = explainerConfig.getMarginalize();
        request.numClusters = explainerConfig.getNumClusters();
        request.numSamples = explainerConfig.getNumSamples();
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.EXPLAIN_GRAPHWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * Converts each entity to an IdTypedObject, appending to idTypedEntities in input order, and
   * returns whether the entities were wrapped objects rather than raw ids. With wrapVertices true,
   * "wrapped" means an instance of Vertex; with false, an instance of Edge. An empty list adds
   * nothing and returns false. A list that mixes wrapped and raw entries throws
   * IllegalStateException before anything is appended, so the caller never sends a partly
   * converted list.
   */
  private static boolean wrappedEntitiesAsIdTyped(List<Object> entities, List<IdTypedObject> idTypedEntities, boolean wrapVertices) throws IOException {
    if (entities.isEmpty()) {
      return false;
    } else {
      final Set<Boolean> wrapped;
      if (wrapVertices) {
        // Collecting the instanceof results into a Set reduces the list to its distinct answers.
        // For [v1, v2] of Vertex the set is {true}; for [v1, 7L] it is {true, false}, whose size
        // of 2 triggers the throw.
        wrapped = entities.stream().map(entity -> entity instanceof Vertex).collect(Collectors.toSet());
      } else {
        wrapped = entities.stream().map(entity -> entity instanceof Edge).collect(Collectors.toSet());
      }
      if (wrapped.size() != 1) {
        throw new IllegalStateException("not all provided vertices were wrapped");
      }
      // Reached only when the set has exactly one element, so that element is the answer shared by
      // every entry.
      boolean areEntitiesWrapped = wrapped.iterator().next();
      for (Object v : entities) {
        // Wrapped and raw entries go through the same IdTypedObject constructor; only the returned
        // flag records which kind the list held.
        idTypedEntities.add(new IdTypedObject(v));
      }
      return areEntitiesWrapped;
    }
  }

  /**
   * Registers a supervised edge-wise model; the reply is decoded by EDGEWISE_METADATA_MARSHALER.
   */
  @Override
  public PgxFuture<SupervisedEdgeWiseModelMetadata> createSupervisedEdgeWiseModel(SessionContext session, SupervisedEdgeWiseModelMetadata unregisteredModelMetadata) {
    return request(new CoreRequest<SupervisedEdgeWiseModelMetadata>(session, Marshalers.EDGEWISE_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {

        final CreateSupervisedEdgeWiseModelRequest createSupervisedEdgeWiseModelRequest = new CreateSupervisedEdgeWiseModelRequest();
        createSupervisedEdgeWiseModelRequest.modelMetadata = unregisteredModelMetadata;

        return httpRequestExecutor.post(createSupervisedEdgeWiseModelRequest, LinkTemplate.EDGEWISE_MODELS.generateUrl(baseUri));
      }
    });
  }

  /**
   * Trains the edge-wise model on the graph; only the graph id is in the body and the reply is
   * model metadata.
   */
  @Override
  public PgxFuture<SupervisedEdgeWiseModelMetadata> fitSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId) {
    return request(new CoreRequest<SupervisedEdgeWiseModelMetadata>(session, Marshalers.EDGEWISE_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        ComputeMlModelRequest request = new ComputeMlModelRequest();
        request.graphId = graphId;

        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.FIT_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * Edge lists go through wrappedEntitiesAsIdTyped with wrapVertices=false, so "wrapped" here
   * means an Edge instance and a mix of Edge objects and raw ids fails when the body is built.
   */
  @Override
  public PgxFuture<FrameMetaData> inferEmbeddingsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges) {
    return request(new CoreRequest<FrameMetaData>(session, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        SupervisedEdgeWiseInferenceMlModelRequest request = new SupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        // All five supervised edge-wise inference and evaluation calls post to
        // INFER_EDGEWISE_MODEL, and this enum value selects the operation.
        request.inferenceType = SupervisedEdgeWiseModel.SupervisedEdgeWiseInferenceType.INFER_EMBEDDINGS;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * Same edge handling as the embeddings call; INFER_LOGITS with no threshold.
   */
  @Override
  public PgxFuture<FrameMetaData> inferLogitsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges) {
    return request(new CoreRequest<FrameMetaData>(session, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        SupervisedEdgeWiseInferenceMlModelRequest request = new SupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        request.inferenceType = SupervisedEdgeWiseModel.SupervisedEdgeWiseInferenceType.INFER_LOGITS;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * Adds the threshold to the edge-wise request; the type is INFER_LABELS.
   */
  @Override
  public PgxFuture<FrameMetaData> inferLabelsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold) {
    return request(new CoreRequest<FrameMetaData>(session, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        SupervisedEdgeWiseInferenceMlModelRequest request = new SupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        request.inferenceType = SupervisedEdgeWiseModel.SupervisedEdgeWiseInferenceType.INFER_LABELS;
        request.threshold = threshold;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * Evaluation of predicted labels on the given edges, with the threshold and EVALUATE_LABELS.
   */
  @Override
  public PgxFuture<FrameMetaData> evaluateLabelsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold) {
    return request(new CoreRequest<FrameMetaData>(session, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        SupervisedEdgeWiseInferenceMlModelRequest request = new SupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        request.threshold = threshold;
        request.inferenceType = SupervisedEdgeWiseModel.SupervisedEdgeWiseInferenceType.EVALUATE_LABELS;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * INFER type plus threshold on the shared edge-wise endpoint.
   */
  @Override
  public PgxFuture<FrameMetaData> inferSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold) {
    return request(new CoreRequest<FrameMetaData>(session, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        SupervisedEdgeWiseInferenceMlModelRequest request = new SupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        request.inferenceType = SupervisedEdgeWiseModel.SupervisedEdgeWiseInferenceType.INFER;
        request.threshold = threshold;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * EVALUATE type plus threshold; otherwise the same request as the label evaluation.
   */
  @Override
  public PgxFuture<FrameMetaData> evaluateSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold) {
    return request(new CoreRequest<FrameMetaData>(session, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        SupervisedEdgeWiseInferenceMlModelRequest request = new SupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        request.threshold = threshold;
        request.inferenceType = SupervisedEdgeWiseModel.SupervisedEdgeWiseInferenceType.EVALUATE;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * Registers an unsupervised edge-wise model from client metadata; the reply is decoded by
   * UNSUPERVISED_EDGEWISE_METADATA_MARSHALER.
   */
  @Override
  public PgxFuture<UnsupervisedEdgeWiseModelMetadata> createUnsupervisedEdgeWiseModel(SessionContext session, UnsupervisedEdgeWiseModelMetadata unregisteredModelMetadata) {
    return request(new CoreRequest<UnsupervisedEdgeWiseModelMetadata>(session, Marshalers.UNSUPERVISED_EDGEWISE_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {

        final CreateUnsupervisedEdgeWiseModelRequest createUnsupervisedEdgeWiseModelRequest = new CreateUnsupervisedEdgeWiseModelRequest();
        createUnsupervisedEdgeWiseModelRequest.modelMetadata = unregisteredModelMetadata;

        return httpRequestExecutor.post(createUnsupervisedEdgeWiseModelRequest, LinkTemplate.UNSUPERVISED_EDGEWISE_MODELS.generateUrl(baseUri));
      }
    });
  }

  /**
   * Trains the unsupervised edge-wise model on one graph, addressed by the model-name header.
   */
  @Override
  public PgxFuture<UnsupervisedEdgeWiseModelMetadata> fitUnsupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId) {
    return request(new CoreRequest<UnsupervisedEdgeWiseModelMetadata>(session, Marshalers.UNSUPERVISED_EDGEWISE_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        ComputeMlModelRequest request = new ComputeMlModelRequest();
        request.graphId = graphId;

        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.FIT_UNSUPERVISED_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * Unsupervised edge embeddings: the same edge-list conversion, sent to
   * INFER_UNSUPERVISED_EDGEWISE_MODEL.
   */
  @Override
  public PgxFuture<FrameMetaData> inferEmbeddingsUnsupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges) {
    return request(new CoreRequest<FrameMetaData>(session, Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        UnsupervisedEdgeWiseInferenceMlModelRequest request = new UnsupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        request.inferenceType = UnsupervisedEdgeWiseModel.UnsupervisedEdgeWiseInferenceType.INFER_EMBEDDINGS;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_UNSUPERVISED_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

    /**
     * Reads the HTTP client, CSRF token and cleaned base URL from the context once; since every
     * field is final, one instance always targets the same server root.
     */
    public RemoteCoreImpl(ClientContext context) {
        this.context = context;
        this.httpClient = context.getHttpClient();
        this.csrfToken = context.getCsrfToken();

        String baseUrl = context.getConfig().getCleanedBaseUrl();
        LOG.info("initializing PGX client with base URL {}", baseUrl);
        // URI.create throws IllegalArgumentException for a string that is not a valid URI, so a
        // bad configured base URL fails construction before any factory is built.
        this.baseUri = URI.create(baseUrl);
        this.baseUrl = baseUrl;
        // For a base URL B this gives B + "/core/v1", and the next line gives B +
        // "/core/v1/executionEnvironment".
        this.coreUrl = baseUrl + "/core/v1";
        this.executionEnvironmentUrl = coreUrl + "/executionEnvironment";

        this.propertyProxyFactory = new RemotePropertyProxyFactoryImpl(context, baseUri);
        this.allPathsProxyFactory = new RemoteAllPathsProxyFactoryImpl(context, baseUri);
        this.collectionProxyFactory = new RemoteCollectionProxyFactoryImpl(context, baseUri);
        this.componentsProxyFactory = new RemoteComponentsProxyFactoryImpl(context, baseUri);
        this.mapProxyFactory = new RemoteMapProxyFactoryImpl(context, baseUri);
        this.pgqlResultSetFactory = new RemotePgqlResultSetProxyFactoryImpl(context, baseUri);
        // The prepared-statement factory is the only one built without the context and base URI.
        this.preparedStatementProxyFactory = new RemotePreparedStatementProxyFactoryImpl();
    }

    public ClientContext getContext() {
        return context;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Creates a session in up to two POSTs. If the first reply sets a SID cookie, that becomes the
     * session. If it only sets a sticky cookie, the request is resent carrying that cookie, and
     * the second reply must set SID.
     */
    public PgxFuture<SessionContext> createSession(String source, Long idleTimeout, Long taskTimeout, TimeUnit timeunit) {
        return asyncRequest(() -> {
            // A new cookie store per attempt: the executor in submitCreateSessionRequest writes
            // the reply's cookies into it, and createSessionContext reads SID and the sticky
            // cookie back from it.
            CookieStore cookieStore = RemoteUtils.createCookieStore(baseUrl, null, csrfToken, context.getClientStickyCookie());
            Optional<SessionContext> sessionContext = submitCreateSessionRequest(source, idleTimeout, taskTimeout, timeunit, cookieStore);
            if (sessionContext.isPresent()) {
                return sessionContext.get();
            }
            // createSessionContext returns empty only when this sticky cookie is present, so get()
            // below holds whether or not assertions are enabled.
            Optional<Cookie> stickyCookie = RemoteUtils.findCookie("PGX_SESSION_STICKY_COOKIE", cookieStore);
            assert stickyCookie.isPresent();
            String stickyCookieValue = stickyCookie.get().getValue();
            // The retry store starts from the same defaults as the first one and adds the server's
            // sticky cookie value, so the second POST sends it back.
            CookieStore cookieStoreWithSticky = RemoteUtils.createCookieStore(baseUrl, null, csrfToken, context.getClientStickyCookie());
            cookieStoreWithSticky.addCookie(RemoteUtils.createCookie(baseUrl, "PGX_SESSION_STICKY_COOKIE", stickyCookieValue));
            sessionContext = submitCreateSessionRequest(source, idleTimeout, taskTimeout, timeunit, cookieStoreWithSticky);
            // If the second reply again has a sticky cookie but no SID, this throws; with neither
            // cookie, createSessionContext has already thrown its own exception.
            if (!sessionContext.isPresent()) {
                throw new IllegalStateException("server did not set a SID cookie");
            }
            return sessionContext.get();
        });
    }

    /**
     * Sends one create-session POST using the given cookie store and returns what
     * createSessionContext finds in that store afterwards.
     */
    private Optional<SessionContext> submitCreateSessionRequest(String source, Long idleTimeout, Long taskTimeout, TimeUnit timeunit, CookieStore cookieStore) throws IOException, RemoteUtils.RequestPendingException, ExecutionException {
        CreateSessionRequest createSessionRequest = new CreateSessionRequest();
        createSessionRequest.csrfToken = csrfToken;
        createSessionRequest.source = source;
        createSessionRequest.taskTimeout = taskTimeout;
        createSessionRequest.idleTimeout = idleTimeout;
        // A null time unit leaves timeUnitName unset instead of failing on name(); the two
        // timeouts are boxed Longs and may be null as well.
        if (timeunit != null) {
            createSessionRequest.timeUnitName = timeunit.name();
        }
        String jsonPayload = JsonUtil.toJson(createSessionRequest);
        // Posted directly with the fluent HTTP API to the SESSIONS link, with the serialized
        // CreateSessionRequest as its JSON body.
        org.apache.http.client.fluent.Request r = org.apache.http.client.fluent.Request.Post(LinkTemplate.SESSIONS.generateLink(baseUri)).bodyString(jsonPayload, ContentType.APPLICATION_JSON);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Requesting {} with payload {}", r, jsonPayload);
        }
        // Binding the executor to the cookie store is what makes the reply's cookies readable once
        // execute returns.
        Executor httpExecutor = Executor.newInstance(httpClient).use(cookieStore);
        // The body is decoded as void and discarded; the session data comes from the cookies.
        RemoteUtils.parse(httpExecutor.execute(r), Marshalers.VOID_MARSHALER);
        return createSessionContext(cookieStore);
    }

    /**
     * Reads the cookies left by a create-session reply. SID present gives a ClientSessionContext;
     * no SID but a sticky cookie gives empty, which asks the caller to retry; neither throws
     * IllegalStateException.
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
            // A sticky cookie is optional once SID exists; when absent, null is stored in the
            // session context.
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

    /**
     * Deletes the session with a raw DELETE on the executor service, outside CoreRequest; the
     * reply decodes as void.
     */
    public PgxFuture<Void> destroySession(SessionContext sessionContext) {
        return asyncRequest(() -> {
            try {
                URIBuilder builder = new URIBuilder(LinkTemplate.DESTROY_SESSION.generateUrl(baseUri));
                // The CSRF token travels as the _csrf_token query parameter of the DESTROY_SESSION
                // URL.
                builder.addParameter("_csrf_token", csrfToken);
                // The complete URI, query string included, is passed through
                // PgxUrlEncoder.encodeUrl before the DELETE is built.
                org.apache.http.client.fluent.Request r = org.apache.http.client.fluent.Request.Delete(PgxUrlEncoder.encodeUrl(builder.build().toString()));
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Requesting {}", r);
                }
                // The executor is built from the session context, base URL, CSRF token and client
                // sticky cookie, so the DELETE carries this session's identity.
                Response response = RemoteUtils.newHttpExecutor(httpClient, baseUrl, sessionContext, csrfToken,
                        context.getClientStickyCookie()).execute(r);
                return RemoteUtils.parse(response, Marshalers.VOID_MARSHALER);
            } catch (URISyntaxException e) {
                // URIBuilder.build is the only source of URISyntaxException here; it is rethrown
                // wrapped in an unchecked IllegalStateException.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Reads one field of an execution-environment pool. The marshaler is built per call from the
     * field, so the field chooses how the value in the reply is decoded.
     */
    public PgxFuture<Object> getExecutionEnvironment(SessionContext sessionContext, PoolType poolType, ExecutionEnvironmentField field) {
        return request(new CoreRequest<Object>(sessionContext, new ExecutionEnvironmentValueMarshaler(field)) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                String url = PgxUrlEncoder.encodeUrl(RemoteCoreImpl.this.executionEnvironmentUrl);
                List<NameValuePair> parameters = new ArrayList<>();
                // A null poolType still sends a poolType parameter, just with a null value.
                String poolName = poolType == null ? null : poolType.name();
                parameters.add(new BasicNameValuePair("poolType", poolName));
                parameters.add(new BasicNameValuePair("field", field.name()));
                return executor.get(url, parameters);
            }
        });
    }

    /**
     * Posts the pool type, field and new value as one update body to executionEnvironmentUrl +
     * "/update".
     */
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

    /**
     * Opens a server-side frame builder for the given schema; the PgxId in the future is the
     * builderId that addRowsToFrameBuilder, buildFrame and destroyFrameBuilder expect.
     */
    public PgxFuture<PgxId> createFrameBuilder(SessionContext sessionContext, EntityProviderConfig config) {
        return request(new CoreRequest<PgxId>(sessionContext, Marshalers.PGX_ID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreateFrameBuilderRequest request = new CreateFrameBuilderRequest();
                // The schema is wrapped in an EntityProviderConfigContainer together with the
                // session id, as is every EntityProviderConfig this class sends.
                request.schema = EntityProviderConfigContainer.createObfuscated(config, sessionContext.getSessionId());
                return executor.post(request, LinkTemplate.CREATE_FRAME_BUILDER.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    /**
     * Uploads column data to a frame builder in batches of at most the configured upload size,
     * halving the size whenever the server says a request is too large.
     */
    public PgxFuture<Void> addRowsToFrameBuilder(SessionContext sessionContext, PgxId builderId, Map<String, Iterable<?>> data) {
        // Rejects a null map or one with no columns. Columns that exist but hold no values pass
        // this check and lead to no request at all.
        if (data == null || !data.values().iterator().hasNext()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("FRAME_BUILDER_INVALID_COLUMNS"));
        }
        int uploadBatchSize = context.getConfig().getUploadBatchSize();
        // Only iterators are taken from the caller's Iterables, so values are pulled lazily, one
        // batch at a time, instead of being copied in full up front.
        Map<String, Iterator<?>> unmaterializedData = data.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().iterator()));
        // One list per column, pre-sized to the batch size, holding rows already read from the
        // iterators but not yet accepted by the server.
        Map<String, List<?>> materializedData = Maps.newHashMapWithExpectedSize(unmaterializedData.size());
        for (String columnName : data.keySet()) {
            materializedData.put(columnName, new ArrayList<>(uploadBatchSize));
        }
        return addRowsToFrameBuilderBatched(sessionContext, builderId, unmaterializedData, materializedData, uploadBatchSize);
    }

    /**
     * One step of the upload loop. It refills the pending lists if they are empty, sends one
     * batch, adjusts the batch size from the outcome and recurses. For example, 1000 rows rejected
     * as too large are retried as 500, then the other 500 pending rows are sent before any new
     * ones are read.
     */
    private PgxFuture<Void> addRowsToFrameBuilderBatched(SessionContext sessionContext, PgxId builderId, Map<String, Iterator<?>> unmaterializedData,
                                                         Map<String, List<?>> materializedData, int batchSize) {
        // Starting from a completed future lets the batch below go through the same thenCompose
        // chain on every step.
        PgxFuture<Void> promise = PgxFuture.completedFuture(null);
        // Only the first column's list is checked, so all columns are expected to have equal
        // lengths. Rows are read again only when nothing is pending, so a halved retry resends
        // leftover rows before any new ones.
        if (materializedData.values().iterator().next().isEmpty()) {
            for (Map.Entry<String, List<?>> entry : materializedData.entrySet()) {
                String column = entry.getKey();
                List<?> values = entry.getValue();
                Iterator<?> it = unmaterializedData.get(column);
                // Each column takes at most batchSize values from its own iterator, which keeps
                // equal-length columns aligned row by row.
                for (int i = 0; i < batchSize && it.hasNext(); i++) {
                    //noinspection unchecked
                    ((List<Object>) values).add(it.next());
                }
            }
        }
        // re-check because previous step may have finished the iteration
        if (materializedData.values().iterator().next().isEmpty()) {
            // Nothing left to send ends the recursion with the completed future.
            return promise;
        }

        // Sends the batch, maps success or a too-large rejection to the next batch size, and
        // recurses; any other error is rethrown by the handler and ends the chain.
        return promise
                .thenCompose(v -> addRowsToFrameBuilderBatch(sessionContext, builderId, materializedData, batchSize))
                .handle((v, error) -> handleAddRowsToFrameBuilderBatchErrors(error, batchSize))
                .thenCompose(b -> {
                    // b equals batchSize only on success, because the handler returns the size
                    // unchanged then and a smaller one on rejection; when halved, nothing was
                    // accepted, so no rows are dropped.
                    if (b == batchSize) {
                        materializedData.forEach((s, l) -> {
                            // subList views drop the sent prefix without copying, and the start
                            // index is capped at the list size for a short final batch. For
                            // example, 1000 pending rows with batchSize 400 leave 600.
                            int startIndex = Math.min(l.size(), batchSize);
                            materializedData.put(s, l.subList(startIndex, l.size()));
                        });
                    }
                    // Each step recurses with the size that worked or the halved size, so within
                    // one upload the batch size never grows back.
                    return addRowsToFrameBuilderBatched(sessionContext, builderId, unmaterializedData, materializedData, b);
                });
    }

    /**
     * Maps the outcome of one batch to the batch size for the next call. Halving happens only when
     * the cause is exactly IllegalArgumentException (not a subclass) and its message matches the
     * too-large message. For example, 7 becomes 3, and a size of 1 ends the upload with an error.
     * Any other error fails the upload with the server's exception.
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
        }
        if (error != null) {
            // re-throw any unexpected exceptions which are not related to an overly large request
            throw error instanceof CompletionException ? (CompletionException) error : new CompletionException(error);
        }

        // A null error means the batch was accepted, so the next batch uses the same size.
        return batchSize;
    }

    /**
     * Compares sets of space-separated words rather than whole strings: a match needs every word
     * of the REQUEST_TOO_LARGE message somewhere in the error's message, in any order and with any
     * extra words. addChanges passes this same test to BatchedUploader, and the error must carry a
     * message.
     */
    private static boolean isRequestSizeTooLargeExceptionMessage(Throwable error) {
        return Sets.newHashSet(error.getMessage().split(" ")).containsAll(Arrays.asList(ErrorMessages.getMessage("REQUEST_TOO_LARGE").split(" ")));
    }

    /**
     * Sends the first min(batchSize, pending) rows of every column; for example, batchSize 500
     * with 320 pending rows sends 320.
     */
    private PgxFuture<Void> addRowsToFrameBuilderBatch(SessionContext sessionContext, PgxId builderId, Map<String, List<?>> data, int batchSize) {
        int numRows = data.values().iterator().next().size();
        int endIndex = Math.min(batchSize, numRows);
        // The batch map holds subList views built before the request object exists. The pending
        // lists are changed only after this batch's future completes, so the body sends exactly
        // these rows.
        Map<String, Iterable<?>> batch = data.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().subList(0, endIndex)));
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                AddRowsToFrameBuilderRequest request = new AddRowsToFrameBuilderRequest();
                request.data = batch;
                // The builder is addressed by the x-frame-builder-id header; the body holds only
                // the column-to-values map.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-builder-id", builderId.toString());
                return executor.post(headers, request, LinkTemplate.ADD_ROWS_TO_FRAME_BUILDER.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    /**
     * Turns the rows added so far into a frame named frameName and returns its metadata; builderId
     * is the value from createFrameBuilder.
     */
    public PgxFuture<FrameMetaData> buildFrame(SessionContext sessionContext, PgxId builderId, String frameName) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                BuildFrameRequest request = new BuildFrameRequest();
                request.frameName = frameName;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-builder-id", builderId.toString());
                return executor.post(headers, request, LinkTemplate.BUILD_FRAME.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    /**
     * DELETE addressed by the builder-id header; no body.
     */
    public PgxFuture<Void> destroyFrameBuilder(SessionContext sessionContext, PgxId builderId) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-builder-id", builderId.toString());
                return executor.delete(headers, LinkTemplate.DESTROY_FRAME_BUILDER.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    /**
     * Asks the server for the entity-provider config of a data location; the result has the type
     * that loadRowFrame and createFrameBuilder accept.
     */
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

    /**
     * Loads a frame described by the config, which is wrapped with the session id before sending,
     * and returns the new frame's metadata.
     */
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

    /**
     * Stores the frame named by x-frame-id to the target described by config; overwrite is passed
     * through for the server to apply.
     */
    public PgxFuture<Void> storeFrame(SessionContext sessionContext, PgxId frameId, EntityProviderConfig config, boolean overwrite) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                StoreFrameRequest storeGraphRequest = new StoreFrameRequest();
                storeGraphRequest.configContainer = EntityProviderConfigContainer.createObfuscated(config, sessionContext.getSessionId());
                storeGraphRequest.overwrite = overwrite;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.post(headers, storeGraphRequest, LinkTemplate.STORE_FRAME.generateUrl(RemoteCoreImpl.this.baseUri));
            }
        });
    }

    /**
     * The column mapping is a LinkedHashMap, so its insertion order is the order the mappings are
     * serialized in; inPlace is sent as given.
     */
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

    /**
     * Flattens the listed columns of the frame; the frame id is in the header and the column array
     * goes in the body as given.
     */
    @Override
    public PgxFuture<FrameMetaData> flattenFrame(SessionContext sessionContext, PgxId frameId, boolean inPlace,
            String[] columns) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                FlattenFrameRequest flattenRequest = new FlattenFrameRequest();
                flattenRequest.inPlace = inPlace;
                flattenRequest.columns = columns;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.post(headers, flattenRequest, LinkTemplate.FLATTEN_FRAME.generateUrl(baseUri));
            }
        });
    }

    /**
     * Takes the first numRows rows; inPlace is sent as given, and the result is frame metadata.
     */
    @Override
    public PgxFuture<FrameMetaData> frameHead(SessionContext sessionContext, PgxId frameId, long numRows,
            boolean inPlace) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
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

    /**
     * Same body as frameHead; only the FRAME_TAIL link differs.
     */
    @Override
    public PgxFuture<FrameMetaData> frameTail(SessionContext sessionContext, PgxId frameId, long numRows,
            boolean inPlace) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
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

    /**
     * GET addressed only by the frame-id header; the count decodes as a Long.
     */
    @Override
    public PgxFuture<Long> frameCount(SessionContext sessionContext, PgxId frameId) {
        return request(new CoreRequest<Long>(sessionContext, Marshalers.LONG_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.get(headers, LinkTemplate.FRAME_COUNT.generateUrl(baseUri));
            }
        });
    }

    /**
     * Renders numResults rows starting at row from, using lineSeparator between lines; the text
     * comes back through WRAPPED_STRING_MARSHALER, not the plain string marshaler.
     */
    @Override
    public PgxFuture<String> printFrame(SessionContext sessionContext, PgxId frameId, long numResults, long from,
            boolean truncate, String lineSeparator) {
        return request(new CoreRequest<String>(sessionContext, Marshalers.WRAPPED_STRING_MARSHALER) {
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
     * Both frame ids travel in the body, not a header, together with the key column of each side
     * and the prefixes for the two sides' columns.
     */
    @Override
    public PgxFuture<FrameMetaData> joinFrame(SessionContext sessionContext, PgxId frameLeftId, PgxId frameRightId,
            String leftJoinKeyColumn, String rightJoinKeyColumn, String leftPrefix, String rightPrefix) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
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
     * frameAId and frameBId are required; otherFramesIds is a varargs array that may be empty, and
     * it is sent as given.
     */
    @Override
    public PgxFuture<FrameMetaData> frameUnion(SessionContext sessionContext, PgxId frameAId, PgxId frameBId,
            PgxId... otherFramesIds) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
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

    /**
     * Exposes a frame as a PGQL result set; the marshaler is built per call with the session and
     * the shared result-set factory.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> frameToPgqlResultSet(SessionContext sessionContext, PgxId frameId) {
        Marshaler<PgqlResultSetProxy> marshaler = new PgqlResultSetMarshaler(sessionContext,
                pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.get(headers, LinkTemplate.FRAME_TO_PGQL_RESULTSET.generateUrl(baseUri));
            }
        });
    }

    /**
     * DELETE on FRAME_SELF, addressed by the frame-id header.
     */
    @Override
    public PgxFuture<Void> destroyFrame(SessionContext sessionContext, PgxId frameId) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-frame-id", frameId.toString());
                return executor.delete(headers, LinkTemplate.FRAME_SELF.generateUrl(baseUri));
            }
        });
    }

    /**
     * Builds a graph from frames described by the declaration; like every graph-producing call
     * here, the reply is decoded by GRAPH_RESULT_MARSHALER.
     */
    @Override
    public PgxFuture<Graph> createGraphFromFrames(SessionContext sessionContext, GraphFrameDeclaration declaration) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphFromFramesRequest request = new GraphFromFramesRequest();
                request.declaration = declaration;
                return executor.post(request, LinkTemplate.CREATE_GRAPH_FROM_FRAMES.generateUrl(baseUri));
            }
        });
    }

    /**
     * Loads a graph from its config, which is wrapped with the session id before sending, under
     * the requested name.
     */
    @Override
    public PgxFuture<Graph> loadGraphWithProperties(SessionContext sessionContext, GraphConfig config, String name) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreateGraphRequest createGraphRequest = new CreateGraphRequest();
                createGraphRequest.graphConfig = GraphConfigContainer.createObfuscated(config, sessionContext.getSessionId());
                createGraphRequest.graphName = name;
                return executor.post(createGraphRequest, LinkTemplate.LOAD_GRAPH.generateUrl(baseUri));
            }
        });
    }

    /**
     * Asks the server to derive a GraphConfig for a location; the returned config can be passed to
     * loadGraphWithProperties.
     */
    @Override
    public PgxFuture<GraphConfig> describeGraph(SessionContext sessionContext, GraphLocation location) {
        return request(new CoreRequest<GraphConfig>(sessionContext, Marshalers.GRAPH_CONFIG_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                DescribeGraphRequest request = new DescribeGraphRequest();
                request.graphLocation = location;
                return executor.post(request, LinkTemplate.DESCRIBE_GRAPH.generateUrl(baseUri));
            }
        });
    }

    /**
     * Refreshes the graph named in x-graph-id; blockIfFull is the only body field.
     */
    @Override
    public PgxFuture<Graph> refresh(SessionContext sessionContext, PgxId graphId, boolean blockIfFull) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                RefreshGraphRequest request = new RefreshGraphRequest();
                request.blockIfFull = blockIfFull;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, request, LinkTemplate.REFRESH_GRAPH.generateUrl(baseUri));
            }
        });
    }

    /**
     * Decodes the reply as a Set of Graph, while the namespace overload below decodes a List of
     * names.
     */
    @Override
    public PgxFuture<Collection<Graph>> getGraphs(SessionContext sessionContext) {
        GenericCollectionMarshaler<Graph> graphSetMarshaler = new GenericCollectionMarshaler<>(Set.class, Graph.class);
        return request(new CoreRequest<Collection<Graph>>(sessionContext, graphSetMarshaler) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                return executor.get(LinkTemplate.GRAPHS_SELF.generateUrl(baseUri));
            }
        });
    }

    /**
     * Lists graph names in one namespace, whose id goes in x-namespace-id; the namespace must be
     * non-null because its id is read while the request is built.
     */
    @Override
    public PgxFuture<Collection<String>> getGraphs(SessionContext sessionContext, Namespace namespace) {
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

    /**
     * GET returning a Boolean for the graph named in the header.
     */
    @Override
    public PgxFuture<Boolean> isFresh(SessionContext sessionContext, PgxId graphId) {
        return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.IS_FRESH_GRAPH.generateUrl(baseUri));
            }
        });
    }

    /**
     * Looks snapshots up by graph config, sent as a POST with the config wrapped with the session
     * id; the id-based overload below uses a GET.
     */
    @Override
    public PgxFuture<Deque<GraphMetaData>> getAvailableSnapshots(SessionContext sessionContext, GraphConfig config) {
        return request(new CoreRequest<Deque<GraphMetaData>>(sessionContext,
                Marshalers.GRAPH_META_DATA_LIST_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphConfigRequest request = new GraphConfigRequest();
                request.graphConfig = GraphConfigContainer.createObfuscated(config, sessionContext.getSessionId());
                return executor.post(request, LinkTemplate.LOOK_UP_SNAPSHOTS.generateUrl(baseUri));
            }
        });
    }

    /**
     * Snapshot lookup by graph id alone, via header and GET; both overloads decode a Deque of
     * GraphMetaData.
     */
    @Override
    public PgxFuture<Deque<GraphMetaData>> getAvailableSnapshots(SessionContext sessionContext, PgxId graphId) {
        return request(new CoreRequest<Deque<GraphMetaData>>(sessionContext,
                Marshalers.GRAPH_META_DATA_LIST_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.LOOK_UP_SNAPSHOTS_BY_ID.generateUrl(baseUri));
            }
        });
    }

    /**
     * Checks out the snapshot identified by graph id and creation timestamp, both sent as headers;
     * the timestamp is sent in decimal, and the POST has no body.
     */
    @Override
    public PgxFuture<Graph> checkout(SessionContext sessionContext, PgxId graphId, long creationTs) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers =
                        new HeaderBuilder().addHeader("x-graph-id", graphId.toString())
                                .addHeader("x-creation-ts", String.valueOf(creationTs)).build();
                return executor.post(headers, LinkTemplate.SNAPSHOT_CHECKOUT.generateUrl(baseUri));
            }
        });
    }

    /**
     * Same two headers as checkout but a GET on SNAPSHOT_SELF, returning metadata instead of a
     * Graph.
     */
    @Override
    public PgxFuture<GraphMetaData> getSnapshot(SessionContext sessionContext, PgxId graphId, long creationTs) {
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

    /**
     * GET with the graph-id header and an empty query parameter list.
     */
    @Override
    public PgxFuture<Graph> getGraphResult(SessionContext sessionContext, PgxId graphId) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> params = new ArrayList<>();
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.GRAPH_SELF.generateUrl(baseUri), params);
            }
        });
    }

    /**
     * Looks a graph up by name; a null namespace sends a null namespaceId, which leaves the
     * namespace choice to the server.
     */
    @Override
    public PgxFuture<Graph> getGraphResultByName(SessionContext sessionContext, Namespace namespace, String graphName) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GetGraphByNameRequest request = new GetGraphByNameRequest();
                request.name = graphName;
                request.namespaceId = namespace == null ? null : namespace.getNamespaceId();
                return executor.post(request, LinkTemplate.GRAPH_BY_NAME.generateUrl(baseUri));
            }
        });
    }

    /**
     * Creates a property on the graph named in the header; entity type, type, dimension, name and
     * hardName all go in the body.
     */
    @Override
    public PgxFuture<Property> createProperty(SessionContext sessionContext, PgxId graphId, EntityType entityType,
            PropertyType type, int dimension, String propertyName, boolean hardName) {
        return request(new CoreRequest<Property>(sessionContext, Marshalers.PROPERTY_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreatePropertyRequest createPropertyRequest = new CreatePropertyRequest();
                createPropertyRequest.entityType = entityType;
                createPropertyRequest.type = type;
                createPropertyRequest.dimension = dimension;
                createPropertyRequest.name = propertyName;
                createPropertyRequest.hardName = hardName;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, createPropertyRequest, LinkTemplate.PROPERTIES_SELF.generateUrl(baseUri));
            }
        });
    }

    /**
     * Creates a scalar bound to graphId, sent in the body rather than a header; the reply decodes
     * as Self.
     */
    @Override
    public PgxFuture<Self> createScalar(SessionContext sessionContext, PgxId graphId, PropertyType type, int dimension,
            String name) {
        return request(new CoreRequest<Self>(sessionContext, Marshalers.SELF_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreateScalarRequest createScalarRequest = new CreateScalarRequest();
                createScalarRequest.type = type;
                createScalarRequest.scalarName = name;
                createScalarRequest.dimension = dimension;
                createScalarRequest.graphId = graphId;
                return executor.post(createScalarRequest, LinkTemplate.SCALARS_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Self> createScalar(SessionContext sessionContext, PgxId graphId, PropertyType type, String name) {
        // The overload without a dimension sends dimension 0.
        return createScalar(sessionContext, graphId, type, 0, name);
    }

    @Override
    public <V> PgxFuture<ScalarValue<V>> getScalarValue(SessionContext sessionContext, String scalarName) {
        // A new ValueMarshaler per call, typed to ScalarValue<V> for this caller's V.
        ValueMarshaler<ScalarValue<V>> marshaler = new ValueMarshaler<ScalarValue<V>>();

        return request(new CoreRequest<ScalarValue<V>>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-scalar-name", scalarName);
                return executor.get(headers, LinkTemplate.SCALAR_VALUE_SELF.generateUrl(baseUri));
            }
        });
    }

  /**
   * Sets a scalar by name through a PUT on the value link; the value is wrapped in a ScalarValue
   * with a type derived on the client.
   */
  @Override
  public <V> PgxFuture<Void> setScalarValue(
      final SessionContext sessionContext, final String scalarName, final V value
  ) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        SetScalarValueRequest setScalarRequest = new SetScalarValueRequest();
        ScalarValue<V> scalarValue;
        // Vectors are sent with a null PropertyType; any other value's type comes from
        // PropertyType.getTypeFor on its runtime class, so value must be non-null.
        if (value instanceof PgxVect) {
          scalarValue = new ScalarValue<>(value, null);
        } else {
          scalarValue = new ScalarValue<>(value, PropertyType.getTypeFor(value.getClass()));
        }
        setScalarRequest.value = scalarValue;

        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-scalar-name", scalarName);
        return executor.put(headers, LinkTemplate.SCALAR_VALUE_SELF.generateUrl(baseUri), setScalarRequest);
      }
    });

  }

  /**
   * DELETE on SCALAR_SELF, addressed by the x-scalar-name header.
   */
  @Override
  public PgxFuture<Void> destroyScalar(final SessionContext sessionContext, final String scalarName) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-scalar-name", scalarName);
        return executor.delete(headers, LinkTemplate.SCALAR_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Deprecated form that also sends ignoreNotFound as a query parameter of the same DELETE.
   */
  @Deprecated
  @Override
  public PgxFuture<Void> destroyScalar(
      final SessionContext sessionContext,
      final String scalarName,
      final boolean ignoreNotFound
  ) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-scalar-name", scalarName);
        return executor.delete(headers, LinkTemplate.SCALAR_SELF.generateUrl(baseUri),
            Collections.singletonList(
                new BasicNameValuePair("ignoreNotFound", String.valueOf(ignoreNotFound))));
      }
    });

  }

  /**
   * Creates a collection tied to graphId, with entity elements; contentType and isScalarCollection
   * stay unset.
   */
  @Override
  public PgxFuture<CollectionInfo> createCollection(
      final SessionContext sessionContext,
      final PgxId graphId,
      final CollectionType type,
      final EntityType elementType,
      final String name
  ) {
    return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionRequest createCollectionRequest = new CreateCollectionRequest();
        createCollectionRequest.type = type;
        createCollectionRequest.elementType = elementType;
        createCollectionRequest.collectionName = name;
        createCollectionRequest.graphId = graphId;
        return executor.post(createCollectionRequest, LinkTemplate.COLLECTIONS_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Session-level collection: no graphId is set, isScalarCollection is true, and the element type
   * is derived from the content type.
   */
  @Override
  public PgxFuture<CollectionInfo> createCollection(
      final SessionContext sessionContext,
      final CollectionType type,
      final PropertyType contentType,
      final String name
  ) {
    return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionRequest createCollectionRequest = new CreateCollectionRequest();
        createCollectionRequest.type = type;
        createCollectionRequest.contentType = contentType;
        // toEntityType() gives an entity type only for content types that denote one; otherwise
        // elementType is sent as null.
        createCollectionRequest.elementType = contentType.toEntityType().orElse(null);
        createCollectionRequest.collectionName = name;
        createCollectionRequest.isScalarCollection = true;
        return executor.post(createCollectionRequest, LinkTemplate.COLLECTIONS_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * The collection is filled by evaluating the filter on the server; fromFilter=true tells the
   * shared COLLECTIONS_SELF endpoint which kind of request this is.
   */
  @Override
  public PgxFuture<CollectionInfo> createCollectionFromFilter(
      final SessionContext sessionContext,
      final PgxId graphId,
      final CollectionType type,
      final GraphFilter filter,
      final String name
  ) {
    return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionRequest createCollectionRequest = new CreateCollectionRequest();
        createCollectionRequest.type = type;
        createCollectionRequest.filter = filter;
        createCollectionRequest.collectionName = name;
        createCollectionRequest.graphId = graphId;
        createCollectionRequest.fromFilter = true;
        return executor.post(createCollectionRequest, LinkTemplate.COLLECTIONS_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Graph-bound map: the reply decodes as Self through a GenericMarshaler created per call.
   */
  @Override
  public PgxFuture<Self> createMap(
      final SessionContext sessionContext,
      final PgxId graphId,
      final PropertyType keyType,
      final PropertyType valType,
      final String mapName
  ) {
    return request(new CoreRequest<Self>(sessionContext, new GenericMarshaler<>(Self.class)) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateMapRequest createMapRequest = new CreateMapRequest();
        createMapRequest.keyType = keyType;
        createMapRequest.valType = valType;
        createMapRequest.mapName = mapName;
        createMapRequest.graphId = graphId;
        return executor.post(createMapRequest, LinkTemplate.MAPS_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Session-level map: isSessionMap=true and no graphId, and the reply decodes as MapInfo instead
   * of Self.
   */
  @Override
  public PgxFuture<MapInfo> createMap(
      final SessionContext sessionContext,
      final PropertyType keyType,
      final PropertyType valType,
      final String mapName
  ) {
    return request(new CoreRequest<MapInfo>(sessionContext, Marshalers.MAP_INFO_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateMapRequest createMapRequest = new CreateMapRequest();
        createMapRequest.keyType = keyType;
        createMapRequest.valType = valType;
        createMapRequest.mapName = mapName;
        createMapRequest.isSessionMap = true;
        return executor.post(createMapRequest, LinkTemplate.MAPS_SELF.generateUrl(baseUri));
      }
    });
  }


  /**
   * Asks the server to take the top k entries of the map named in x-map-name; colName is a PgxId
   * sent in the body's collectionName field.
   */
  @Override
  public PgxFuture<Void> extractTopKFromMap(
      final SessionContext sessionContext,
      final String mapName,
      final PgxId colName,
      final int k
  ) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        ExtractTopKRequest extractTopKRequest = new ExtractTopKRequest();
        extractTopKRequest.collectionName = colName;
        extractTopKRequest.k = k;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-map-name", mapName);
        return executor.post(headers, extractTopKRequest, LinkTemplate.MAP_EXTRACT_TOPK.generateUrl(baseUri));
      }
    });
  }

  /**
   * Creates a components proxy from the given property; the marshaler gets componentsProxyFactory
   * to build the returned proxy.
   */
  @Override
  public PgxFuture<ComponentsProxy> getComponentsProxy(
      final SessionContext sessionContext,
      final PgxId graphId,
      final PgxId propId,
      final long numComponents
  ) {
    ComponentsProxyMarshaler marshaler = new ComponentsProxyMarshaler(sessionContext, componentsProxyFactory);
    return request(new CoreRequest<ComponentsProxy>(sessionContext, marshaler) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateComponentsProxyRequest request = new CreateComponentsProxyRequest();
        request.propId = propId;
        request.graphId = graphId;
        request.numComponents = numComponents;
        return executor.post(request, LinkTemplate.COMPONENTS_PROXIES_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Property proxy: a null entityType gives the marshaler a null property type and leaves the
   * body's entityType unset.
   */
  @Override
  public <T> PgxFuture<PropertyProxy<T>> getPropertyProxy(
      final SessionContext sessionContext,
      final PgxId graphId,
      final PgxId propertyId,
      final EntityType entityType,
      final boolean labelFlag
  ) {
    PropertyProxyMarshaler<T> marshaler = new PropertyProxyMarshaler<>(
        sessionContext,
        propertyProxyFactory,
        entityType != null ? entityType.toPropertyType() : null
    );
    return request(new CoreRequest<PropertyProxy<T>>(sessionContext, marshaler) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreatePropertyProxyRequest request = new CreatePropertyProxyRequest();
        if (entityType != null) {
          //if entityType is null the property type is unknown
          request.entityType = entityType;
        }
        request.labelFlag = labelFlag;
        request.graphId = graphId;
        request.propertyId = propertyId;
        return executor.post(request, LinkTemplate.PROPERTY_PROXIES_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Path between two endpoints. Each endpoint may be a Vertex or a raw id, and its own wrapped
   * flag records which, so src and dst need not match.
   */
  @Override
  public PgxFuture<PathProxy> getPathProxy(
      final SessionContext sessionContext,
      final PgxId graphId, final Object src,
      final Object dst,
      final PgxId costId,
      final PgxId parentId,
      final PgxId parentEdgeId
  ) {
    return request(new CoreRequest<PathProxy>(sessionContext, Marshalers.PATH_PROXY_MARSHALER) {

      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        PathProxyRequest pathProxyRequest = new PathProxyRequest();
        pathProxyRequest.src = new IdTypedObject(src);
        pathProxyRequest.srcValWrapped = src instanceof Vertex;
        pathProxyRequest.dst = new IdTypedObject(dst);
        pathProxyRequest.dstValWrapped = dst instanceof Vertex;
        pathProxyRequest.costId = costId;
        pathProxyRequest.parentId = parentId;
        pathProxyRequest.parentEdgeId = parentEdgeId;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
        return executor.post(headers, pathProxyRequest, LinkTemplate.COMPUTE_PATH.generateUrl(baseUri));
      }
    });
  }

  /**
   * Path built from stored vertex and edge sequences instead of endpoints; fromSequence=true
   * selects that mode on the shared COMPUTE_PATH link.
   */
  @Override
  public PgxFuture<PathProxy> getPathProxy(
      final SessionContext sessionContext,
      final PgxId graphId,
      final PgxId nodeSeqName,
      final PgxId edgeSeqName
  ) {
    return request(new CoreRequest<PathProxy>(sessionContext, Marshalers.PATH_PROXY_MARSHALER) {

      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        PathProxyRequest pathProxyRequest = new PathProxyRequest();
        pathProxyRequest.nodeSeqName = nodeSeqName;
        pathProxyRequest.edgeSeqName = edgeSeqName;
        pathProxyRequest.fromSequence = true;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
        return executor.post(headers, pathProxyRequest, LinkTemplate.COMPUTE_PATH.generateUrl(baseUri));
      }
    });
  }

  /**
   * All paths from one source. Unlike getPathProxy, the graph id goes in the body, and the reply
   * becomes an AllPathsProxy through allPathsProxyFactory.
   */
  @Override
  public PgxFuture<AllPathsProxy> getAllPathsProxy(
      final SessionContext sessionContext,
      final PgxId graphId,
      final Object src,
      final PgxId costId,
      final PgxId distId,
      final PgxId parentId,
      final PgxId parentEdgeId) {
    AllPathsProxyMarshaler marshaler = new AllPathsProxyMarshaler(sessionContext, allPathsProxyFactory);
    return request(new CoreRequest<AllPathsProxy>(sessionContext, marshaler) {

      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        AllPathsProxyRequest pathProxyRequest = new AllPathsProxyRequest();
        pathProxyRequest.src = new IdTypedObject(src);
        pathProxyRequest.srcValWrapped = src instanceof Vertex;
        pathProxyRequest.costId = costId;
        pathProxyRequest.distId = distId;
        pathProxyRequest.parentId = parentId;
        pathProxyRequest.parentEdgeId = parentEdgeId;
        pathProxyRequest.graphId = graphId;
        return executor.post(pathProxyRequest, LinkTemplate.ALLPATH_PROXIES_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Proxy for an ordinary collection named by its id.
   */
  @Override
  public PgxFuture<CollectionProxy> getCollectionProxy(
      final SessionContext sessionContext,
      final PgxId collectionId
  ) {
    CollectionProxyMarshaler marshaler = new CollectionProxyMarshaler(sessionContext, collectionProxyFactory);
    return request(new CoreRequest<CollectionProxy>(sessionContext, marshaler) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionProxyRequest request = new CreateCollectionProxyRequest();
        request.collectionName = collectionId;
        return executor.post(request, LinkTemplate.COLLECTION_PROXIES_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Proxy for one component inside a component storage; isComponentCollection=true with the
   * namespace and numeric id select it.
   */
  @Override
  public PgxFuture<CollectionProxy> getComponentCollectionProxy(
      final SessionContext sessionContext,
      final PgxId collectionNamespace,
      final long id
  ) {
    CollectionProxyMarshaler marshaler = new CollectionProxyMarshaler(sessionContext, collectionProxyFactory);
    return request(new CoreRequest<CollectionProxy>(sessionContext, marshaler) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionProxyRequest request = new CreateCollectionProxyRequest();
        request.isComponentCollection = true;
        request.collectionNamespace = collectionNamespace;
        request.id = id;
        return executor.post(request, LinkTemplate.COLLECTION_PROXIES_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Copies one component into a new named collection; the namespace goes in componentStorageName
   * and fromComponent=true selects this mode.
   */
  @Override
  public PgxFuture<CollectionInfo> createCollectionFromComponent(
      final SessionContext sessionContext,
      final PgxId namespace,
      final long id,
      final String newName
  ) {
    return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
      @Override
      RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionRequest createCollectionRequest = new CreateCollectionRequest();
        createCollectionRequest.collectionName = newName;
        createCollectionRequest.fromComponent = true;
        createCollectionRequest.componentId = id;
        createCollectionRequest.componentStorageName = namespace;
        return executor.post(createCollectionRequest, LinkTemplate.COLLECTIONS_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Membership test: wrapped records whether element is an Entity, so both entity objects and raw
   * ids are accepted.
   */
  @Override
  public <E> PgxFuture<Boolean> containsElement(
      final SessionContext sessionContext,
      final PgxId collectionId,
      final E element
  ) {
    return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {
      @Override
      RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        ContainsElementRequest containsElementRequest = new ContainsElementRequest();
        containsElementRequest.element = element;
        containsElementRequest.wrapped = element instanceof Entity;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-collection-name", collectionId.toString());
        return executor.post(headers, containsElementRequest, LinkTemplate.COLLECTION_CONTAINS.generateUrl(baseUri));
      }
    });
  }

  /**
   * Membership test on a component collection, addressed by the storage name and component id
   * headers rather than a collection id.
   */
  @Override
  public <E> PgxFuture<Boolean> containsElementWrappedCollection(
      final SessionContext sessionContext,
      final PgxId collectionNamespace,
      final long id,
      final E element
  ) {
    return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {
      @Override
      RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        ContainsElementRequest containsElementRequest = new ContainsElementRequest();
        containsElementRequest.element = element;
        containsElementRequest.wrapped = element instanceof Entity;
        List<NameValuePair> headers =
            new HeaderBuilder().addHeader("x-component-storage-name", collectionNamespace.toString())
                .addHeader("x-id", String.valueOf(id))
                .build();
        return executor.post(headers, containsElementRequest,
            LinkTemplate.COMPONENT_CONTAINS.generateUrl(baseUri));
      }
    });
  }

  /**
   * GET on COLLECTIONS_SELF with graphId as a query parameter; the reply decodes as a List of
   * CollectionInfo.
   */
  @Override
  public PgxFuture<Collection<CollectionInfo>> getCollections(
      SessionContext sessionContext, final PgxId graphId
  ) {
    GenericCollectionMarshaler<CollectionInfo> collectionInfoMarshaler =
        new GenericCollectionMarshaler<>(List.class, CollectionInfo.class);

    return request(new CoreRequest<Collection<CollectionInfo>>(sessionContext, collectionInfoMarshaler) {
      @Override
      RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        return executor.get(LinkTemplate.COLLECTIONS_SELF.generateUrl(baseUri), "graphId", graphId.toString());
      }
    });
  }

  /**
   * GET on one collection's info, addressed by the x-collection-name header.
   */
  @Override
  public PgxFuture<CollectionInfo> getCollection(
      SessionContext sessionContext, final PgxId collectionId
  ) {
    return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
      @Override
      RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-collection-name", collectionId.toString());
        return executor.get(headers, LinkTemplate.COLLECTION_INFO_SELF.generateUrl(baseUri));
      }
    });
  }

    /**
     * Sorts vertices by degree and returns the resulting graph; the property id lists, direction
     * flags, inPlace and the new name all go in the body.
     */
    @Override
    public PgxFuture<Graph> sortByDegree(final SessionContext sessionContext, final PgxId graphId, final Collection<PgxId> nodePropIds, final Collection<PgxId> edgePropIds, final boolean ascending, final boolean useOutDegree, final boolean inPlace, final String newGraphName) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final SortByDegreeRequest sortByDegreeRequest = new SortByDegreeRequest();
                sortByDegreeRequest.nodePropIds = nodePropIds;
                sortByDegreeRequest.edgePropIds = edgePropIds;
                sortByDegreeRequest.ascending = ascending;
                sortByDegreeRequest.useOutDegree = useOutDegree;
                sortByDegreeRequest.inPlace = inPlace;
                sortByDegreeRequest.newGraphName = newGraphName;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, sortByDegreeRequest, LinkTemplate.SORT_BY_DEGREE.generateUrl(baseUri));
            }
        });
    }

    /**
     * Makes an undirected graph; MutateGraphRequest takes its settings from the mutation strategy,
     * and the source graph is named in the header.
     */
    @Override
    public PgxFuture<Graph> createUndirectedGraph(final SessionContext sessionContext, final PgxId graphId, final MutationStrategy mutationStrategy) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final MutateGraphRequest undirectGraphRequest = new MutateGraphRequest();
                undirectGraphRequest.initMutationStrategy(mutationStrategy);

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, undirectGraphRequest, LinkTemplate.UNDIRECT.generateUrl(baseUri));
            }
        });
    }

    /**
     * Always returns an already failed future with NotImplementedException, without contacting the
     * server.
     */
    @Override
    public PgxFuture<Graph> createPartitionedGraph(SessionContext sessionContext, PgxId graphId, PartitionizingStrategy partitionizingStrategy) {
        return PgxFuture.exceptionallyCompletedFuture(
                new NotImplementedException("Heterogeneizing graphs remotely is not currently supported"));
    }

    /**
     * Same body shape as createUndirectedGraph, posted to TRANSPOSE.
     */
    @Override
    public PgxFuture<Graph> createTransposedGraph(final SessionContext sessionContext, final PgxId graphId, final MutationStrategy mutationStrategy) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final MutateGraphRequest transposeGraphRequest = new MutateGraphRequest();
                transposeGraphRequest.initMutationStrategy(mutationStrategy);

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, transposeGraphRequest, LinkTemplate.TRANSPOSE.generateUrl(baseUri));
            }
        });
    }

    /**
     * Same body shape again, posted to SIMPLIFY.
     */
    @Override
    public PgxFuture<Graph> simplifyGraph(final SessionContext sessionContext, final PgxId graphId, final MutationStrategy mutationStrategy) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                MutateGraphRequest simplifyRequest = new MutateGraphRequest();
                simplifyRequest.initMutationStrategy(mutationStrategy);

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, simplifyRequest, LinkTemplate.SIMPLIFY.generateUrl(baseUri));
            }
        });
    }

    /**
     * Bipartite subgraph whose left side is the given vertex set; fromLeftSet=true selects this
     * mode on the shared BIPARTITE_SUBGRAPHS link.
     */
    @Override
    public PgxFuture<Graph> createBipartiteSubgraphFromLeftSet(final SessionContext sessionContext, final PgxId graphId, final Collection<PgxId> nodePropIds, final Collection<PgxId> edgePropIds, final PgxId nodeSetName, final String newGraphName, final String isLeftPropName) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final CreateBipartiteSubgraphRequest bipartiteGraphRequest = new CreateBipartiteSubgraphRequest();
                bipartiteGraphRequest.nodePropIds = nodePropIds;
                bipartiteGraphRequest.edgePropIds = edgePropIds;
                bipartiteGraphRequest.nodeSetName = nodeSetName;
                bipartiteGraphRequest.isLeftPropName = isLeftPropName;
                bipartiteGraphRequest.newGraphName = newGraphName;
                bipartiteGraphRequest.fromLeftSet = true;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, bipartiteGraphRequest, LinkTemplate.BIPARTITE_SUBGRAPHS.generateUrl(baseUri));
            }
        });
    }

    /**
     * Bipartite subgraph chosen by in-degree; only this variant sends inPlace, and
     * fromInDegree=true selects it.
     */
    @Override
    public PgxFuture<Graph> createBipartiteSubgraphFromInDegree(final SessionContext sessionContext, final PgxId graphId, final Collection<PgxId> nodePropIds, final Collection<PgxId> edgePropIds, final String newGraphName, final String isLeftPropName, final boolean inPlace) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final CreateBipartiteSubgraphRequest bipartiteGraphRequest = new CreateBipartiteSubgraphRequest();
                bipartiteGraphRequest.nodePropIds = nodePropIds;
                bipartiteGraphRequest.edgePropIds = edgePropIds;
                bipartiteGraphRequest.isLeftPropName = isLeftPropName;
                bipartiteGraphRequest.newGraphName = newGraphName;
                bipartiteGraphRequest.inPlace = inPlace;
                bipartiteGraphRequest.fromInDegree = true;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, bipartiteGraphRequest, LinkTemplate.BIPARTITE_SUBGRAPHS.generateUrl(baseUri));
            }
        });
    }

    /**
     * Subgraph of the vertices and edges that pass the filter, carrying the listed properties,
     * under newGraphName.
     */
    @Override
    public PgxFuture<Graph> createSubgraphFromFilter(final SessionContext sessionContext, final PgxId graphId, final Collection<PgxId> nodePropIds, final Collection<PgxId> edgePropIds, final GraphFilter graphFilter, final String newGraphName) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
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

    /**
     * Clones the graph with the listed vertex and edge properties under newGraphName.
     */
    @Override
    public PgxFuture<Graph> cloneGraph(final SessionContext sessionContext, final PgxId graphId, final Collection<PgxId> nodePropIds, final Collection<PgxId> edgePropIds, final String newGraphName) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                final MutateRequest cloneRequest = new MutateRequest();
                cloneRequest.nodePropIds = nodePropIds;
                cloneRequest.edgePropIds = edgePropIds;
                cloneRequest.newGraphName = newGraphName;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, cloneRequest, LinkTemplate.CLONE.generateUrl(baseUri));
            }
        });
    }

    /**
     * Picks one random vertex or edge.
     */
    @Override
    public PgxFuture<Object> getRandomEntity(final SessionContext sessionContext, final PgxId graphId, final EntityType entityType) {
        Marshaler<Object> marshaler;
        // Only EDGE decodes as an Edge; any other entity type decodes as a Vertex.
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
     * Shared GET for edge counts. Graph and vertex are addressed by the headers the caller built;
     * direction, id type and whether node is a Vertex go as query parameters.
     */
    private PgxFuture<Long> getEdgeCount(final SessionContext sessionContext, final PgxId graphId, final Object node, final Direction direction, final List<NameValuePair> headers, final String url, IdType vertexIdType) {
        final LongMarshaler marshaler = new LongMarshaler();
        return request(new CoreRequest<Long>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
                final List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("direction", direction.toString()));
                queryParams.add(new BasicNameValuePair("idType", vertexIdType.name()));
                queryParams.add(new BasicNameValuePair("wrapped", Boolean.toString(node instanceof Vertex)));
                return executor.get(headers, url, queryParams);
            }
        });
    }

    /**
     * Neighbors of a vertex. The reply always decodes as a List of Vertex and is wrapped as
     * Either.left, so this client never produces the right side.
     */
    @Override
    public PgxFuture<Either<Collection<Vertex>, Iterable<Object>>> getNeighbors(final SessionContext sessionContext, final PgxId graphId, final Object node, final Direction direction, final IdType vertexIdType) {
        final GenericCollectionMarshaler genericMarshaler = new GenericCollectionMarshaler(List.class, Vertex.class);

        return request(new CoreRequest<Collection<Vertex>>(sessionContext, genericMarshaler) {
            @Override
            public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
                final List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("direction", direction.toString()));
                queryParams.add(new BasicNameValuePair("idType", vertexIdType.name()));
                queryParams.add(new BasicNameValuePair("wrapped", Boolean.toString(node instanceof Vertex)));

                // A Vertex object is serialized to JSON for the header, while a raw id is sent as
                // its String.valueOf text; the wrapped parameter tells the server which form
                // arrived.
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

    /**
     * Connected edges of a vertex; the id type parameter is always LONG here, and the result is
     * wrapped as Either.left like getNeighbors.
     */
    @Override
    public PgxFuture<Either<Collection<Edge>, PrimitiveIterator.OfLong>> getEdges(final SessionContext sessionContext, final PgxId graphId, final Object node, final Direction direction) {
        final GenericCollectionMarshaler<Edge> genericMarshaler = new GenericCollectionMarshaler(List.class, Edge.class);

        return request(new CoreRequest<Collection<Edge>>(sessionContext, genericMarshaler) {
            @Override
            public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
                final List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("direction", direction.toString()));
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

    /**
     * Public edge count: the vertex header is node.toString(), and the shared helper sends LONG as
     * the id type.
     */
    @Override
    public PgxFuture<Long> getEdgeCount(final SessionContext sessionContext, final PgxId graphId, final Object node, final Direction direction) {
        final List<NameValuePair> headers = new HeaderBuilder()
                .addHeader("x-graph-id", graphId.toString())
                .addHeader("x-vertex-id", node.toString())
                .build();
        return getEdgeCount(sessionContext, graphId, node, direction, headers, LinkTemplate.EDGE_COUNT.generateUrl(baseUri), IdType.LONG);
    }


    /**
     * Looks an entity up by key within a named table. The entity type picks the link and the id
     * header, and the future is cast to the caller's V without a check.
     */
    @Override
    public <V> PgxFuture<V> getEntityFromTable(final SessionContext sessionContext, final PgxId graphId, final String tableName, final EntityType entityType, final IdType idType, final Object key) {
        final HeaderBuilder headerBuilder = new HeaderBuilder()
                .addHeader("x-graph-id", graphId.toString())
                .addHeader("x-table-name", tableName);
        switch (entityType) {
            case VERTEX:
                String url = LinkTemplate.VERTEX_IN_TABLE_SELF.generateUrl(baseUri);
                headerBuilder.addHeader(new BasicNameValuePair("x-vertex-id", String.valueOf(key)));
                return (PgxFuture<V>) getVertex(sessionContext, headerBuilder.build(), url, idType);
            case EDGE:
                String edgeUrl = LinkTemplate.EDGE_IN_TABLE_SELF.generateUrl(baseUri);
                headerBuilder.addHeader(new BasicNameValuePair("x-edge-id", String.valueOf(key)));
                return (PgxFuture<V>) getEdge(sessionContext, headerBuilder.build(), edgeUrl, idType);
            default:
                // A null entityType makes the switch throw NullPointerException, and any other
                // constant throws here, before any request is made.
                throw new IllegalEnumConstantException(entityType);
        }
    }

    /**
     * Same dispatch as getEntityFromTable without the table header; the key goes in x-vertex-id or
     * x-edge-id as String.valueOf(id).
     */
    @Override
    public <V> PgxFuture<V> getEntity(SessionContext sessionContext, final PgxId graphId, final EntityType entityType, final IdType idType, final Object id) {
        final HeaderBuilder headerBuilder = new HeaderBuilder().addHeader("x-graph-id", graphId.toString());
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

    /**
     * GET returning one Vertex; the id type is sent in upper case as the idType parameter.
     */
    private PgxFuture<Vertex> getVertex(final SessionContext sessionContext, final List<NameValuePair> headers, final String url, final IdType idType) {
        return request(new CoreRequest<Vertex>(sessionContext, Marshalers.VERTEX_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // A null idType is rejected inside the request body, so the error arises when the
                // request is built, not in getEntity.
                if (idType == null) {
                    throw new IllegalStateException(ErrorMessages.getMessage("GRAPH_MISSING_VERTEX_IDS"));
                }
                return executor.get(headers, url, "idType", idType.toKey().toUpperCase());
            }
        });
    }

    /**
     * Edge counterpart of getVertex, decoded by EDGE_MARSHALER; idType is dereferenced while the
     * request is built.
     */
    private PgxFuture<Edge> getEdge(final SessionContext sessionContext, final List<NameValuePair> headers, final String url, final IdType idType) {
        return request(new CoreRequest<Edge>(sessionContext, Marshalers.EDGE_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                return executor.get(headers, url, "idType", idType.toKey().toUpperCase());
            }
        });
    }


    /**
     * Existence check: entity type, id type and the key's toString() go as query parameters, and
     * only the graph id is a header.
     */
    @Override
    public PgxFuture<Boolean> exists(final SessionContext sessionContext, final PgxId graphId, final EntityType entityType, final IdType idType, final Object id) {
        return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {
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

    /**
     * Reads one property value. The key may be an Entity, sent as JSON, or a raw id, sent as text,
     * and the keyWrapped parameter says which.
     */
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
                boolean isKeyWrapped = key instanceof Entity;
                queryParams.add(new BasicNameValuePair("keyWrapped", Boolean.toString(isKeyWrapped)));

                // The id type parameter is derived from the key object itself by IdTypeUtils, in
                // both the wrapped and the raw case.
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

    /**
     * Compiles program source on the server; the parallel flag, disabled optimizations, verbosity
     * and overwrite all go in the body, and the reply is the compilation result.
     */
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

    /**
     * GET of the ids of compiled analyses, decoded as a Set of strings.
     */
    @Override
    public PgxFuture<Set<String>> getAvailableAnalysisIds(SessionContext sessionContext) {
        return request(new CoreRequest<Set<String>>(sessionContext, Marshalers.STRING_SET_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                return executor.get(LinkTemplate.ANALYSES_IDS_SELF.generateUrl(baseUri));
            }
        });
    }

    /**
     * GET of metadata for all compiled analyses, decoded as a List.
     */
    @Override
    public PgxFuture<Collection<CompiledProgramMetaData>> getAvailableAnalyses(SessionContext sessionContext) {
        GenericCollectionMarshaler marshaler = new GenericCollectionMarshaler(List.class,
                CompiledProgramMetaData.class);
        return request(new CoreRequest<Collection<CompiledProgramMetaData>>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                return executor.get(LinkTemplate.ANALYSES_SELF.generateUrl(baseUri));
            }
        });
    }

    /**
     * Metadata of one analysis, addressed by the x-aid header.
     */
    @Override
    public PgxFuture<CompiledProgramMetaData> getAnalysisMetaData(SessionContext sessionContext, String analysisId) {
        return request(new CoreRequest<CompiledProgramMetaData>(sessionContext,
                Marshalers.COMPILED_PROGRAM_META_DATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-aid", analysisId);
                return executor.get(headers, LinkTemplate.ANALYSIS_SELF.generateUrl(baseUri));
            }
        });
    }

    /**
     * DELETE of one analysis on ANALYSIS_SELF, with the id in x-aid.
     */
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

    /**
     * Deprecated form that adds ignoreNotFound as a query parameter.
     */
    @Deprecated
    @Override
    public PgxFuture<Void> destroyAnalysis(SessionContext sessionContext, String analysisName, boolean ignoreNotFound) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-aid",
                        analysisName);
                return executor.delete(headers, LinkTemplate.ANALYSIS_SELF.generateUrl(baseUri), "ignoreNotFound",
                        String.valueOf(ignoreNotFound));
            }
        });
    }

    /**
     * Runs a compiled analysis. The expected Java return class configures the result marshaler and
     * is also sent as a ReturnType, so both sides agree on the result's type.
     */
    @Override
    public <T> PgxFuture<AnalysisResult<T>> runAnalysis(SessionContext sessionContext, String analysisId,
            Argument[] args, Class<T> expectedReturnType, WorkloadCharacteristicSet additionalWorkloadCharacteristics) {
        InvocationResultMarshaler<T> marshaler = new InvocationResultMarshaler<>(expectedReturnType);
        return request(new CoreRequest<AnalysisResult<T>>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                RunAnalysisRequest analysisRequest = new RunAnalysisRequest();
                analysisRequest.args = args;
                analysisRequest.workloadCharacteristics = additionalWorkloadCharacteristics;
                analysisRequest.expectedReturnType = ReturnType.getTypeFor(expectedReturnType);
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-aid", analysisId);
                return executor.post(headers, analysisRequest, LinkTemplate.ANALYSIS_RUN.generateUrl(baseUri));
            }

        });
    }

    /**
     * DELETE on GRAPH_SELF addressed by the graph-id header.
     */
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

    /**
     * Deprecated form with ignoreNotFound and retention query parameters; a null retention is sent
     * as the text "null" because of String.valueOf.
     */
    @Override
    @Deprecated
    public PgxFuture<Void> destroyGraphWithProperties(SessionContext sessionContext, PgxId graphId,
            boolean ignoreNotFound, PgxGraph.Retention retention) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("ignoreNotFound", String.valueOf(ignoreNotFound)));
                params.add(new BasicNameValuePair("retention", String.valueOf(retention)));

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id",
                        graphId.toString());
                return executor.delete(headers, LinkTemplate.GRAPH_SELF.generateUrl(baseUri), params);
            }
        });
    }

    /**
     * Destroys a property. The entityType parameter is added only when non-null, so a null type
     * sends none.
     */
    @Override
    public PgxFuture<Void> destroyProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId,
            EntityType entityType) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> params = new ArrayList<>();
                if (entityType != null) {
                    params.add(new BasicNameValuePair("entityType", entityType.name()));
                }
                List<NameValuePair> headers = new HeaderBuilder().addHeader("x-graph-id",
                        graphId.toString()).addHeader("x-property-name", propertyId.toString())
                        .build();
                return executor.delete(headers, LinkTemplate.PROPERTY_SELF.generateUrl(baseUri), params);
            }
        });
    }

    /**
     * Deprecated form: the same optional entityType parameter plus ignoreNotFound.
     */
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
                params.add(new BasicNameValuePair("ignoreNotFound", String.valueOf(ignoreNotFound)));

                List<NameValuePair> headers = new HeaderBuilder().addHeader("x-graph-id",
                        graphId.toString()).addHeader("x-property-name", propertyId.toString())
                        .build();
                return executor.delete(headers, LinkTemplate.PROPERTY_SELF.generateUrl(baseUri), params);
            }
        });
    }

    /**
     * DELETE on COLLECTION_INFO_SELF, addressed by the x-collection-name header.
     */
    @Override
    public PgxFuture<Void> destroyCollection(SessionContext sessionContext, PgxId collectionId) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-collection-name",
                        collectionId.toString());
                return executor.delete(headers, LinkTemplate.COLLECTION_INFO_SELF.generateUrl(baseUri));
            }
        });
    }

    /**
     * Deprecated form of destroyCollection that adds ignoreNotFound as a query parameter.
     */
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

    /**
     * Deletes a whole component storage named in x-component-storage-name.
     */
    @Override
    public PgxFuture<Void> destroyWrappedCollection(SessionContext sessionContext, PgxId collectionNamespace) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-component-storage-name",
                        collectionNamespace.toString());
                return executor.delete(headers, LinkTemplate.COMPONENT_STORAGE_SELF.generateUrl(baseUri));
            }
        });
    }

    /**
     * Deprecated form of destroyWrappedCollection that adds ignoreNotFound.
     */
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

    /**
     * DELETE on MAP_SELF, addressed by the x-map-name header.
     */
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

    /**
     * Deprecated form that adds ignoreNotFound.
     */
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
     * Stores the graph with the chosen vertex and edge providers. The method is synchronized on
     * this instance, as are renameGraph, publish and publishProperty, so those four calls are
     * serialized while their CoreRequest is created and request() returns.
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
                // The target config is wrapped with the session id read just above.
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

    /**
     * Clones a property under a new name; MovePropertyRequest carries the entity type and the new
     * name, and the new property's metadata comes back.
     */
    @Override
    public PgxFuture<Property> cloneProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId,
            EntityType entityType, String name) {
        return request(new CoreRequest<Property>(sessionContext, Marshalers.PROPERTY_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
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

    /**
     * Rename uses the same MovePropertyRequest body as cloneProperty, but as a PUT on
     * PROPERTY_NAME, and returns nothing.
     */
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
                return executor.put(headers, LinkTemplate.PROPERTY_NAME.generateUrl(baseUri), movePropertyRequest);
            }
        });
    }

    /**
     * Sets every value of the property to value; the value is wrapped with a null key, since no
     * single entity is meant.
     */
    @Override
    public <V> PgxFuture<Void> fillProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId, V value,
            EntityType entityType) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                FillPropertyRequest fillPropertyRequest = new FillPropertyRequest();
                fillPropertyRequest.entityType = entityType;
                fillPropertyRequest.value = PropertyValue.wrap(null, value);
                List<NameValuePair> headers = new HeaderBuilder().addHeader("x-graph-id",
                        graphId.toString()).addHeader("x-property-name", propertyId.toString())
                        .build();
                return executor.put(headers, LinkTemplate.PROPERTY_FILL.generateUrl(baseUri), fillPropertyRequest);
            }
        });
    }

    /**
     * Expands a property into several, named with namePrefix; the reply decodes as a list of
     * Property.
     */
    @Override
    public PgxFuture<List<Property>> expand(SessionContext sessionContext, PgxId graphId, PgxId propertyId,
            EntityType entityType, String namePrefix) {
        return request(new CoreRequest<List<Property>>(sessionContext, Marshalers.PROPERTY_LIST_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                ExpandPropertyRequest expandRequest = new ExpandPropertyRequest();
                expandRequest.entityType = entityType;
                expandRequest.namePrefix = namePrefix;
                List<NameValuePair> headers = new HeaderBuilder().addHeader("x-graph-id",
                        graphId.toString()).addHeader("x-property-name", propertyId.toString())
                        .build();
                return executor.post(headers, expandRequest, LinkTemplate.PROPERTY_EXPAND.generateUrl(baseUri));
            }
        });
    }

    /**
     * Combines the listed properties into one named property on the graph in the header.
     */
    @Override
    public PgxFuture<Property> combine(SessionContext sessionContext, PgxId graphId, EntityType type,
            List<PgxId> propertyIds, String name) {
        return request(new CoreRequest<Property>(sessionContext, Marshalers.PROPERTY_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CombinePropertyRequest combineRequest = new CombinePropertyRequest();
                combineRequest.entityType = type;
                combineRequest.name = name;
                combineRequest.propertyIds = propertyIds;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id",
                        graphId.toString());
                return executor.post(headers, combineRequest, LinkTemplate.COMBINE_PROPERTIES.generateUrl(baseUri));
            }
        });
    }

    /**
     * Writes property values. Up to the upload batch size they go in one PATCH together with the
     * default; larger maps first fill the default, then send chunks in order. For example, 2500
     * values with size 1000 become one fill and chunks of 1000, 1000 and 500.
     */
    @Override
    public <V> PgxFuture<Void> setProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId,
            EntityType entityType, Map<Object, V> givenValues, V defaultVal) {
        // A null map is treated as empty, which sends one PATCH with no items and only the default
        // value.
        Map<Object, V> values = givenValues == null ? Collections.emptyMap() : givenValues;

        int uploadBatchSize = context.getConfig().getUploadBatchSize();
        if (values.size() <= uploadBatchSize) {
            return uploadPropertyBatch(sessionContext, graphId, propertyId, values, entityType, defaultVal);
        } else {
            // too many values for one request: fill the default first, then upload in batches
            return asyncRequest(() -> {
                // The default is written first, and waited for, so that later chunks override it
                // for their keys; the chunks themselves then send no default.
                if (defaultVal != null) {
                    fillProperty(sessionContext, graphId, propertyId, defaultVal, entityType).get();
                }

                Iterator<Map.Entry<Object, V>> it = values.entrySet().iterator();
                Map<Object, V> chunk = new HashMap<>(uploadBatchSize);
                while (it.hasNext()) {
                    while (it.hasNext() && chunk.size() < uploadBatchSize) {
                        Map.Entry<Object, V> entry = it.next();
                        chunk.put(entry.getKey(), entry.getValue());
                    }

                    // get() blocks until the chunk is accepted, which matters because the request
                    // body is built from this same map object; clearing it before completion could
                    // send a partly emptied chunk.
                    uploadPropertyBatch(sessionContext, graphId, propertyId, chunk, entityType, null).get();
                    chunk.clear();
                }
                return null;
            });
        }
    }

    /**
     * One PATCH of key-value items plus an optional default; each entry is wrapped with its key,
     * and a null defaultVal is still wrapped with a null key.
     */
    private <V> PgxFuture<Void> uploadPropertyBatch(SessionContext sessionContext,
            PgxId graphId,
            PgxId propertyId,
            Map<Object,V> values,
            EntityType entityType,
            V defaultVal) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PropertyValuesPatchRequest request = new PropertyValuesPatchRequest();
                request.entityType = entityType;

                List<PropertyValue> items = new ArrayList<>();
                values.forEach(
                        (key, value) -> items.add(PropertyValue.wrap(key,value))
                );
                request.defaultValue = PropertyValue.wrap(null, defaultVal);
                request.items = items;
                List<NameValuePair> headers = new HeaderBuilder()
                        .addHeader("x-graph-id", graphId.toString())
                        .addHeader("x-property-name", propertyId.toString()).build();
                return executor.patch(headers, request,
                        LinkTemplate.PROPERTY_VALUES.generateUrl(baseUri));
            }
        });
    }

    /**
     * Adds elements; shares modifyCollection with the removal below and differs only by
     * remove=false.
     */
    @Override
    public <E> PgxFuture<PgxId> addAllToCollection(SessionContext sessionContext,
            PgxId collectionId,
            Collection<E> source) {
        return modifyCollection(sessionContext, collectionId, source, false);
    }

    /**
     * Removes elements through the same batched path with remove=true.
     */
    @Override
    public <E> PgxFuture<PgxId> removeAllFromCollection(SessionContext sessionContext,
            PgxId collectionId,
            Collection<E> source) {
        return modifyCollection(sessionContext, collectionId, source, true);
    }

    /**
     * Sends the elements in batches of at most the upload size and returns the PgxId from the last
     * batch; a null source is treated as empty and still sends one request.
     */
    private PgxFuture<PgxId> modifyCollection(SessionContext sessionContext,
            PgxId colName,
            Collection<?> givenSource,
            boolean remove) {
        String url = LinkTemplate.COLLECTION_ELEMENTS.generateUrl(baseUri);

        Collection<?> source = givenSource == null ? Collections.emptyList() : givenSource;
        int uploadBatchSize = context.getConfig().getUploadBatchSize();

        if (source.size() <= uploadBatchSize) {
            // Up to the batch size, a single request with no async step.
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
                // Each batch is waited for before the list is cleared and refilled, because the
                // request body serializes this same list object.
                lastResult = uploadModifyCollectionBatch(url, sessionContext, colName, sourceList, remove).get();
                sourceList.clear();
            }

            return lastResult;
        });
    }

    /**
     * PATCH of one batch of elements to COLLECTION_ELEMENTS, with the collection named in
     * x-collection-name.
     */
    private PgxFuture<PgxId> uploadModifyCollectionBatch(String url, SessionContext sessionContext,
            PgxId colName, Collection<?> items, boolean remove) {
        return request(new CoreRequest<PgxId>(sessionContext, Marshalers.PGX_ID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                ModifyCollectionRequest request = new ModifyCollectionRequest();
                // The elements are serialized to one JSON string inside the request object.
                request.values = JsonUtil.toJson(items);
                PropertyType valueType = null;
                // The value type is taken from the first element only, so all elements are
                // expected to share its type; an empty batch sends a null value type.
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

    /**
     * DELETE on the elements link empties the collection but keeps it; the reply decodes as a
     * PgxId.
     */
    @Override
    public PgxFuture<PgxId> clearCollection(SessionContext sessionContext, PgxId collectionId) {
        return request(new CoreRequest<PgxId>(sessionContext, Marshalers.PGX_ID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-collection-name", collectionId.toString());
                return executor
                        .delete(headers, LinkTemplate.COLLECTION_ELEMENTS.generateUrl(baseUri));
            }
        });
    }

    /**
     * Clones a collection under a new name, posting the same body that toMutableCollection uses,
     * but to COLLECTION_CLONE.
     */
    @Override
    public PgxFuture<CollectionInfo> cloneCollection(SessionContext sessionContext,
            PgxId collectionId,
            String newName) {
        return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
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

    /**
     * Same CloneCollectionRequest body as cloneCollection, sent to COLLECTION_TO_MUTABLE.
     */
    @Override
    public PgxFuture<CollectionInfo> toMutableCollection(SessionContext sessionContext,
                                                       PgxId collectionId,
                                                       String newName) {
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

    /**
     * GET returning a Boolean for the collection named in the header.
     */
    @Override
    public PgxFuture<Boolean> isCollectionMutable(SessionContext sessionContext,
                                                              PgxId collectionId) {
        return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {
            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers =
                        HeaderBuilder.singleHeader("x-collection-name", collectionId.toString());
                return executor.get(headers,
                        LinkTemplate.COLLECTION_IS_MUTABLE.generateUrl(baseUri));
            }
        });
    }

    /**
     * Proxy for a named map; mapProxyFactory goes to the marshaler that builds the returned proxy.
     */
    @Override
    public <K, V> PgxFuture<MapProxy<K, V>> getMapProxy(SessionContext sessionContext, String mapName) {
        MapProxyMarshaler<K, V> marshaler = new MapProxyMarshaler<>(sessionContext, mapProxyFactory);
        return request(new CoreRequest<MapProxy<K, V>>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {

                CreateMapProxyRequest request = new CreateMapProxyRequest();
                request.mapName = mapName;

                return executor.post(request, LinkTemplate.MAP_PROXIES_SELF.generateUrl(baseUri));
            }
        });
    }

    /**
     * Sparsified subgraph: e is sent unchanged in the body next to the property lists and the new
     * graph name.
     */
    @Override
    public PgxFuture<Graph> createSparsifiedSubgraph(SessionContext sessionContext,
                                                     PgxId graphId,
                                                     Collection<PgxId> nodePropIds,
                                                     Collection<PgxId> edgePropIds,
                                                     double e,
                                                     String newGraphName) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                CreateSparsifiedSubgraphRequest subgraphRequest = new CreateSparsifiedSubgraphRequest();
                subgraphRequest.nodePropIds = nodePropIds;
                subgraphRequest.edgePropIds = edgePropIds;
                subgraphRequest.newGraphName = newGraphName;
                subgraphRequest.e = e;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers,
                        subgraphRequest,
                        LinkTemplate.SPARSIFIED_SUBGRAPHS.generateUrl(baseUri));
            }
        });
    }

    /**
     * Removes one key: the key is sent as a TypedObject holding its property type and its JSON
     * text, as a PATCH on MAP_ENTRIES.
     */
    @Override
    public PgxFuture<Boolean> removeMapEntry(SessionContext sessionContext, String mapName, Object key) {
        return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PropertyType keyType = PropertyTypeUtils.getElementPropertyType(key);
                TypedObject mapEntryKey = new TypedObject(keyType, JsonUtil.toJson(key));
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-map-name", mapName);
                return executor
                        .patch(headers, mapEntryKey, LinkTemplate.MAP_ENTRIES.generateUrl(baseUri));
            }
        });
    }

    /**
     * Sets one entry with a PUT. The key is sent twice, as text in x-map-key and typed in the
     * body, and the reply is decoded by PropertyTypedObjectMarshaler.
     */
    @Override
    public PgxFuture<Object> setMapEntry(SessionContext sessionContext, String mapName, Object key, Object value) {
        Marshaler<?> marshaler = new PropertyTypedObjectMarshaler();
        return request(new CoreRequest<Object>(sessionContext, (Marshaler) marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {

                List<NameValuePair> headers = new HeaderBuilder()
                        .addHeader("x-map-name", mapName)
                        .addHeader("x-map-key", String.valueOf(key)).build();
                // Key and value types are derived from the runtime objects, so the server receives
                // both values together with their types.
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
        // Delegates with an empty option list, which getClientPgqlOptionsWithDefaults then fills
        // in.
        return queryPgql(sessionContext, graphId, pgqlString, Collections.emptyList());
    }

    @Override
    public PgxFuture<PgqlResultSetProxy> queryPgql(SessionContext sessionContext, PgxId graphId,
                                                 String pgqlString, List<PgqlOption> pgqlOptions) {
        // Options are resolved before the request object exists, so the defaults apply the same
        // way for every call.
        final List<PgqlOption> finalPgqlOptions = PgqlOption.getClientPgqlOptionsWithDefaults(pgqlOptions);
        Marshaler<PgqlResultSetProxy> marshaler =
                new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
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

    /**
     * The graph-less query passes null options, which getClientPgqlOptionsWithDefaults receives as
     * they are.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> queryPgql(SessionContext sessionContext, String pgqlString) {
        return queryPgql(sessionContext, pgqlString, null);
    }

    /**
     * Query without a graph id: identical to the graph form except that graphId stays unset in the
     * body.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> queryPgql(SessionContext sessionContext, String pgqlString,
                                                 List<PgqlOption> pgqlOptions) {
        final List<PgqlOption> finalPgqlOptions = PgqlOption.getClientPgqlOptionsWithDefaults(pgqlOptions);
        Marshaler<PgqlResultSetProxy> marshaler =
                new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PgqlQueryRequest req = new PgqlQueryRequest();
                req.pgqlQuery = pgqlString;
                setPgqlRequestAccordingToQueryOptions(req, finalPgqlOptions);

                return executor.post(
                        req, LinkTemplate.PGQL_RUN.generateUrl(baseUri));
            }
        });
    }

    /**
     * Same body as queryPgql with a graph id, but posted to PGQL_EXECUTE instead of PGQL_RUN.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> executePgql(SessionContext sessionContext, PgxId graphId,
                                                   String pgqlString, List<PgqlOption> pgqlOptions) {
        final List<PgqlOption> finalPgqlOptions = PgqlOption.getClientPgqlOptionsWithDefaults(pgqlOptions);
        Marshaler<PgqlResultSetProxy> marshaler =
                new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PgqlQueryRequest req = new PgqlQueryRequest();
                req.pgqlQuery = pgqlString;
                req.graphId = graphId;
                setPgqlRequestAccordingToQueryOptions(req, finalPgqlOptions);

                return executor.post(
                        req, LinkTemplate.PGQL_EXECUTE.generateUrl(baseUri));
            }
        });
    }

    /**
     * Runs a PGQL statement on a clone of the graph and returns the resulting Graph; newGraphName
     * may be null, as in the overload below.
     */
    @Override
    public PgxFuture<Graph> cloneAndExecutePgql(SessionContext sessionContext, PgxId graphId,
            String pgqlString,
            String newGraphName,
            List<PgqlOption> pgqlOptions) {
        final List<PgqlOption> finalPgqlOptions = PgqlOption.getClientPgqlOptionsWithDefaults(pgqlOptions);
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PgqlCloneAndExecuteRequest req = new PgqlCloneAndExecuteRequest();
                req.pgqlQuery = pgqlString;
                req.newGraphName = newGraphName;
                req.graphId= graphId;
                // A PgqlCloneAndExecuteRequest is accepted by this PgqlQueryRequest parameter, so
                // that request type extends PgqlQueryRequest and receives the same option
                // handling.
                setPgqlRequestAccordingToQueryOptions(req, finalPgqlOptions);
                return executor.post(req, LinkTemplate.PGQL_CLONE_AND_EXECUTE.generateUrl(baseUri));
            }
        });
    }

    public PgxFuture<Graph> cloneAndExecutePgql(SessionContext sessionContext, PgxId graphId,
                                                String pgqlString,
                                                List<PgqlOption> pgqlOptions) {
        // Overload that passes a null new graph name.
        return cloneAndExecutePgql(sessionContext, graphId, pgqlString, null, pgqlOptions);
    }

    /**
     * Copies the client PGQL options into the request's two Boolean fields and then fills any
     * still-null field with its client default.
     */
    private static void setPgqlRequestAccordingToQueryOptions(PgqlQueryRequest req,
            List<PgqlOption> finalPgqlOptions) {
        // Each option overwrites its field, so when an option kind occurs twice, the later one
        // wins.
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
                // Only the schema-strictness and lazy-evaluation option classes are understood;
                // any other option aborts while the body is built.
                throw new IllegalStateException("Unknown PGQL option passed: " + pgqlOption);
            }
        }
        // null means default option
        if (req.schemaStrictnessMode == null) {
            // default schema strictness is STRICT on the client side
            req.schemaStrictnessMode = true;
        }
        // The fields are Boolean objects, so null means no option set that field.
        if (req.lazyEvaluationMode == null) {
            // default lazy evaluation is false on the client side
            req.lazyEvaluationMode = false;
        }
    }

    /**
     * Prepares a PGQL statement with bind variables against a graph; the reply becomes a
     * PreparedStatementProxy through the marshaler built per call.
     */
    @Override
    public PgxFuture<PreparedStatementProxy> preparePgql(SessionContext sessionContext, PgxId graphId, String pgqlString) {
        PreparedStatementMarshaler marshaler = new PreparedStatementMarshaler(sessionContext,
                preparedStatementProxyFactory);
        return request(new CoreRequest<PreparedStatementProxy>(sessionContext, marshaler) {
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

    /**
     * Graph-less prepare: the same body without graphId.
     */
    @Override
    public PgxFuture<PreparedStatementProxy> preparePgql(SessionContext sessionContext, String pgqlString) {
        PreparedStatementMarshaler marshaler = new PreparedStatementMarshaler(sessionContext,
                preparedStatementProxyFactory);
        return request(new CoreRequest<PreparedStatementProxy>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PrepareStatementRequest request = new PrepareStatementRequest();
                request.queryWithBindVariables = pgqlString;
                return executor.post(
                        request,
                        LinkTemplate.PGQL_PREPARE.generateUrl(baseUri)
                );
            }
        });
    }

    /**
     * Executes a prepared statement named in x-ps-id with the given bind values.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> executePreparedStatement(SessionContext sessionContext, PgxId graphId,
                                                                  String preparedStatementId,
                                                                  BindValue[] bindValues) {
        Marshaler<PgqlResultSetProxy> marshaler =
                new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                ExecutePreparedStatementRequest req = new ExecutePreparedStatementRequest();
                // An array cast checks the array's own runtime type, so bindValues must have been
                // created as a BindValueImpl[] (or a subtype array); otherwise a
                // ClassCastException is thrown while the body is built.
                req.bindValues = (BindValueImpl[]) bindValues;
                req.graphId = graphId;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-ps-id", preparedStatementId);

                return executor.post(
                        headers,
                        req,
                        LinkTemplate.PGQL_PREPARED_STATEMENT_EXECUTE.generateUrl(baseUri)
                );
            }
        });
    }

    /**
     * Same body and array-cast rule as executePreparedStatement, posted to the EXECUTE_ANY link.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> executeAnyPreparedStatement(SessionContext sessionContext, final PgxId graphId,
                    final String preparedStatementId, final BindValue[] bindValues) {
        Marshaler<PgqlResultSetProxy> marshaler = new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
        return request(new CoreRequest<PgqlResultSetProxy>(sessionContext, marshaler) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
                ExecutePreparedStatementRequest req = new ExecutePreparedStatementRequest();
                req.bindValues = (BindValueImpl[]) bindValues;
                req.graphId = graphId;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-ps-id",
                                preparedStatementId);
                return httpRequestExecutor.post(headers, req, LinkTemplate.PGQL_PREPARED_STATEMENT_EXECUTE_ANY
                                .generateUrl(baseUri));
            }

        });
    }

    /**
     * Asks for the plan of a query on a graph; PgqlExplainMarshaler decodes it into an Operation.
     */
    @Override
    public PgxFuture<Operation> explainPgql(SessionContext sessionContext, final PgxId graphId,
                                            final String pgqlString) {
        Marshaler<Operation> marshaler = new PgqlExplainMarshaler();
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
     * Graph-less explain: graphId stays unset.
     */
    @Override
    public PgxFuture<Operation> explainPgql(SessionContext sessionContext, final String pgqlString) {
        Marshaler<Operation> marshaler = new PgqlExplainMarshaler();
        return request(new CoreRequest<Operation>(sessionContext, marshaler) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
                PgqlExplainRequest req = new PgqlExplainRequest();
                req.pgqlQuery = pgqlString;
                return httpRequestExecutor.post(req, LinkTemplate.PGQL_EXPLAIN.generateUrl(baseUri));
            }

        });
    }

    @Override
    public PgxFuture<PgxId[]> extractGraphIds(SessionContext sessionContext, PgxId selfGraphId,
                    String pgqlString) {
        // Throws at once, before any future exists; the remote client does not offer this call.
        throw new IllegalStateException("extractGraphIds(..) should not be called from clients");
    }

    @Override
    public PgxFuture<PgqlResultSetProxy> queryPgqlForRedaction(SessionContext sessionContext,
                    PgqlRedactionArgument redactionArgument) {
        // Throws at once like extractGraphIds.
        throw new IllegalStateException("queryPgqlForRedaction(..) should not be called from clients");
    }


    /**
     * Re-attaches to an existing result set by id; a POST to PGQL_RESULT_PROXIES returns a new
     * proxy.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> getPgqlResultSet(SessionContext sessionContext, final String resultSetId) {
        Marshaler<PgqlResultSetProxy> marshaler =
                        new PgqlResultSetMarshaler(sessionContext, pgqlResultSetFactory);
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

    /**
     * Converts a result set into a frame; the result-set id goes in x-proxy-id and the POST has no
     * body.
     */
    @Override
    public PgxFuture<FrameMetaData> createFrameFromPgqlResult(SessionContext sessionContext, final String resultSetId) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-proxy-id", resultSetId);
                return httpRequestExecutor.post(headers, LinkTemplate.PGQL_RESULT_PROXY_TO_FRAME.generateUrl(baseUri));
            }
        });
    }

    /**
     * DELETE addressed by x-result-set-id.
     */
    @Override
    public PgxFuture<Void> destroyPgqlResultSet(SessionContext sessionContext, final String resultSetId) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor)
                            throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-result-set-id", resultSetId);
                return httpRequestExecutor.delete(headers, LinkTemplate.PGQL_QUERY_RESULT_SELF.generateUrl(baseUri));
            }

        });
    }

    /**
     * DELETE of a prepared statement, addressed by x-ps-id.
     */
    @Override
    public PgxFuture<Void> destroyPreparedStatement(SessionContext sessionContext, final String statementId) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-ps-id",
                                statementId);
                return httpRequestExecutor.delete(headers, LinkTemplate.PGQL_PREPARED_STATEMENT.generateUrl(baseUri));
            }

        });
    }

    @Override
    public PgxFuture<VertexLabels> getVertexLabels(SessionContext sessionContext,
                                                   PgxId graph, Object vertexKeyOrEntity) {
        // Labels of a vertex decode as VertexLabels through a raw GenericMarshaler; the shared
        // getLabels does the rest.
        GenericMarshaler genericMarshaler = new GenericMarshaler(VertexLabels.class);
        return getLabels(sessionContext, graph, vertexKeyOrEntity, true, genericMarshaler);
    }

    @Override
    public PgxFuture<EdgeLabel> getEdgeLabel(SessionContext sessionContext,
                                             PgxId graph, Object edgeKeyOrEntity) {
        // Edge counterpart: a single EdgeLabel decoded from the EDGE_LABEL_SELF reply.
        GenericMarshaler genericMarshaler = new GenericMarshaler(EdgeLabel.class);
        return getLabels(sessionContext, graph, edgeKeyOrEntity, false, genericMarshaler);
    }


    /**
     * Shared label lookup. The flag picks the link and the id header (x-vertex-id or x-edge-id),
     * and the key may be an Entity, sent as JSON, or a raw id.
     */
    private <T> PgxFuture<T> getLabels(SessionContext sessionContext,
                            final PgxId graphId,
                            final Object key,
                            final boolean vertexLabels,
                            final Marshaler<T> marshaler) {
        return request(new CoreRequest<T>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {

                boolean isKeyWrapped = key instanceof Entity;
                // The JSON string or the raw key is turned into header text by String.valueOf
                // below, so a raw numeric key is sent in decimal.
                Object id = isKeyWrapped ? JsonUtil.toJson(key) : key;
                // The id type comes from the key object itself, and keyWrapped tells the server
                // whether the header holds JSON.
                String keyType = IdTypeUtils.getElementIdType(key).name();
                List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("idType", keyType));
                queryParams.add(new BasicNameValuePair("keyWrapped",
                    Boolean.toString(isKeyWrapped)));

                LinkTemplate template = vertexLabels ? LinkTemplate.VERTEX_LABEL_SELF : LinkTemplate.EDGE_LABEL_SELF;
                HeaderBuilder headerBuilder = new HeaderBuilder();
                if (vertexLabels) {
                    headerBuilder.addHeader(new BasicNameValuePair("x-vertex-id", String.valueOf(id)));
                } else {
                    headerBuilder.addHeader(new BasicNameValuePair("x-edge-id", String.valueOf(id)));
                }
                headerBuilder.addHeader(new BasicNameValuePair("x-graph-id", graphId.toString()));
                return httpRequestExecutor.get(headerBuilder.build(), template.generateUrl(baseUri), queryParams);
            }
        });
    }

    /**
     * Fetches the source or target vertex of an edge, chosen by direction; the edge may be an Edge
     * object or a raw id.
     */
    @Override
    public PgxFuture<Vertex> getVertexFromEdge(SessionContext sessionContext,
                                               PgxId graphId, Object edgeIdOrEntity, final Direction direction) {
        return request(new CoreRequest<Vertex>(sessionContext, Marshalers.VERTEX_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {

                List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("direction", direction.toString()));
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

    

    /**
     * Uploads vertex and edge changes into a named change set. Fewer total changes than the upload
     * batch size go in one PATCH; otherwise vertex and edge changes are uploaded in separate
     * batched streams.
     */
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
        int uploadBatchSize = context.getConfig().getUploadBatchSize();
        final String url = LinkTemplate.CHANGES.generateUrl(baseUri);
        int numVertexChanges = vertexChanges.size();
        int numEdgeChanges = edgeChanges.size();
        // The id type and the property type maps are extracted once from all changes, so every
        // batch sends the same type information.
        final IdType idType = Changes.extractVertexIdType(vertexChanges, edgeChanges);
        final Map<String, PropertyType> vertexPropertyTypes = Changes.extractPropertyType(vertexChanges);
        final Map<String, PropertyType> edgePropertyTypes = Changes.extractPropertyType(edgeChanges);
        // The comparison is strict: with batch size 1000, 600 vertex plus 300 edge changes (900)
        // go in one request, but 700 plus 300 (1000) take the batched path.
        if (numVertexChanges + numEdgeChanges < uploadBatchSize) {
            return uploadChangesBatch(url, sessionContext, changeSetName, vertexChanges, edgeChanges, oldGraphId,
                            addExistingVertexPolicy, addExistingEdgePolicy, invalidChangePolicy,
                            requiredConversionPolicy, vertexPropertyTypes, edgePropertyTypes, idType,
                            vertexIdGenerationStrategy, edgeIdGenerationStrategy);
        } else {
            // The async task starts both batched uploads and returns their combined allOf future;
            // thenCompose(x -> x) flattens that future of a future, so the caller's future takes
            // the outcome of both uploads.
            return this.asyncRequest(() -> {
                // Vertex batches carry an empty edge list; BatchedUploader gets the same too-large
                // word test that the frame-row upload uses.
                PgxFuture<Void> vertexBatches = BatchedUploader.uploadBatched(uploadBatchSize, vertexChanges,
                                RemoteCoreImpl::isRequestSizeTooLargeExceptionMessage,
                                changeSetEntries -> uploadChangesBatch(url, sessionContext, changeSetName,
                                                changeSetEntries, Collections.emptyList(), oldGraphId,
                                                addExistingVertexPolicy, addExistingEdgePolicy, invalidChangePolicy,
                                                requiredConversionPolicy, vertexPropertyTypes, edgePropertyTypes,
                                                idType, vertexIdGenerationStrategy, edgeIdGenerationStrategy));
                // Edge batches carry an empty vertex list. This upload is started right after the
                // vertex one, without waiting for the vertex future.
                PgxFuture<Void> edgeBatches = BatchedUploader.uploadBatched(uploadBatchSize, edgeChanges,
                                RemoteCoreImpl::isRequestSizeTooLargeExceptionMessage,
                                changeSetEntries -> uploadChangesBatch(url, sessionContext, changeSetName,
                                                Collections.emptyList(), changeSetEntries, oldGraphId,
                                                addExistingVertexPolicy, addExistingEdgePolicy, invalidChangePolicy,
                                                requiredConversionPolicy, vertexPropertyTypes, edgePropertyTypes,
                                                idType, vertexIdGenerationStrategy, edgeIdGenerationStrategy));
                return PgxFuture.allOf(Arrays.asList(new PgxFuture[]{vertexBatches, edgeBatches}));
            }).thenCompose(x -> x);
        }
    }

    /**
     * One PATCH to the changes link carrying the change lists, type maps, id generation strategies
     * and the policies for existing elements, invalid changes and conversions.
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
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {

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
     * Builds a graph from the named change set. The base graph's id goes in oldGraphId and
     * newGraphName names the result; dataSourceVersion and the builder config are sent unchanged.
     */
    @Override
    public PgxFuture<Graph> buildGraph(final SessionContext sessionContext,
                                  final PgxId graphId, final String changeSetName,
                                  final IdType vertexIdType,
                                  final Map<String, PropertyType> vertexPropertyTypes,
                                  final Map<String, PropertyType> edgePropertyTypes, final String newGraphName,
                                  final GraphBuilderConfig config, final String dataSourceVersion) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {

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
   * Same BuildGraphRequest as buildGraph, but newGraphName is always null and the post goes to
   * BUILD_GRAPH_SNAPSHOT, so the result is a new snapshot of the existing graph.
   */
  @Override
  public PgxFuture<Graph> buildNewGraphSnapshot(final SessionContext sessionContext,
      final PgxId graphId, final String changeSetName,
      final IdType vertexIdType,
      final Map<String, PropertyType> vertexPropertyTypes,
      final Map<String, PropertyType> edgePropertyTypes,
      final GraphBuilderConfig config,
      final String dataSourceVersion) {
    return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {

      @Override
      RemoteResponse request(HttpRequestExecutor httpRequestExecutor)
          throws IOException, ExecutionException {
        BuildGraphRequest buildGraphRequest = new BuildGraphRequest();
        buildGraphRequest.changeSetName = changeSetName;
        buildGraphRequest.oldGraphId = graphId;
        buildGraphRequest.vertexIdType = vertexIdType;
        buildGraphRequest.vertexPropTypes = vertexPropertyTypes;
        buildGraphRequest.edgePropTypes = edgePropertyTypes;
        buildGraphRequest.newGraphName = null;
        buildGraphRequest.config = config;
        buildGraphRequest.dataSourceVersion = dataSourceVersion;
        return httpRequestExecutor.post(buildGraphRequest, LinkTemplate.BUILD_GRAPH_SNAPSHOT.generateUrl(baseUri));
      }
    });
  }

    /**
     * Alters a graph by adding and removing providers. The four added-provider maps are converted
     * so that each config is wrapped with the session id, while removed providers are sent as
     * plain name sets.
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
            return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {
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

    /**
     * Snapshot form of alterGraph: newGraphName is fixed to null and the post goes to
     * ALTER_GRAPH_SNAPSHOT.
     */
    @Override
    public PgxFuture<Graph> alterGraphNewSnapshot(SessionContext sessionContext, PgxId graphId, boolean cascadeEdgeProviderRemovals,
        LinkedHashMap<String, EntityProviderConfig> addedVertexProviders,
        LinkedHashMap<String, EntityProviderConfig> addedEdgeProviders,
        LinkedHashMap<String, EntityProviderConfig> addedEmptyVertexProviders,
        LinkedHashMap<String, EntityProviderConfig> addedEmptyEdgeProviders, Set<String> removedVertexProviders,
        Set<String> removedEdgeProviders, String dataSourceVersion) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {

            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                AlterGraphRequest alterGraphRequest = new AlterGraphRequest();
                alterGraphRequest.oldGraphId = graphId;
                alterGraphRequest.newGraphName = null;
                alterGraphRequest.cascadeEdgeProviderRemovals = cascadeEdgeProviderRemovals;
                alterGraphRequest.addedVertexProviders = toEntityProviderConfigContainer(sessionContext, addedVertexProviders);
                alterGraphRequest.addedEdgeProviders = toEntityProviderConfigContainer(sessionContext, addedEdgeProviders);
                alterGraphRequest.addedEmptyVertexProviders = toEntityProviderConfigContainer(sessionContext, addedEmptyVertexProviders);
                alterGraphRequest.addedEmptyEdgeProviders = toEntityProviderConfigContainer(sessionContext, addedEmptyEdgeProviders);
                alterGraphRequest.removedVertexProviders = removedVertexProviders;
                alterGraphRequest.removedEdgeProviders = removedEdgeProviders;
                alterGraphRequest.dataSourceVersion = dataSourceVersion;
                return executor.post(alterGraphRequest,
                    LinkTemplate.ALTER_GRAPH_SNAPSHOT.generateUrl(baseUri));
            }

        });
    }

    // Wraps each provider config in a container obfuscated with the session id.
    private static LinkedHashMap<String, EntityProviderConfigContainer> toEntityProviderConfigContainer(SessionContext sessionContext,
        LinkedHashMap<String, EntityProviderConfig> providers) {
        // Both maps are LinkedHashMaps and entries are copied in iteration order, so the caller's
        // provider order is kept in the body.
        LinkedHashMap<String, EntityProviderConfigContainer> providerContainers = new LinkedHashMap<>();
        providers.forEach((name, config) -> {
            EntityProviderConfigContainer obfuscated =
                EntityProviderConfigContainer.createObfuscated(config, sessionContext.getSessionId());
            providerContainers.put(name, obfuscated);
        });
        return providerContainers;
    }

    /**
     * Expands the graph named in the header as described by the expansion config and returns the
     * resulting Graph.
     */
    @Override
    public PgxFuture<Graph> expandGraph(SessionContext sessionContext, PgxId graphId,
        GraphExpansionConfig expansionConfig) {
        return request(new CoreRequest<Graph>(sessionContext, Marshalers.GRAPH_RESULT_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphExpansionRequest expansionRequest = new GraphExpansionRequest();
                expansionRequest.expansionConfig = expansionConfig;
                List<NameValuePair> headers = HeaderBuilder.singleHeader(
                    "x-graph-id", graphId.toString());
                return executor.post(
                    headers,
                    expansionRequest,
                    LinkTemplate.EXPAND_GRAPH.generateUrl(baseUri));
            }

        });
    }

    /**
     * Renames a graph with a PUT; synchronized like storeGraphWithProperties.
     */
    @Override
    public synchronized PgxFuture<Void> renameGraph(SessionContext sessionContext, PgxId graphId, String newGraphName) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                RenameGraphRequest request = new RenameGraphRequest();
                request.newGraphName = newGraphName;
                List<NameValuePair> headers = HeaderBuilder.singleHeader(
                    "x-graph-id", graphId.toString());
                return executor.put(
                    headers,
                    LinkTemplate.RENAME_GRAPH.generateUrl(baseUri),
                    request);
            }

        });
    }

    /**
     * Adds a redaction rule for the users or roles listed in names, as chosen by the authorization
     * type; the POST goes to REDACTION.
     */
    @Override
    public PgxFuture<Void> addRedactionRule(
        SessionContext sessionContext,
        PgxId graphId,
        PgxRedactionRuleConfig ruleConfig,
        AuthorizationType type,
        String... names) {

        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                AddRedactionRuleRequest request = new AddRedactionRuleRequest();
                request.ruleConfig = ruleConfig;
                request.type = type;
                request.names = names;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, request, LinkTemplate.REDACTION.generateUrl(baseUri));
            }
        });
    }

    /**
     * Removal uses POST to REDACTION_DELETE with the same body fields as addRedactionRule.
     */
    @Override
    public PgxFuture<Void> removeRedactionRule(
        SessionContext sessionContext,
        PgxId graphId,
        PgxRedactionRuleConfig ruleConfig,
        AuthorizationType type,
        String... names) {

        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                RemoveRedactionRuleRequest request = new RemoveRedactionRuleRequest();
                request.ruleConfig = ruleConfig;
                request.type = type;
                request.names = names;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(
                    headers,
                    request,
                    LinkTemplate.REDACTION_DELETE.generateUrl(baseUri));
            }
        });
    }

    /**
     * GET of the rules for one user or role name; the URL is encoded, and type and name go as
     * query parameters.
     */
    @Override
    public PgxFuture<List<PgxRedactionRuleConfig>> getRedactionRules(
        SessionContext sessionContext,
        PgxId graphId,
        AuthorizationType type,
        String name) {

        return request(new CoreRequest<List<PgxRedactionRuleConfig>>(sessionContext, Marshalers
            .PGX_REDACTION_RULE_CONFIG_LIST_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                String url = PgxUrlEncoder.encodeUrl(LinkTemplate.REDACTION.generateUrl(baseUri));
                List<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair("type", type.name()));
                parameters.add(new BasicNameValuePair("name", name));

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, url, parameters);
            }
        });
    }

    /**
     * Publishes the graph with the listed properties and withSnapshots=false; synchronized on this
     * instance.
     */
    @Override
    public synchronized PgxFuture<Void> publish(SessionContext sessionContext, final PgxId graphId,
        final Collection<PgxId> vertexPropIds, final Collection<PgxId> edgePropIds) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PublishGraphRequest publishRequest = new PublishGraphRequest();
                publishRequest.vertexPropIds = vertexPropIds;
                publishRequest.edgePropIds = edgePropIds;
                publishRequest.withSnapshots = false;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(
                    headers,
                    publishRequest,
                    LinkTemplate.PUBLISH_GRAPH.generateUrl(baseUri));
            }
        });
    }

    /**
     * Same request as publish with withSnapshots=true, but this method is not synchronized.
     */
    @Override
    public PgxFuture<Void> publishWithSnapshots(SessionContext sessionContext, final PgxId graphId,
        final Collection<PgxId> vertexPropIds, final Collection<PgxId> edgePropIds) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PublishGraphRequest publishRequest = new PublishGraphRequest();
                publishRequest.vertexPropIds = vertexPropIds;
                publishRequest.edgePropIds = edgePropIds;
                publishRequest.withSnapshots = true;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(
                    headers,
                    publishRequest,
                    LinkTemplate.PUBLISH_GRAPH.generateUrl(baseUri));
            }
        });
    }

    /**
     * GET with withSnapshots=false; the reply decodes as a Boolean.
     */
    @Override
    public PgxFuture<Boolean> isPublished(SessionContext sessionContext, final PgxId graphId) {
        return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> param = Collections.singletonList(new BasicNameValuePair("withSnapshots",
                    String.valueOf(false)));

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.GRAPH_IS_PUBLISHED.generateUrl(baseUri), param);
            }

        });
    }

    /**
     * Same check with withSnapshots=true.
     */
    @Override
    public PgxFuture<Boolean> isPublishedWithSnapshots(SessionContext sessionContext, final PgxId graphId) {
        return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> param = Collections.singletonList(new BasicNameValuePair("withSnapshots",
                    String.valueOf(true)));

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.GRAPH_IS_PUBLISHED.generateUrl(baseUri), param);
            }

        });
    }

    /**
     * Pins or unpins the given target of the graph; the target and the flag go in the body.
     */
    @Override
    public PgxFuture<Void> setPinned(SessionContext sessionContext, PgxId graphId, CoreGraphPersistenceApi.PinTarget target, boolean pinned) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
                PinGraphRequest pinGraphRequest = new PinGraphRequest();
                pinGraphRequest.target = target;
                pinGraphRequest.value = pinned;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());

                return httpExecutor.post(
                    headers,
                    pinGraphRequest,
                    LinkTemplate.CORE_PIN_GRAPH.generateUrl(baseUri));
            }

        });
    }

    /**
     * The target goes as the pinTarget query parameter, using its toString() form.
     */
    @Override
    public PgxFuture<Boolean> isPinned(SessionContext sessionContext, PgxId graphId, CoreGraphPersistenceApi.PinTarget target) {
        return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return httpExecutor.get(
                    headers,
                    LinkTemplate.GRAPH_IS_PINNED.generateUrl(baseUri),
                    "pinTarget", target.toString());
            }

        });
    }

    /**
     * Publishes one property; synchronized on this instance. The entity type is passed to
     * PgxUrlEncoder.encodeUrl together with a URL that ends in an entityType=%s placeholder.
     */
    @Override
    public synchronized PgxFuture<Void> publishProperty(SessionContext sessionContext, final PgxId graphId,
        final PgxId propertyId, final EntityType entityType) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {

                List<NameValuePair> headers = new HeaderBuilder()
                    .addHeader("x-graph-id", graphId.toString())
                    .addHeader("x-property-name", propertyId.toString())
                    .build();
                String url = LinkTemplate.PUBLISH_PROPERTY.generateUrl(baseUri) + "?entityType=%s";
                return executor.post(headers, PgxUrlEncoder.encodeUrl(url, entityType.name()));
            }
        });
    }

    /**
     * The entity type is an ordinary query parameter here, next to the graph and property headers.
     */
    @Override
    public PgxFuture<Boolean> isPropertyPublished(SessionContext sessionContext, final PgxId graphId,
        final PgxId propertyId, final EntityType entityType) {
        return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("entityType", entityType.name()));

                List<NameValuePair> headers = new HeaderBuilder()
                    .addHeader("x-graph-id", graphId.toString())
                    .addHeader("x-property-name", propertyId.toString())
                    .build();
                return executor.get(headers, LinkTemplate.PROPERTY_IS_PUBLISHED.generateUrl(baseUri), queryParams);
            }
        });
    }

    /**
     * Reads this user's permission on the graph, decoded as a PgxResourcePermission.
     */
    @Override
    public PgxFuture<PgxResourcePermission> getPermission(SessionContext sessionContext, final PgxId graphId) {
        GenericMarshaler<PgxResourcePermission> marshaler = new GenericMarshaler<>(PgxResourcePermission.class);
        return request(new CoreRequest<PgxResourcePermission>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.USER_GRAPH_PERMISSION.generateUrl(baseUri));
            }
        });
    }

    /**
     * Grants a permission to a user: only userName is set in GraphPermissionRequest, and the same
     * PUT link serves the role overload.
     */
    @Override
    public PgxFuture<Void> grantPermission(
        SessionContext sessionContext,
        PgxId graphId,
        PgxUser user,
        PgxResourcePermission permission) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphPermissionRequest request = new GraphPermissionRequest();
                request.userName = user.getName();
                request.permission = permission;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.put(headers, LinkTemplate.GRANT_GRAPH_PERMISSION.generateUrl(baseUri), request);
            }
        });
    }

    /**
     * Role form: roleName is set instead of userName.
     */
    @Override
    public PgxFuture<Void> grantPermission(
        SessionContext sessionContext,
        PgxId graphId,
        PgxRole role,
        PgxResourcePermission permission) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphPermissionRequest request = new GraphPermissionRequest();
                request.roleName = role.getName();
                request.permission = permission;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.put(headers, LinkTemplate.GRANT_GRAPH_PERMISSION.generateUrl(baseUri), request);
            }
        });
    }

    /**
     * Revokes a user's permission; the body carries only the user name, without a permission.
     */
    @Override
    public PgxFuture<Void> revokePermission(SessionContext sessionContext, final PgxId graphId, final PgxUser user) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphPermissionRequest request = new GraphPermissionRequest();
                request.userName = user.getName();
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.put(headers, LinkTemplate.REVOKE_GRAPH_PERMISSION.generateUrl(baseUri), request);
            }
        });
    }

    /**
     * Role form of revoke, with only roleName in the body.
     */
    @Override
    public PgxFuture<Void> revokePermission(SessionContext sessionContext, final PgxId graphId, final PgxRole role) {
        return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphPermissionRequest request = new GraphPermissionRequest();
                request.roleName = role.getName();
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.put(headers, LinkTemplate.REVOKE_GRAPH_PERMISSION.generateUrl(baseUri), request);
            }
        });
    }

    @Override
    public PgxFuture<Void> checkDataAccessPermission(SessionContext sessionContext, PgxId graphId) {
        // Throws at once; like extractGraphIds, the remote client does not offer this call.
        throw new IllegalStateException("checkDataAccessPermission(..) should not be called from clients");
    }

    @Override
    public PgxFuture<RedactionRulesTriggers> getRedactionRulesTriggers(SessionContext sessionContext, PgxId graphId) {
        // Throws at once for the same reason as checkDataAccessPermission.
        throw new IllegalStateException("getRedactionRulesTriggers(..) should not be called from clients");
    }
}
