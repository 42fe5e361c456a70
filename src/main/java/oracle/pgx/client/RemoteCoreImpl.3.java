package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.api.internal.mllib.GnnExplanationMetaData;
import oracle.pgx.api.internal.mllib.SupervisedEdgeWiseModelMetadata;
import oracle.pgx.api.internal.mllib.UnsupervisedEdgeWiseModelMetadata;
import oracle.pgx.api.internal.mllib.UnsupervisedGnnExplainerConfig;
import oracle.pgx.api.mllib.SupervisedEdgeWiseModel;
import oracle.pgx.api.mllib.UnsupervisedEdgeWiseModel;
import oracle.pgx.api.mllib.VertexAnomalyDetectionModel;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.pojo.ComputeMlModelRequest;
import oracle.pgx.common.pojo.CreateSupervisedEdgeWiseModelRequest;
import oracle.pgx.common.pojo.CreateUnsupervisedEdgeWiseModelRequest;
import oracle.pgx.common.pojo.GraphWiseExplanationMlModelRequest;
import oracle.pgx.common.pojo.IdTypedObject;
import oracle.pgx.common.pojo.SupervisedEdgeWiseInferenceMlModelRequest;
import oracle.pgx.common.pojo.UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest;
import oracle.pgx.common.pojo.UnsupervisedEdgeWiseInferenceMlModelRequest;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.NameValuePair;

/**
 * Remote implementation of the core interface which includes the engine internal
 * operations to perform on remote sessions.
 */
public class RemoteCoreImpl implements Core {
  private final ClientContext context;
  private final String baseUrl;
  /**
   * All endpoint URLs in this class are generated from baseUri through LinkTemplate, while baseUrl
   * is handed to the async request base.
   */
  private final URI baseUri;

  @Override
  public PgxFuture<FrameMetaData> evaluateAnomalyLabelsUnsupervisedGraphWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> vertices, String vertexAnomalyPropertyName, Object anomalyPropertyValue, float threshold) {
    return request(new CoreRequest<FrameMetaData>(session, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest request = new UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedVertices = new ArrayList<>();
        // This runs before any request field is set, so a mixed vertex list fails here and nothing
        // is posted. An empty list is sent with verticesWrapped false.
        boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
        request.graphId = graphId;
        request.vertices = idTypedVertices;
        request.verticesWrapped = verticesWrapped;
        // This call posts to the unsupervised graph-wise anomaly endpoint. The threshold and the
        // anomaly property name and value travel with the vertices in one request.
        request.inferenceType = VertexAnomalyDetectionModel.AnomalyDetectionInferenceType.EVALUATE_ANOMALY_LABELS;
        request.threshold = threshold;
        request.vertexAnomalyPropertyName = vertexAnomalyPropertyName;
        request.anomalyPropertyValue = anomalyPropertyValue;
        // The model travels in the x-model-name header, not in the URL or the body. Every
        // named-model call in this class sends it this way.
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_ANOMALY_UNSUPERVISED_GRAPHWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<GnnExplanationMetaData> inferAndGetExplanationUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, Object vertex, int numClusters, int numSamples) {
    return request(new CoreRequest<GnnExplanationMetaData>(sessionContext, Marshalers.GNN_EXPLANATION_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        GraphWiseExplanationMlModelRequest request = new GraphWiseExplanationMlModelRequest();
        // Only one vertex is given here, so a plain instanceof check decides the flag and no
        // mixed-list check is needed.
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

  @Override
  public PgxFuture<GnnExplanationMetaData> inferAndGetExplanationUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, Object vertex, UnsupervisedGnnExplainerConfig explainerConfig) {
    return request(new CoreRequest<GnnExplanationMetaData>(sessionContext, Marshalers.GNN_EXPLANATION_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        GraphWiseExplanationMlModelRequest request = new GraphWiseExplanationMlModelRequest();
        // Only one vertex is given here, so a plain instanceof check decides the flag and no
        // mixed-list check is needed.
        boolean verticesWrapped = vertex instanceof Vertex;
        request.graphId = graphId;
        request.vertex = new IdTypedObject(vertex);
        request.verticesWrapped = verticesWrapped;
        request.modelType = GraphWiseExplanationMlModelRequest.ModelType.UNSUPERVISED;
        // The explainer config supplies every tuning value, including numClusters and numSamples.
        // The other overload sets only those two fields and leaves the optimization fields at
        // their request defaults.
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
   * Converts each entity to an IdTypedObject, appending to idTypedVertices in input order, and
   * returns whether the entities were wrapped objects rather than raw ids. With wrapVertices true,
   * "wrapped" means an instance of Vertex; with false, an instance of Edge. An empty list adds
   * nothing and returns false. A list that mixes wrapped and raw entries throws
   * IllegalStateException before anything is appended, so the caller never sends a partly
   * converted list.
   */
  private static boolean wrappedEntitiesAsIdTyped(List<Object> entities, List<IdTypedObject> idTypedVertices, boolean wrapVertices) throws IOException {
    if (entities.isEmpty()) {
      return false;
    } else {
      final Set<Boolean> wrapped;
      if (wrapVertices) {
        wrapped = entities.stream().map(entity -> entity instanceof Vertex).collect(Collectors.toSet());
      } else {
        wrapped = entities.stream().map(entity -> entity instanceof Edge).collect(Collectors.toSet());
      }
      // The set holds at most two values, true and false. Size 2 means the list mixes wrapped and
      // raw entries. Size 0 cannot happen here because the list is non-empty.
      if (wrapped.size() != 1) {
        throw new IllegalStateException("not all provided vertices were wrapped");
      }
      // With exactly one distinct value, that value applies to every entity, so one flag can
      // describe the whole list.
      boolean areVerticesWrapped = wrapped.iterator().next();
      for (Object v : entities) {
        idTypedVertices.add(new IdTypedObject(v));
      }
      return areVerticesWrapped;
    }
  }

  @Override
  public PgxFuture<SupervisedEdgeWiseModelMetadata> createSupervisedEdgeWiseModel(SessionContext session, SupervisedEdgeWiseModelMetadata unregisteredModelMetadata) {
    return request(new CoreRequest<SupervisedEdgeWiseModelMetadata>(session, Marshalers.EDGEWISE_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {

        final CreateSupervisedEdgeWiseModelRequest createSupervisedEdgeWiseModelRequest = new CreateSupervisedEdgeWiseModelRequest();
        createSupervisedEdgeWiseModelRequest.modelMetadata = unregisteredModelMetadata;

        // No x-model-name header is sent, because the model does not exist yet. The metadata goes
        // to the models collection URL, and the response is decoded as the registered model's
        // metadata.
        return httpRequestExecutor.post(createSupervisedEdgeWiseModelRequest, LinkTemplate.EDGEWISE_MODELS.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<SupervisedEdgeWiseModelMetadata> fitSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId) {
    return request(new CoreRequest<SupervisedEdgeWiseModelMetadata>(session, Marshalers.EDGEWISE_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        // The fit request carries only the graph id. The model is chosen by the header below.
        ComputeMlModelRequest request = new ComputeMlModelRequest();
        request.graphId = graphId;

        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.FIT_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<FrameMetaData> inferEmbeddingsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges) {
    return request(new CoreRequest<FrameMetaData>(session, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        SupervisedEdgeWiseInferenceMlModelRequest request = new SupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        // All supervised edge-wise inference variants post to the same INFER_EDGEWISE_MODEL
        // endpoint, and inferenceType alone selects the operation. Embeddings and logits set no
        // threshold, so the request keeps its default for that field.
        request.inferenceType = SupervisedEdgeWiseModel.SupervisedEdgeWiseInferenceType.INFER_EMBEDDINGS;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<FrameMetaData> inferLogitsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges) {
    return request(new CoreRequest<FrameMetaData>(session, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        SupervisedEdgeWiseInferenceMlModelRequest request = new SupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        // Shares the INFER_EDGEWISE_MODEL endpoint and sets no threshold. INFER_LOGITS is what
        // distinguishes this call from the embeddings call.
        request.inferenceType = SupervisedEdgeWiseModel.SupervisedEdgeWiseInferenceType.INFER_LOGITS;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<FrameMetaData> inferLabelsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold) {
    return request(new CoreRequest<FrameMetaData>(session, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        SupervisedEdgeWiseInferenceMlModelRequest request = new SupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        request.inferenceType = SupervisedEdgeWiseModel.SupervisedEdgeWiseInferenceType.INFER_LABELS;
        // The threshold applies only to the label-producing variants: INFER_LABELS,
        // EVALUATE_LABELS, INFER and EVALUATE.
        request.threshold = threshold;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<FrameMetaData> evaluateLabelsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold) {
    return request(new CoreRequest<FrameMetaData>(session, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        SupervisedEdgeWiseInferenceMlModelRequest request = new SupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        // The order of the threshold and inferenceType assignments does not matter. Both are plain
        // field writes on the same request object.
        request.threshold = threshold;
        request.inferenceType = SupervisedEdgeWiseModel.SupervisedEdgeWiseInferenceType.EVALUATE_LABELS;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<FrameMetaData> inferSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold) {
    return request(new CoreRequest<FrameMetaData>(session, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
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

  @Override
  public PgxFuture<FrameMetaData> evaluateSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold) {
    return request(new CoreRequest<FrameMetaData>(session, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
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

  @Override
  public PgxFuture<UnsupervisedEdgeWiseModelMetadata> createUnsupervisedEdgeWiseModel(SessionContext session, UnsupervisedEdgeWiseModelMetadata unregisteredModelMetadata) {
    return request(new CoreRequest<UnsupervisedEdgeWiseModelMetadata>(session, Marshalers.UNSUPERVISED_EDGEWISE_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {

        final CreateUnsupervisedEdgeWiseModelRequest createUnsupervisedEdgeWiseModelRequest = new CreateUnsupervisedEdgeWiseModelRequest();
        createUnsupervisedEdgeWiseModelRequest.modelMetadata = unregisteredModelMetadata;

        // No x-model-name header is sent, because the model does not exist yet. The metadata goes
        // to the unsupervised models collection URL.
        return httpRequestExecutor.post(createUnsupervisedEdgeWiseModelRequest, LinkTemplate.UNSUPERVISED_EDGEWISE_MODELS.generateUrl(baseUri));
      }
    });
  }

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

  @Override
  public PgxFuture<FrameMetaData> inferEmbeddingsUnsupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges) {
    return request(new CoreRequest<FrameMetaData>(session, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException {
        UnsupervisedEdgeWiseInferenceMlModelRequest request = new UnsupervisedEdgeWiseInferenceMlModelRequest();
        List<IdTypedObject> idTypedEdges = new ArrayList<>();
        boolean edgesWrapped = wrappedEntitiesAsIdTyped(edges, idTypedEdges, false);
        request.graphId = graphId;
        request.edges = idTypedEdges;
        request.edgesWrapped = edgesWrapped;
        // The unsupervised variant uses its own request type and endpoint, and the edges are
        // checked for mixed wrapping the same way as in the supervised calls.
        request.inferenceType = UnsupervisedEdgeWiseModel.UnsupervisedEdgeWiseInferenceType.INFER_EMBEDDINGS;
        final List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
        return httpRequestExecutor.post(headers, request, LinkTemplate.INFER_UNSUPERVISED_EDGEWISE_MODEL.generateUrl(baseUri));
      }
    });
  }

  /**
   * Base for every call in this class. It binds the enclosing client's context and baseUrl, so
   * each anonymous subclass only builds a body and a URL. Each call's result type is fixed by the
   * marshaler passed in.
   */
  private abstract class CoreRequest<T> extends AbstractAsyncRequest<T> {
    CoreRequest(SessionContext session, Marshaler<T> marshaler) {
      super(context, marshaler, baseUrl, session, false);
    }

    /**
     * Final, so every request obtains its executor through getHttpRequestExecutor rather than
     * choosing its own.
     */
    @Override
    public final RemoteResponse request() throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
      return request(getHttpRequestExecutor());
    }

    /**
     * Implementations build the request body and headers and return the executor's response.
     * Exceptions thrown while building, such as the mixed-wrapping IllegalStateException,
     * propagate from here.
     */
    abstract RemoteResponse request(HttpRequestExecutor httpRequestExecutor) throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
  }
}
