package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.api.internal.mllib.SupervisedGnnExplainerConfig;
import oracle.pgx.api.internal.mllib.SupervisedGnnExplanationMetaData;
import oracle.pgx.api.internal.mllib.SupervisedGraphWiseModelMetadata;
import oracle.pgx.api.internal.mllib.UnsupervisedGraphWiseModelMetadata;
import oracle.pgx.api.mllib.SupervisedGraphWiseModel;
import oracle.pgx.api.mllib.UnsupervisedGraphWiseModel;
import oracle.pgx.api.mllib.VertexAnomalyDetectionModel;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.pojo.ComputeMlModelRequest;
import oracle.pgx.common.pojo.CreateUnsupervisedGraphWiseModelRequest;
import oracle.pgx.common.pojo.GraphWiseExplanationMlModelRequest;
import oracle.pgx.common.pojo.IdTypedObject;
import oracle.pgx.common.pojo.SupervisedGraphWiseInferenceMlModelRequest;
import oracle.pgx.common.pojo.UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest;
import oracle.pgx.common.pojo.UnsupervisedGraphWiseInferenceMlModelRequest;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.NameValuePair;

/**
 * Client-side Core that turns each machine-learning call into one HTTP POST to the server and
 * returns a future at once. Each payload is built inside request(executor) rather than when the
 * public method is called, so arguments captured by the anonymous classes, such as a vertex list,
 * are read at that later point.
 */
public class RemoteCoreImpl implements Core {

    /**
     * Root for every LinkTemplate URL built in this class. None of these endpoints take path
     * arguments, hence the empty Object arrays.
     */
    private final URI baseUri;

    /*
     * Asynchronous request against the core that hands its subclasses the HTTP executor.
     */
    private abstract class CoreRequest<T> extends AbstractAsyncRequest<T> {

        /**
         * The outer instance's context and base URL are passed up, so all requests share the
         * core's settings. Only the session context and the marshaler for T differ per call.
         */
        CoreRequest(SessionContext sessionContext, Marshaler<T> marshaler) {
            super(RemoteCoreImpl.this.context, marshaler, RemoteCoreImpl.this.baseUrl, sessionContext, false);
        }

        /**
         * Final so that subclasses cannot skip the executor lookup. They only describe the call to
         * make with the executor handed to them.
         */
        @Override
        public final RemoteResponse request() throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
            return request(getHttpRequestExecutor());
        }

        /**
         * Implementations build the payload, make exactly one HTTP call and return its raw
         * response. The result type T comes from the marshaler passed to the constructor.
         */
        abstract RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
    }

    /**
     * Fits a supervised GraphWise model on the given graph. The model is identified only through
     * the x-model-name header, and the body carries just the graph id.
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

    @Override
    public PgxFuture<FrameMetaData> inferEmbeddingsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices) {
        // The raw Marshaler cast removes the compiler's check that this marshaler yields
        // FrameMetaData. A marshaler of another type would not be caught at compile time.
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                SupervisedGraphWiseInferenceMlModelRequest request = new SupervisedGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                // Fills idTypedVertices from the caller's vertices and returns the flag sent as
                // verticesWrapped. The single-vertex explanation calls set the same flag to true
                // exactly for Vertex instances.
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                // The supervised embeddings, logits, labels, infer and evaluate calls all post the
                // same request type to INFER_GRAPHWISE_MODEL. Only inferenceType selects the
                // operation, so every variant must set it.
                request.inferenceType = SupervisedGraphWiseModel.SupervisedGraphWiseInferenceType.INFER_EMBEDDINGS;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    @Override
    public PgxFuture<FrameMetaData> inferLogitsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                SupervisedGraphWiseInferenceMlModelRequest request = new SupervisedGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                // Logits and embeddings leave threshold at the request's default. Only the labels,
                // infer and evaluate variants send one.
                request.inferenceType = SupervisedGraphWiseModel.SupervisedGraphWiseInferenceType.INFER_LOGITS;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    @Override
    public PgxFuture<FrameMetaData> inferLabelsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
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

    @Override
    public PgxFuture<FrameMetaData> inferSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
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

    @Override
    public PgxFuture<FrameMetaData> evaluateLabelsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                SupervisedGraphWiseInferenceMlModelRequest request = new SupervisedGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                request.threshold = threshold;
                // Here threshold is assigned before inferenceType, and in the label variants after
                // it. The order does not matter, since nothing is sent until executor.post.
                request.inferenceType = SupervisedGraphWiseModel.SupervisedGraphWiseInferenceType.EVALUATE_LABELS;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    @Override
    public PgxFuture<FrameMetaData> evaluateSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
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

    @Override
    public PgxFuture<SupervisedGnnExplanationMetaData> inferAndGetExplanationSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, Object vertex, float threshold) {
        return request(new CoreRequest<SupervisedGnnExplanationMetaData>(sessionContext, Marshalers.SUPERVISED_GNN_EXPLANATION_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphWiseExplanationMlModelRequest request = new GraphWiseExplanationMlModelRequest();

                // Decided on the original argument before it is wrapped: true for a Vertex, false
                // for anything else such as a plain id.
                boolean verticesWrapped = vertex instanceof Vertex;
                request.graphId = graphId;
                request.vertex = new IdTypedObject(vertex);
                request.verticesWrapped = verticesWrapped;
                request.modelType = GraphWiseExplanationMlModelRequest.ModelType.SUPERVISED;
                request.threshold = threshold;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.EXPLAIN_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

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
                request.numOptimizationSteps = explainerConfig.getNumOptimizationSteps();
                request.learningRate = explainerConfig.getLearningRate();
                request.marginalize = explainerConfig.getMarginalize();
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.EXPLAIN_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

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

    @Override
    public PgxFuture<FrameMetaData> inferEmbeddingsUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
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

    @Override
    public PgxFuture<FrameMetaData> inferAnomalyScoresUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // Anomaly calls have their own request type. Scores and labels share
                // INFER_ANOMALY_UNSUPERVISED_GRAPHWISE_MODEL and differ only in inferenceType and
                // threshold, while the threshold search posts to its own endpoint.
                UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest request = new UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest();
                List<IdTypedObject> idTypedVertices = new ArrayList<>();
                boolean verticesWrapped = wrappedEntitiesAsIdTyped(vertices, idTypedVertices, true);
                request.graphId = graphId;
                request.vertices = idTypedVertices;
                request.verticesWrapped = verticesWrapped;
                // Scores send no threshold. The labels variant is the only anomaly inference that
                // sets one.
                request.inferenceType = VertexAnomalyDetectionModel.AnomalyDetectionInferenceType.INFER_ANOMALY_SCORES;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-model-name", modelName);
                return executor.post(headers, request, LinkTemplate.INFER_ANOMALY_UNSUPERVISED_GRAPHWISE_MODEL.generateUrl(RemoteCoreImpl.this.baseUri, new Object[0]));
            }
        });
    }

    @Override
    public PgxFuture<FrameMetaData> inferAnomalyLabelsUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold) {
        return request(new CoreRequest<FrameMetaData>(sessionContext, (Marshaler) Marshalers.FRAME_METADATA_MARSHALER) {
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

    @Override
    public PgxFuture<Double> findAnomalyThresholdUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float contaminationFactor) {
        // The result is a single number decoded by DOUBLE_MARSHALER, raw-cast like the frame
        // marshalers above, so the compiler does not check that it yields Double.
        return request(new CoreRequest<Double>(sessionContext, (Marshaler) Marshalers.DOUBLE_MARSHALER) {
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

}
