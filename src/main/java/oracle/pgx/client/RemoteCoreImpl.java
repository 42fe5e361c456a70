package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.mllib.DeepWalkModelMetadata;
import oracle.pgx.api.internal.mllib.ModelMetadata;
import oracle.pgx.api.internal.mllib.Pg2vecModelMetadata;
import oracle.pgx.api.internal.mllib.SupervisedGraphWiseModelMetadata;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.pojo.ComputeMlModelRequest;
import oracle.pgx.common.pojo.ComputeSimilarsBatchedMlModelRequest;
import oracle.pgx.common.pojo.ComputeSimilarsMlModelRequest;
import oracle.pgx.common.pojo.CreateDeepWalkModelRequest;
import oracle.pgx.common.pojo.CreatePg2vecModelRequest;
import oracle.pgx.common.pojo.CreateSupervisedGraphWiseModelRequest;
import oracle.pgx.common.pojo.LoadMlModelRequestWithConfigRequest;
import oracle.pgx.common.pojo.ModelRepositoryRequestWithConfig;
import oracle.pgx.common.pojo.StoreMlModelRequestWithConfig;
import oracle.pgx.common.util.RemoteAllPathsProxyFactory;
import oracle.pgx.common.util.RemoteCollectionProxyFactory;
import oracle.pgx.common.util.RemoteComponentsProxyFactory;
import oracle.pgx.common.util.RemoteMapProxyFactory;
import oracle.pgx.common.util.RemotePgqlResultSetProxyFactory;
import oracle.pgx.common.util.RemotePreparedStatementProxyFactory;
import oracle.pgx.common.util.RemotePropertyProxyFactory;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.config.mllib.ModelLoadingConfiguration;
import oracle.pgx.config.mllib.ModelRepositoryConfiguration;
import oracle.pgx.config.mllib.ModelStoringConfiguration;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core implementation that turns each call into an HTTP request against the server at baseUri.
 * Every operation is wrapped in a CoreRequest and returns its PgxFuture at once. Model and store
 * names travel in the x-model-name and x-model-store-name headers rather than in the path.
 */
public class RemoteCoreImpl implements Core {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteCoreImpl.class);
  private final RemotePropertyProxyFactory centralityResultFactory;
  private final RemoteAllPathsProxyFactory allPathsProxyFactory;
  private final RemoteCollectionProxyFactory collectionProxyFactory;
  private final RemoteComponentsProxyFactory componentsProxyFactory;
  private final RemoteMapProxyFactory mapProxyFactory;
  private final RemotePgqlResultSetProxyFactory pgqlResultSetFactory;
  private final RemotePreparedStatementProxyFactory preparedStatementProxyFactory;
  /**
   * Used as a URI to expand LinkTemplate endpoints. baseUrl below is the string handed to each
   * CoreRequest's superclass.
   */
  private final URI baseUri;
  private final String baseUrl;
  private final String coreUrl;
  private final String executionEnvironmentUrl;
  private final String csrfToken;
  private final HttpClient httpClient;
  private final ClientContext context;


  /**
   * This runs through the request's own execute(), so scheduling and session handling come from
   * AbstractAsyncRequest, not from asyncRequest below.
   */
  private <T> PgxFuture<T> request(CoreRequest<T> request) {
    return request.execute();
  }

  /**
   * Schedules a plain PgxRemoteRequest on the client context's executor service.
   */
  private <T> PgxFuture<T> asyncRequest(PgxRemoteRequest<T> request) {
    return RemoteUtils.asyncRequest(context.getExecutorService(), request);
  }

  public PgxFuture<Pg2vecModelMetadata> createPg2vecModel(SessionContext sessionContext,
      Pg2vecModelMetadata unregisteredModelMetadata) {
    // The create methods send the metadata in the body and need no name header. The future yields
    // the metadata decoded from the server's reply.
    return request(new CoreRequest<Pg2vecModelMetadata>(sessionContext, Marshalers.PG2VEC_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreatePg2vecModelRequest createPg2vecModelRequest = new CreatePg2vecModelRequest();
        createPg2vecModelRequest.modelMetadata = unregisteredModelMetadata;
        // The qualified this reads the outer core's baseUri from inside the anonymous subclass.
        return executor.post(createPg2vecModelRequest,
            LinkTemplate.PG2VEC_MODELS.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  public PgxFuture<Double> fitPg2vecModel(SessionContext sessionContext, String modelName,
      PgxId graphId, String graphletIdPropertyType) {
    // Raw cast: the marshaler constant's generic type is not checked against Double here, so a
    // mismatch would only surface as a ClassCastException when the future's value is read.
    return request(new CoreRequest<Double>(sessionContext, (Marshaler) Marshalers.DOUBLE_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeMlModelRequest request = new ComputeMlModelRequest();
        request.graphId = graphId;
        request.graphletIdPropertyType = graphletIdPropertyType;
        // The model is addressed by this header, not by the URL, so one endpoint serves every
        // model name.
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.FIT_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  public PgxFuture<FrameMetaData> computeSimilarsPg2vecModel(SessionContext sessionContext, String modelName,
      String graphletId, int k) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeSimilarsMlModelRequest request = new ComputeSimilarsMlModelRequest();
        // k is passed through unchecked; no range rule is enforced on this side.
        request.id = graphletId;
        request.k = k;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.COMPUTE_SIMILARS_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }


  public PgxFuture<FrameMetaData> computeSimilarsBatchedPg2vecModel(SessionContext sessionContext, String modelName,
      List<String> graphletIds, int k) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeSimilarsBatchedMlModelRequest request = new ComputeSimilarsBatchedMlModelRequest();
        // The list is referenced, not copied, so changes made to it before the body is built would
        // be sent.
        request.idList = graphletIds;
        request.k = k;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.COMPUTE_SIMILARS_BATCHED_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }


  public PgxFuture<FrameMetaData> inferGraphletVectorPg2vecModel(SessionContext sessionContext, String modelName,
      PgxId graphletId, String graphletIdPropertyType) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeMlModelRequest request = new ComputeMlModelRequest();
        // The single graphlet's id goes into the graphId slot. isBatch set to false marks this as
        // the one-graphlet form of the shared endpoint.
        request.graphId = graphletId;
        request.graphletIdPropertyType = graphletIdPropertyType;
        request.isBatch = false;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.INFER_GRAPHLET_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }


  public PgxFuture<FrameMetaData> inferGraphletVectorBatchedPg2vecModel(SessionContext sessionContext,
      String modelName, PgxId graphId, String graphletIdPropertyType) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeMlModelRequest request = new ComputeMlModelRequest();
        request.graphId = graphId;
        request.graphletIdPropertyType = graphletIdPropertyType;
        // This must stay true. Single and batched inference share INFER_GRAPHLET_PG2VEC_MODEL, and
        // this flag is the only field that tells them apart.
        request.isBatch = true;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.INFER_GRAPHLET_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }


  public PgxFuture<FrameMetaData> getTrainedGraphletVectorsPg2vecModel(SessionContext sessionContext,
      String modelName) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        // This is a GET with only the name header and no body.
        return executor.get(headers,
            LinkTemplate.GET_MODEL_DATA_PG2VEC_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  public PgxFuture<ModelMetadata> loadModel(SessionContext sessionContext,
      ModelLoadingConfiguration config) {
    return request(new CoreRequest<ModelMetadata>(sessionContext, (Marshaler) Marshalers.MODEL_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        LoadMlModelRequestWithConfigRequest loadMlModelRequest = new LoadMlModelRequestWithConfigRequest();
        // The config alone describes what to load, so no name header is sent.
        loadMlModelRequest.config = config;
        return executor.post(loadMlModelRequest,
            LinkTemplate.LOAD_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  public PgxFuture<Void> storeModel(SessionContext sessionContext, String modelName,
      ModelStoringConfiguration modelStoringConfiguration) {
    return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        StoreMlModelRequestWithConfig request = new StoreMlModelRequestWithConfig();
        // The header names the model to store, and the body carries the storing configuration.
        request.config = modelStoringConfiguration;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.STORE_MODEL_DATA_WITH_CONFIG.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  public PgxFuture<Void> destroyMlModel(SessionContext sessionContext, String modelName) {
    return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        // This is a DELETE with no body; only the name header identifies the model.
        return executor.delete(headers, LinkTemplate.MLMODEL_SELF.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });


  }

  public PgxFuture<Void> createModelStore(SessionContext sessionContext, String modelStoreName,
      ModelRepositoryConfiguration config) {
    return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ModelRepositoryRequestWithConfig request = new ModelRepositoryRequestWithConfig();
        request.config = config;
        // The store name travels as a header, and the repository config goes in the body.
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-store-name", modelStoreName);
        return executor.post(headers, request,
            LinkTemplate.CREATE_MODEL_STORE.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  public PgxFuture<Void> deleteModelStore(SessionContext sessionContext, String modelStoreName,
      ModelRepositoryConfiguration config) {
    return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ModelRepositoryRequestWithConfig request = new ModelRepositoryRequestWithConfig();
        request.config = config;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-store-name", modelStoreName);
        // This is sent as a POST with the repository config in the body. The DELETE_MODEL_STORE
        // endpoint, not the HTTP verb, selects the action.
        return executor.post(headers, request,
            LinkTemplate.DELETE_MODEL_STORE.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  public PgxFuture<List<String>> listModelStoresNames(SessionContext sessionContext,
      ModelRepositoryConfiguration config) {
    return request(new CoreRequest<List<String>>(sessionContext, (Marshaler) Marshalers.STRING_LIST_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ModelRepositoryRequestWithConfig request = new ModelRepositoryRequestWithConfig();
        request.config = config;

        // No store-name header is sent; only the config in the body scopes the listing.
        return executor.post(request, LinkTemplate.LIST_MODEL_STORES.generateUrl(RemoteCoreImpl.this.baseUri));
      }

    });
  }

  public PgxFuture<List<String>> listModelsInModelStore(SessionContext sessionContext,
      String modelStoreName, ModelRepositoryConfiguration config) {
    return request(new CoreRequest<List<String>>(sessionContext, (Marshaler) Marshalers.STRING_LIST_MARSHALER) {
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

  public PgxFuture<String> getModelDescription(SessionContext sessionContext, String modelStoreName,
      String modelName, ModelRepositoryConfiguration config) {
    return request(new CoreRequest<String>(sessionContext, (Marshaler) Marshalers.STRING_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ModelRepositoryRequestWithConfig request = new ModelRepositoryRequestWithConfig();
        request.config = config;
        // Both headers go into one list because singleHeader carries only one. Here the model is
        // addressed by store name and model name together.
        HeaderBuilder hb = new HeaderBuilder();
        hb.addHeader("x-model-store-name", modelStoreName);
        hb.addHeader("x-model-name", modelName);
        return executor.post(hb.build(), request,
            LinkTemplate.GET_MODEL_DESCRIPTION.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  public PgxFuture<Void> deleteModel(SessionContext sessionContext, String modelStoreName,
      String modelName, ModelRepositoryConfiguration config) {
    return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {

      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ModelRepositoryRequestWithConfig request = new ModelRepositoryRequestWithConfig();
        request.config = config;
        HeaderBuilder hb = new HeaderBuilder();
        hb.addHeader("x-model-store-name", modelStoreName);
        hb.addHeader("x-model-name", modelName);
        // This has the same POST-with-config shape as store deletion. DELETE_MODEL selects the
        // action.
        return executor.post(hb.build(), request,
            LinkTemplate.DELETE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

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

  public PgxFuture<Double> fitDeepWalkModel(SessionContext sessionContext, String modelName,
      PgxId graphId) {
    return request(new CoreRequest<Double>(sessionContext, (Marshaler) Marshalers.DOUBLE_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        ComputeMlModelRequest request = new ComputeMlModelRequest();
        // Unlike the pg2vec fit, no graphletIdPropertyType is set, so that field keeps whatever
        // default ComputeMlModelRequest gives it.
        request.graphId = graphId;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.post(headers, request,
            LinkTemplate.FIT_DEEPWALK_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

  public PgxFuture<FrameMetaData> computeSimilarsDeepWalkModel(SessionContext sessionContext, String modelName,
      String vertexId, int k) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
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

  public PgxFuture<FrameMetaData> computeSimilarsBatchedDeepWalkModel(SessionContext sessionContext,
      String modelName, List<String> vertexIds, int k) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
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

  public PgxFuture<FrameMetaData> getTrainedVertexVectorsDeepWalkModel(SessionContext sessionContext,
      String modelName) {
    return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return executor.get(headers,
            LinkTemplate.GET_MODEL_DATA_DEEPWALK_MODEL.generateUrl(RemoteCoreImpl.this.baseUri));
      }
    });
  }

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
     * Binds every request to the outer core's client context and baseUrl. The session context is
     * supplied per call.
     */
    CoreRequest(SessionContext sessionContext, Marshaler<T> marshaler) {
      super(RemoteCoreImpl.this.context, marshaler, RemoteCoreImpl.this.baseUrl, sessionContext, false);
    }

    abstract RemoteResponse request(HttpRequestExecutor executor)
        throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;

    /**
     * This is final so every subclass runs with the executor from getHttpRequestExecutor().
     * Subclasses supply only the call itself.
     */
    @Override
    public final RemoteResponse request() throws IOException, ExecutionException, InterruptedException,
        RemoteUtils.RequestPendingException {
      return request(getHttpRequestExecutor());
    }
  }


}
