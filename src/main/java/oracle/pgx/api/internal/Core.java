/*
 * Declares what a client can ask of a server: machine learning models, frames, graphs and their
 * snapshots, properties, scalars, collections and maps, analyses, PGQL queries, change sets,
 * publishing and permissions. A session comes from createSession, is passed first to every other
 * method and is ended by destroySession. Each method returns a PgxFuture; the Example blocks on
 * get() so each step sees the previous result. Server objects come back as ids or names that later
 * calls take: PgxId for graphs, properties, frames, frame builders and collections, strings for
 * models, scalars, maps, analyses, result sets and prepared statements.
 */
package oracle.pgx.api.internal;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.GmCompilerOptimization;
import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.Operation;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.api.expansion.internal.GraphExpansionConfig;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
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
import oracle.pgx.common.BindValue;
import oracle.pgx.common.Either;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.Self;
import oracle.pgx.common.auth.PgxResourcePermission;
import oracle.pgx.common.auth.PgxRole;
import oracle.pgx.common.auth.PgxUser;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.mutations.PartitionizingStrategy;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.pojo.MapInfo;
import oracle.pgx.common.types.AuthorizationType;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ChangeTrackingMap;
import oracle.pgx.config.EntityProviderConfig;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.IdGenerationStrategy;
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

/**
 * The operations of a server, each answered by a future; RemoteCoreImpl sends them to a remote
 * server.
 */
public interface Core {

  /**
   * Pg2vec models: create takes the metadata passed as unregisteredModelMetadata and answers with
   * metadata of the same type; every later call in the group names the model by the String
   * modelName.
   */
  PgxFuture<Pg2vecModelMetadata> createPg2vecModel(SessionContext sessionContext, Pg2vecModelMetadata unregisteredModelMetadata);

  /**
   * Fitting names the graph by PgxId and the graphlet id property by a String, and answers with a
   * Double rather than with metadata.
   */
  PgxFuture<Double> fitPg2vecModel(SessionContext sessionContext, String modelName, PgxId graphId, String graphletIdPropertyType);

  /**
   * The single and batched similarity calls differ only in taking one graphlet id or a List of
   * them; both answer with FrameMetaData, whose id feeds the frame methods further down.
   */
  PgxFuture<FrameMetaData> computeSimilarsPg2vecModel(SessionContext sessionContext, String modelName, String graphletId, int k);

  PgxFuture<FrameMetaData> computeSimilarsBatchedPg2vecModel(SessionContext sessionContext, String modelName, List<String> graphletIds, int k);

  /**
   * The single form takes one graphlet's PgxId, the batched form a graph's PgxId; both answer with
   * a frame.
   */
  PgxFuture<FrameMetaData> inferGraphletVectorPg2vecModel(SessionContext sessionContext, String modelName, PgxId graphletId, String graphletIdPropertyType);

  PgxFuture<FrameMetaData> inferGraphletVectorBatchedPg2vecModel(SessionContext sessionContext, String modelName, PgxId graphId, String graphletIdPropertyType);

  PgxFuture<FrameMetaData> getTrainedGraphletVectorsPg2vecModel(SessionContext sessionContext, String modelName);

  /**
   * Answers with the general ModelMetadata, not one of the model-specific types the create methods
   * return.
   */
  PgxFuture<ModelMetadata> loadModel(SessionContext sessionContext, ModelLoadingConfiguration config);

  PgxFuture<Void> storeModel(SessionContext sessionContext, String modelName, ModelStoringConfiguration modelStoringConfiguration);

  PgxFuture<Void> destroyMlModel(SessionContext sessionContext, String modelName);

  /**
   * Each model store call takes the ModelRepositoryConfiguration along with the store and model
   * names it needs; listing store names needs only the configuration.
   */
  PgxFuture<Void> createModelStore(SessionContext sessionContext, String modelStoreName, ModelRepositoryConfiguration config);

  PgxFuture<Void> deleteModelStore(SessionContext sessionContext, String modelStoreName, ModelRepositoryConfiguration config);

  PgxFuture<List<String>> listModelStoresNames(SessionContext sessionContext, ModelRepositoryConfiguration config);

  PgxFuture<List<String>> listModelsInModelStore(SessionContext sessionContext, String modelStoreName, ModelRepositoryConfiguration config);

  PgxFuture<String> getModelDescription(SessionContext sessionContext, String modelStoreName, String modelName, ModelRepositoryConfiguration config);

  PgxFuture<Void> deleteModel(SessionContext sessionContext, String modelStoreName, String modelName, ModelRepositoryConfiguration config);

  /**
   * DeepWalk mirrors the Pg2vec group, except that fitting takes only the graph id and similarity
   * queries take vertex ids as Strings.
   */
  PgxFuture<DeepWalkModelMetadata> createDeepWalkModel(SessionContext sessionContext, DeepWalkModelMetadata unregisteredModelMetadata);

  PgxFuture<Double> fitDeepWalkModel(SessionContext sessionContext, String modelName, PgxId graphId);

  PgxFuture<FrameMetaData> computeSimilarsDeepWalkModel(SessionContext sessionContext, String modelName, String vertexId, int k);

  PgxFuture<FrameMetaData> computeSimilarsBatchedDeepWalkModel(SessionContext sessionContext, String modelName, List<String> vertexIds, int k);

  PgxFuture<FrameMetaData> getTrainedVertexVectorsDeepWalkModel(SessionContext sessionContext, String modelName);

  /**
   * Supervised graph-wise models: fit answers with the model's metadata instead of a Double; the
   * infer and evaluate calls take the graph id and a List<Object> of vertices, and those yielding
   * labels also take a float threshold.
   */
  PgxFuture<SupervisedGraphWiseModelMetadata> createSupervisedGraphWiseModel(SessionContext sessionContext, SupervisedGraphWiseModelMetadata unregisteredModelMetadata);

  PgxFuture<SupervisedGraphWiseModelMetadata> fitSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId);

  PgxFuture<FrameMetaData> inferEmbeddingsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices);

  PgxFuture<FrameMetaData> inferLogitsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices);

  PgxFuture<FrameMetaData> inferLabelsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold);

  PgxFuture<FrameMetaData> inferSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold);

  PgxFuture<FrameMetaData> evaluateLabelsSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold);

  PgxFuture<FrameMetaData> evaluateSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold);

  /**
   * The two explanation overloads differ only by the SupervisedGnnExplainerConfig; both take a
   * single vertex rather than a list.
   */
  PgxFuture<SupervisedGnnExplanationMetaData> inferAndGetExplanationSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, Object vertex, float threshold);

  PgxFuture<SupervisedGnnExplanationMetaData> inferAndGetExplanationSupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, Object vertex, float threshold, SupervisedGnnExplainerConfig explainerConfig);

  /**
   * Unsupervised graph-wise models follow the supervised pattern, with anomaly scores and labels
   * in place of logits and class labels.
   */
  PgxFuture<UnsupervisedGraphWiseModelMetadata> createUnsupervisedGraphWiseModel(SessionContext sessionContext, UnsupervisedGraphWiseModelMetadata unregisteredModelMetadata);

  PgxFuture<UnsupervisedGraphWiseModelMetadata> fitUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId);

  PgxFuture<FrameMetaData> inferEmbeddingsUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices);

  PgxFuture<FrameMetaData> inferAnomalyScoresUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices);

  PgxFuture<FrameMetaData> inferAnomalyLabelsUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float threshold);

  /**
   * Answers with a Double computed from the given vertices and a float contamination factor, not
   * with a frame.
   */
  PgxFuture<Double> findAnomalyThresholdUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, List<Object> vertices, float contaminationFactor);

  /**
   * Besides the threshold, takes the name of a vertex property and the value of it passed as
   * anomalyPropertyValue.
   */
  PgxFuture<FrameMetaData> evaluateAnomalyLabelsUnsupervisedGraphWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> vertices, String vertexAnomalyPropertyName, Object anomalyPropertyValue, float threshold);

  /**
   * The two explanation overloads differ in taking the cluster and sample counts as ints or one
   * UnsupervisedGnnExplainerConfig.
   */
  PgxFuture<GnnExplanationMetaData> inferAndGetExplanationUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, Object vertex, int numClusters, int numSamples);

  PgxFuture<GnnExplanationMetaData> inferAndGetExplanationUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName, PgxId graphId, Object vertex, UnsupervisedGnnExplainerConfig explainerConfig);

  /**
   * Edge-wise models repeat the graph-wise pattern with a List<Object> of edges in place of
   * vertices; the unsupervised edge-wise group offers only create, fit and embeddings.
   */
  PgxFuture<SupervisedEdgeWiseModelMetadata> createSupervisedEdgeWiseModel(SessionContext session, SupervisedEdgeWiseModelMetadata unregisteredModelMetadata);

  PgxFuture<SupervisedEdgeWiseModelMetadata> fitSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId);

  PgxFuture<FrameMetaData> inferEmbeddingsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges);

  PgxFuture<FrameMetaData> inferLogitsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges);

  PgxFuture<FrameMetaData> inferLabelsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold);

  PgxFuture<FrameMetaData> evaluateLabelsSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold);

  PgxFuture<FrameMetaData> inferSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold);

  PgxFuture<FrameMetaData> evaluateSupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges, float threshold);

  PgxFuture<UnsupervisedEdgeWiseModelMetadata> createUnsupervisedEdgeWiseModel(SessionContext session, UnsupervisedEdgeWiseModelMetadata unregisteredModelMetadata);

  PgxFuture<UnsupervisedEdgeWiseModelMetadata> fitUnsupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId);

  PgxFuture<FrameMetaData> inferEmbeddingsUnsupervisedEdgeWiseModel(SessionContext session, String modelName, PgxId graphId, List<Object> edges);

  /**
   * The only method without a session argument; the timeouts are Long and the unit an object so
   * each can be null, as the Example passes for all three.
   */
  PgxFuture<SessionContext> createSession(String source, Long idleTimeout, Long taskTimeout, TimeUnit timeunit);

  /**
   * The Example calls this last, after every future it started has been waited on.
   */
  PgxFuture<Void> destroySession(SessionContext sessionContext);

  /**
   * Reads or sets one field of one pool; both value types are Object, so the signature itself ties
   * no type to a field.
   */
  PgxFuture<Object> getExecutionEnvironment(SessionContext sessionContext, PoolType poolType, ExecutionEnvironmentField field);

  PgxFuture<Void> updateExecutionEnvironment(SessionContext sessionContext, PoolType poolType, ExecutionEnvironmentField field, Object value);

  /**
   * Frame building runs in three steps, as the Example's helper does: this answers with the
   * builder's PgxId, addRowsToFrameBuilder sends data for that id, and buildFrame turns it into a
   * named frame; destroyFrameBuilder takes the same id.
   */
  PgxFuture<PgxId> createFrameBuilder(SessionContext sessionContext, EntityProviderConfig config);

  /**
   * Maps each column name to its values; the Example passes one List per column, of equal length
   * within a frame: three values for person, two for knows.
   */
  PgxFuture<Void> addRowsToFrameBuilder(SessionContext sessionContext, PgxId builderId, Map<String, Iterable<?>> data);

  PgxFuture<FrameMetaData> buildFrame(SessionContext sessionContext, PgxId builderId, String frameName);

  PgxFuture<Void> destroyFrameBuilder(SessionContext sessionContext, PgxId builderId);

  /**
   * Answers with an EntityProviderConfig, the same type loadRowFrame and storeFrame take.
   */
  PgxFuture<EntityProviderConfig> describeFrame(SessionContext sessionContext, EntityProviderLocation location);

  PgxFuture<FrameMetaData> loadRowFrame(SessionContext sessionContext, EntityProviderConfig config);

  PgxFuture<Void> storeFrame(SessionContext sessionContext, PgxId frameId, EntityProviderConfig config, boolean overwrite);

  /**
   * The LinkedHashMap type keeps the column mapping in insertion order.
   */
  PgxFuture<FrameMetaData> selectFrame(SessionContext sessionContext, PgxId frameId, LinkedHashMap<String, String> columnMapping, boolean inPlace);

  /**
   * These reshaping calls each answer with FrameMetaData and take an inPlace flag; head and tail
   * take the row count as a long.
   */
  PgxFuture<FrameMetaData> flattenFrame(SessionContext sessionContext, PgxId frameId, boolean inPlace, String[] columns);

  PgxFuture<FrameMetaData> frameHead(SessionContext sessionContext, PgxId frameId, long numRows, boolean inPlace);

  PgxFuture<FrameMetaData> frameTail(SessionContext sessionContext, PgxId frameId, long numRows, boolean inPlace);

  PgxFuture<Long> frameCount(SessionContext sessionContext, PgxId frameId);

  /**
   * Answers with the frame as one String; the Example asks for 10 results from 0, untruncated,
   * lines joined by a newline, and prints it.
   */
  PgxFuture<String> printFrame(SessionContext sessionContext, PgxId frameId, long numResults, long from, boolean truncate, String lineSeparator);

  PgxFuture<FrameMetaData> joinFrame(SessionContext sessionContext, PgxId frameLeftId, PgxId frameRightId, String leftJoinKeyColumn, String rightJoinKeyColumn, String leftPrefix, String rightPrefix);

  /**
   * Takes at least two frame ids, with further ones as varargs; e.g. a union of three frames
   * passes one id in otherFramesIds.
   */
  PgxFuture<FrameMetaData> frameUnion(SessionContext sessionContext, PgxId frameAId, PgxId frameBId, PgxId... otherFramesIds);

  /**
   * Turns a frame into a PGQL result set; createFrameFromPgqlResult goes the other way, from a
   * result set's String id.
   */
  PgxFuture<PgqlResultSetProxy> frameToPgqlResultSet(SessionContext sessionContext, PgxId frameId);

  PgxFuture<Void> destroyFrame(SessionContext sessionContext, PgxId frameId);

  /**
   * The Example passes person as the only vertex frame and knows as the only edge frame, then
   * reads the name and vertex and edge counts off the Graph.
   */
  PgxFuture<Graph> createGraphFromFrames(SessionContext sessionContext, GraphFrameDeclaration declaration);

  /**
   * describeGraph answers with the GraphConfig type this takes.
   */
  PgxFuture<Graph> loadGraphWithProperties(SessionContext sessionContext, GraphConfig config, String name);

  PgxFuture<GraphConfig> describeGraph(SessionContext sessionContext, GraphLocation location);

  PgxFuture<Graph> refresh(SessionContext sessionContext, PgxId graphId, boolean blockIfFull);

  /**
   * The overloads differ in what comes back: without a namespace the Graph objects, with one only
   * the names as Strings.
   */
  PgxFuture<Collection<Graph>> getGraphs(SessionContext sessionContext);

  PgxFuture<Collection<String>> getGraphs(SessionContext sessionContext, Namespace namespace);

  PgxFuture<Boolean> isFresh(SessionContext sessionContext, PgxId graphId);

  /**
   * Snapshots are listed as a Deque of GraphMetaData, found by config or by graph id; each one's
   * getCreationTimestamp is the long that checkout and getSnapshot take as creationTs.
   */
  PgxFuture<Deque<GraphMetaData>> getAvailableSnapshots(SessionContext sessionContext, GraphConfig config);

  PgxFuture<Deque<GraphMetaData>> getAvailableSnapshots(SessionContext sessionContext, PgxId graphId);

  PgxFuture<Graph> checkout(SessionContext sessionContext, PgxId graphId, long creationTs);

  PgxFuture<GraphMetaData> getSnapshot(SessionContext sessionContext, PgxId graphId, long creationTs);

  /**
   * A graph is found by its PgxId, or by its name within a Namespace in the overload below.
   */
  PgxFuture<Graph> getGraphResult(SessionContext sessionContext, PgxId graphId);

  PgxFuture<Graph> getGraphResultByName(SessionContext sessionContext, Namespace namespace, String graphName);

  /**
   * Takes the entity type, value type, an int dimension and a name, plus the hardName flag, and
   * answers with the new Property.
   */
  PgxFuture<Property> createProperty(SessionContext sessionContext, PgxId graphId, EntityType entityType, PropertyType type, int dimension, String propertyName, boolean hardName);

  /**
   * The overloads differ only by the int dimension; the later scalar calls name the scalar by
   * String rather than by id.
   */
  PgxFuture<Self> createScalar(SessionContext sessionContext, PgxId graphId, PropertyType type, int dimension, String name);

  PgxFuture<Self> createScalar(SessionContext sessionContext, PgxId graphId, PropertyType type, String name);

  <V> PgxFuture<ScalarValue<V>> getScalarValue(SessionContext sessionContext, String scalarName);

  <V> PgxFuture<Void> setScalarValue(SessionContext sessionContext, String scalarName, V value);

  /**
   * Like the other destroy pairs below, the two overloads differ only by the ignoreNotFound flag.
   */
  PgxFuture<Void> destroyScalar(SessionContext sessionContext, String scalarName);

  PgxFuture<Void> destroyScalar(SessionContext sessionContext, String scalarName, boolean ignoreNotFound);

  /**
   * One overload ties the collection to a graph and types it by EntityType; the other has no graph
   * and types its content by PropertyType.
   */
  PgxFuture<CollectionInfo> createCollection(SessionContext sessionContext, PgxId graphId, CollectionType type, EntityType elementType, String name);

  PgxFuture<CollectionInfo> createCollection(SessionContext sessionContext, CollectionType type, PropertyType contentType, String name);

  /**
   * The GraphFilter carries the expression and the EntityType it is evaluated against.
   */
  PgxFuture<CollectionInfo> createCollectionFromFilter(SessionContext sessionContext, PgxId graphId, CollectionType type, GraphFilter filter, String name);

  /**
   * The graph-bound overload answers with Self, the free one with MapInfo; both name the map by
   * String.
   */
  PgxFuture<Self> createMap(SessionContext sessionContext, PgxId graphId, PropertyType keyType, PropertyType valType, String mapName);

  PgxFuture<MapInfo> createMap(SessionContext sessionContext, PropertyType keyType, PropertyType valType, String mapName);

  PgxFuture<Void> extractTopKFromMap(SessionContext sessionContext, String mapName, PgxId colName, int k);

  /**
   * The proxy getters answer with client-side views; ComponentsProxy, AllPathsProxy and
   * CollectionProxy read server data page by page, and their iterators may throw ProxyException.
   */
  PgxFuture<ComponentsProxy> getComponentsProxy(SessionContext sessionContext, PgxId graphId, PgxId propId, long numComponents);

  <T> PgxFuture<PropertyProxy<T>> getPropertyProxy(SessionContext sessionContext, PgxId graphId, PgxId propertyId, EntityType entityType, boolean labelFlag);

  /**
   * One overload finds a path from src and dst with cost, parent and parent-edge ids; the other
   * from ids of a node sequence and an edge sequence.
   */
  PgxFuture<PathProxy> getPathProxy(SessionContext sessionContext, PgxId graphId, Object src, Object dst, PgxId costId, PgxId parentId, PgxId parentEdgeId);

  PgxFuture<PathProxy> getPathProxy(SessionContext sessionContext, PgxId graphId, PgxId nodeSeqName, PgxId edgeSeqName);

  /**
   * Takes one source; the proxy maps each destination to its Double distance.
   */
  PgxFuture<AllPathsProxy> getAllPathsProxy(SessionContext sessionContext, PgxId graphId, Object src, PgxId costId, PgxId distId, PgxId parentId, PgxId parentEdgeId);

  PgxFuture<CollectionProxy> getCollectionProxy(SessionContext sessionContext, PgxId collectionId);

  /**
   * The long id is of the type ComponentsProxy entries use for component numbers, with the
   * namespace as a PgxId.
   */
  PgxFuture<CollectionProxy> getComponentCollectionProxy(SessionContext sessionContext, PgxId collectionNamespace, long id);

  PgxFuture<CollectionInfo> createCollectionFromComponent(SessionContext sessionContext, PgxId namespace, long id, String newName);

  <E> PgxFuture<Boolean> containsElement(SessionContext sessionContext, PgxId collectionId, E element);

  <E> PgxFuture<Boolean> containsElementWrappedCollection(SessionContext sessionContext, PgxId collectionNamespace, long id, E element);

  PgxFuture<Collection<CollectionInfo>> getCollections(SessionContext sessionContext, PgxId graphId);

  PgxFuture<CollectionInfo> getCollection(SessionContext sessionContext, PgxId collectionId);

  /**
   * Takes the vertex and edge property ids to carry over, the direction and order flags, an
   * inPlace flag and the new graph's name.
   */
  PgxFuture<Graph> sortByDegree(SessionContext sessionContext, PgxId graphId, Collection<PgxId> nodePropIds, Collection<PgxId> edgePropIds, boolean ascending, boolean useOutDegree, boolean inPlace, String newGraphName);

  /**
   * These graph transformations each take a graph id and a strategy object and answer with a
   * Graph.
   */
  PgxFuture<Graph> createUndirectedGraph(SessionContext sessionContext, PgxId graphId, MutationStrategy mutationStrategy);

  PgxFuture<Graph> createPartitionedGraph(SessionContext sessionContext, PgxId graphId, PartitionizingStrategy partitionizingStrategy);

  PgxFuture<Graph> createTransposedGraph(SessionContext sessionContext, PgxId graphId, MutationStrategy mutationStrategy);

  PgxFuture<Graph> simplifyGraph(SessionContext sessionContext, PgxId graphId, MutationStrategy mutationStrategy);

  /**
   * The two bipartite builders differ in finding the left side from a vertex set id or from
   * in-degree; both name the property marking left vertices.
   */
  PgxFuture<Graph> createBipartiteSubgraphFromLeftSet(SessionContext sessionContext, PgxId graphId, Collection<PgxId> nodePropIds, Collection<PgxId> edgePropIds, PgxId nodeSetName, String newGraphName, String isLeftPropName);

  PgxFuture<Graph> createBipartiteSubgraphFromInDegree(SessionContext sessionContext, PgxId graphId, Collection<PgxId> nodePropIds, Collection<PgxId> edgePropIds, String newGraphName, String isLeftPropName, boolean inPlace);

  PgxFuture<Graph> createSubgraphFromFilter(SessionContext sessionContext, PgxId graphId, Collection<PgxId> nodePropIds, Collection<PgxId> edgePropIds, GraphFilter graphFilter, String newGraphName);

  PgxFuture<Graph> cloneGraph(SessionContext sessionContext, PgxId graphId, Collection<PgxId> nodePropIds, Collection<PgxId> edgePropIds, String newGraphName);

  PgxFuture<Object> getRandomEntity(SessionContext sessionContext, PgxId graphId, EntityType entityType);

  /**
   * The Either holds a Collection of Vertex or an Iterable of Object; the signature does not fix
   * which side is set.
   */
  PgxFuture<Either<Collection<Vertex>, Iterable<Object>>> getNeighbors(SessionContext sessionContext, PgxId graphId, Object node, Direction direction, IdType vertexIdType);

  /**
   * The Either holds a Collection of Edge or a PrimitiveIterator.OfLong of longs.
   */
  PgxFuture<Either<Collection<Edge>, PrimitiveIterator.OfLong>> getEdges(SessionContext sessionContext, PgxId graphId, Object node, Direction direction);

  PgxFuture<Long> getEdgeCount(SessionContext sessionContext, PgxId graphId, Object node, Direction direction);

  <V> PgxFuture<V> getEntityFromTable(SessionContext sessionContext, PgxId graphId, String tableName, EntityType entityType, IdType idType, Object key);

  <V> PgxFuture<V> getEntity(SessionContext sessionContext, PgxId graphId, EntityType entityType, IdType idType, Object id);

  PgxFuture<Boolean> exists(SessionContext sessionContext, PgxId graphId, EntityType entityType, IdType idType, Object id);

  /**
   * The Example reads vertex 2 of the name property and prints getValue of the answer.
   */
  PgxFuture<PropertyValue> getPropertyValue(SessionContext sessionContext, PgxId graphId, PgxId propertyId, EntityType entityType, Object key);

  /**
   * Compiles code with the listed GmCompilerOptimization values switched off; the program
   * metadata's id in the CompilationResult is the analysisId that runAnalysis and
   * getAnalysisMetaData take.
   */
  PgxFuture<CompilationResult> createAnalysis(SessionContext sessionContext, String code, boolean parallel, List<GmCompilerOptimization> disabledOptimizations, boolean verbose, boolean overwrite);

  PgxFuture<Set<String>> getAvailableAnalysisIds(SessionContext sessionContext);

  PgxFuture<Collection<CompiledProgramMetaData>> getAvailableAnalyses(SessionContext sessionContext);

  PgxFuture<CompiledProgramMetaData> getAnalysisMetaData(SessionContext sessionContext, String analysisId);

  PgxFuture<Void> destroyAnalysis(SessionContext sessionContext, String analysisName);

  PgxFuture<Void> destroyAnalysis(SessionContext sessionContext, String analysisName, boolean ignoreNotFound);

  <T> PgxFuture<AnalysisResult<T>> runAnalysis(SessionContext sessionContext, String analysisId, Argument[] args, Class<T> expectedReturnType, WorkloadCharacteristicSet additionalWorkloadCharacteristics);

  /**
   * The longer overload adds ignoreNotFound and a PgxGraph.Retention choice.
   */
  PgxFuture<Void> destroyGraphWithProperties(SessionContext sessionContext, PgxId graphId);

  PgxFuture<Void> destroyGraphWithProperties(SessionContext sessionContext, PgxId graphId, boolean ignoreNotFound, PgxGraph.Retention retention);

  PgxFuture<Void> destroyProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId, EntityType entityType);

  PgxFuture<Void> destroyProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId, EntityType entityType, boolean ignoreNotFound);

  PgxFuture<Void> destroyCollection(SessionContext sessionContext, PgxId collectionId);

  PgxFuture<Void> destroyCollection(SessionContext sessionContext, PgxId collectionId, boolean ignoreNotFound);

  /**
   * Wrapped collections are destroyed by their namespace id, the same PgxId
   * getComponentCollectionProxy takes.
   */
  PgxFuture<Void> destroyWrappedCollection(SessionContext sessionContext, PgxId collectionNamespace);

  PgxFuture<Void> destroyWrappedCollection(SessionContext sessionContext, PgxId collectionNamespace, boolean ignoreNotFound);

  PgxFuture<Void> destroyMap(SessionContext sessionContext, String mapName);

  PgxFuture<Void> destroyMap(SessionContext sessionContext, String mapName, boolean ignoreNotFound);

  /**
   * Takes the target GraphConfig, the names of vertex and edge providers to store, and an
   * overwrite flag.
   */
  PgxFuture<Void> storeGraphWithProperties(SessionContext sessionContext, PgxId graphId, GraphConfig targetConfig, Set<String> vertexProvidersToStore, Set<String> edgeProvidersToStore, boolean overwrite);

  PgxFuture<Property> cloneProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId, EntityType entityType, String name);

  PgxFuture<Void> renameProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId, EntityType entityType, String newName);

  <V> PgxFuture<Void> fillProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId, V value, EntityType entityType);

  /**
   * Answers with a List of new Properties named from namePrefix; combine goes the other way, from
   * a list of property ids to one Property.
   */
  PgxFuture<List<Property>> expand(SessionContext sessionContext, PgxId graphId, PgxId propertyId, EntityType entityType, String namePrefix);

  PgxFuture<Property> combine(SessionContext sessionContext, PgxId graphId, EntityType type, List<PgxId> propertyIds, String name);

  <V> PgxFuture<Void> setProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId, EntityType entityType, Map<Object, V> givenValues, V defaultVal);

  <E> PgxFuture<PgxId> addAllToCollection(SessionContext sessionContext, PgxId collectionId, Collection<E> source);

  <E> PgxFuture<PgxId> removeAllFromCollection(SessionContext sessionContext, PgxId collectionId, Collection<E> source);

  /**
   * Like addAllToCollection and removeAllFromCollection, answers with a PgxId rather than Void.
   */
  PgxFuture<PgxId> clearCollection(SessionContext sessionContext, PgxId collectionId);

  PgxFuture<CollectionInfo> cloneCollection(SessionContext sessionContext, PgxId collectionId, String newName);

  /**
   * Answers with CollectionInfo under newName; isCollectionMutable answers with a Boolean for an
   * existing id.
   */
  PgxFuture<CollectionInfo> toMutableCollection(SessionContext sessionContext, PgxId collectionId, String newName);

  PgxFuture<Boolean> isCollectionMutable(SessionContext sessionContext, PgxId collectionId);

  <K, V> PgxFuture<MapProxy<K, V>> getMapProxy(SessionContext sessionContext, String mapName);

  PgxFuture<Graph> createSparsifiedSubgraph(SessionContext sessionContext, PgxId graphId, Collection<PgxId> nodePropIds, Collection<PgxId> edgePropIds, double e, String newGraphName);

  /**
   * Removing answers with a Boolean, setting with an Object.
   */
  PgxFuture<Boolean> removeMapEntry(SessionContext sessionContext, String mapName, Object key);

  PgxFuture<Object> setMapEntry(SessionContext sessionContext, String mapName, Object key, Object value);

  /**
   * Four overloads cover querying with or without a graph id and with or without PgqlOption
   * values; the Example runs SELECT v AS vertex FROM MATCH (v) on its graph.
   */
  PgxFuture<PgqlResultSetProxy> queryPgql(SessionContext sessionContext, PgxId graphId, String pgqlString);

  PgxFuture<PgqlResultSetProxy> queryPgql(SessionContext sessionContext, PgxId graphId, String pgqlString, List<PgqlOption> pgqlOptions);

  PgxFuture<PgqlResultSetProxy> queryPgql(SessionContext sessionContext, String pgqlString);

  PgxFuture<PgqlResultSetProxy> queryPgql(SessionContext sessionContext, String pgqlString, List<PgqlOption> pgqlOptions);

  /**
   * Unlike queryPgql, both a graph id and the options list are always required.
   */
  PgxFuture<PgqlResultSetProxy> executePgql(SessionContext sessionContext, PgxId graphId, String pgqlString, List<PgqlOption> pgqlOptions);

  /**
   * The two overloads differ only by newGraphName; both answer with a Graph.
   */
  PgxFuture<Graph> cloneAndExecutePgql(SessionContext sessionContext, PgxId graphId, String pgqlString, String newGraphName, List<PgqlOption> pgqlOptions);

  PgxFuture<Graph> cloneAndExecutePgql(SessionContext sessionContext, PgxId graphId, String pgqlString, List<PgqlOption> pgqlOptions);

  /**
   * Preparation answers with a PreparedStatementProxy; the execute calls below take the
   * statement's String id and a BindValue array.
   */
  PgxFuture<PreparedStatementProxy> preparePgql(SessionContext sessionContext, PgxId graphId, String pgqlString);

  PgxFuture<PreparedStatementProxy> preparePgql(SessionContext sessionContext, String pgqlString);

  PgxFuture<PgqlResultSetProxy> executePreparedStatement(SessionContext sessionContext, PgxId graphId, String preparedStatementId, BindValue[] bindValues);

  PgxFuture<PgqlResultSetProxy> executeAnyPreparedStatement(SessionContext sessionContext, PgxId graphId, String preparedStatementId, BindValue[] bindValues);

  /**
   * Answers with the plan's root Operation, whose children are the steps feeding it.
   */
  PgxFuture<Operation> explainPgql(SessionContext sessionContext, PgxId graphId, String pgqlString);

  PgxFuture<Operation> explainPgql(SessionContext sessionContext, String pgqlString);

  /**
   * Answers with an array of PgxId, with selfGraphId passed alongside the query.
   */
  PgxFuture<PgxId[]> extractGraphIds(SessionContext sessionContext, PgxId selfGraphId, String pgqlString);

  PgxFuture<PgqlResultSetProxy> queryPgqlForRedaction(SessionContext sessionContext, PgqlRedactionArgument redactionArgument);

  /**
   * Result sets are found and destroyed by String id.
   */
  PgxFuture<PgqlResultSetProxy> getPgqlResultSet(SessionContext sessionContext, String resultSetId);

  PgxFuture<FrameMetaData> createFrameFromPgqlResult(SessionContext sessionContext, String resultSetId);

  PgxFuture<Void> destroyPgqlResultSet(SessionContext sessionContext, String resultSetId);

  PgxFuture<Void> destroyPreparedStatement(SessionContext sessionContext, String statementId);

  /**
   * The graph parameter is a PgxId; the vertex or edge is passed as a key or entity Object.
   */
  PgxFuture<VertexLabels> getVertexLabels(SessionContext sessionContext, PgxId graph, Object vertexKeyOrEntity);

  PgxFuture<EdgeLabel> getEdgeLabel(SessionContext sessionContext, PgxId graph, Object edgeKeyOrEntity);

  PgxFuture<Vertex> getVertexFromEdge(SessionContext sessionContext, PgxId graphId, Object edgeIdOrEntity, Direction direction);

  <VID> PgxFuture<Void> addChanges(SessionContext sessionContext, String changeSetName, List<ChangeTrackingMap.ChangeSetEntry<VID, VertexChanges>> vertexChanges, List<ChangeTrackingMap.ChangeSetEntry<Object, EdgeChanges>> edgeChanges, PgxId oldGraphId, OnAddExistingElement addExistingVertexPolicy, OnAddExistingElement addExistingEdgePolicy, OnInvalidChange invalidChangePolicy, OnRequiredConversion requiredConversionPolicy, IdGenerationStrategy vertexIdGenerationStrategy, IdGenerationStrategy edgeIdGenerationStrategy);

  /**
   * vertexIdType and the two property type maps have the types Changes.extractVertexIdType and
   * Changes.extractPropertyType return from the change entries addChanges takes; changeSetName
   * ties those calls together.
   */
  PgxFuture<Graph> buildGraph(SessionContext sessionContext, PgxId graphId, String changeSetName, IdType vertexIdType, Map<String, PropertyType> vertexPropertyTypes, Map<String, PropertyType> edgePropertyTypes, String newGraphName, GraphBuilderConfig config, String dataSourceVersion);

  /**
   * Same inputs as buildGraph except newGraphName.
   */
  PgxFuture<Graph> buildNewGraphSnapshot(SessionContext sessionContext, PgxId graphId, String changeSetName, IdType vertexIdType, Map<String, PropertyType> vertexPropertyTypes, Map<String, PropertyType> edgePropertyTypes, GraphBuilderConfig config, String dataSourceVersion);

  /**
   * Providers to add are given as LinkedHashMaps from name to config, kept in insertion order, and
   * providers to remove as Sets of names.
   */
  PgxFuture<Graph> alterGraph(SessionContext sessionContext, PgxId oldGraphId, String newGraphName, boolean cascadeEdgeProviderRemovals, LinkedHashMap<String, EntityProviderConfig> addedVertexProviders, LinkedHashMap<String, EntityProviderConfig> addedEdgeProviders, LinkedHashMap<String, EntityProviderConfig> addedEmptyVertexProviders, LinkedHashMap<String, EntityProviderConfig> addedEmptyEdgeProviders, Set<String> removedVertexProviders, Set<String> removedEdgeProviders, String dataSourceVersion);

  PgxFuture<Graph> alterGraphNewSnapshot(SessionContext sessionContext, PgxId graphId, boolean cascadeEdgeProviderRemovals, LinkedHashMap<String, EntityProviderConfig> addedVertexProviders, LinkedHashMap<String, EntityProviderConfig> addedEdgeProviders, LinkedHashMap<String, EntityProviderConfig> addedEmptyVertexProviders, LinkedHashMap<String, EntityProviderConfig> addedEmptyEdgeProviders, Set<String> removedVertexProviders, Set<String> removedEdgeProviders, String dataSourceVersion);

  /**
   * The GraphExpansionConfig carries PGQL queries and the new graph's name.
   */
  PgxFuture<Graph> expandGraph(SessionContext sessionContext, PgxId graphId, GraphExpansionConfig expansionConfig);

  PgxFuture<Void> renameGraph(SessionContext sessionContext, PgxId graphId, String newGraphName);

  /**
   * Adding and removing take a rule config, an AuthorizationType and the names as varargs;
   * getRedactionRules takes a single name.
   */
  PgxFuture<Void> addRedactionRule(SessionContext sessionContext, PgxId graphId, PgxRedactionRuleConfig ruleConfig, AuthorizationType type, String... names);

  PgxFuture<Void> removeRedactionRule(SessionContext sessionContext, PgxId graphId, PgxRedactionRuleConfig ruleConfig, AuthorizationType type, String... names);

  PgxFuture<List<PgxRedactionRuleConfig>> getRedactionRules(SessionContext sessionContext, PgxId graphId, AuthorizationType type, String name);

  /**
   * Both publish calls take the ids of vertex and edge properties to publish with the graph.
   */
  PgxFuture<Void> publish(SessionContext sessionContext, PgxId graphId, Collection<PgxId> vertexPropIds, Collection<PgxId> edgePropIds);

  PgxFuture<Void> publishWithSnapshots(SessionContext sessionContext, PgxId graphId, Collection<PgxId> vertexPropIds, Collection<PgxId> edgePropIds);

  PgxFuture<Boolean> isPublished(SessionContext sessionContext, PgxId graphId);

  PgxFuture<Boolean> isPublishedWithSnapshots(SessionContext sessionContext, PgxId graphId);

  /**
   * Takes a CoreGraphPersistenceApi.PinTarget and the pinned flag; isPinned asks about the same
   * target.
   */
  PgxFuture<Void> setPinned(SessionContext sessionContext, PgxId graphId, CoreGraphPersistenceApi.PinTarget target, boolean pinned);

  PgxFuture<Boolean> isPinned(SessionContext sessionContext, PgxId graphId, CoreGraphPersistenceApi.PinTarget target);

  PgxFuture<Void> publishProperty(SessionContext sessionContext, PgxId graphId, PgxId propertyId, EntityType entityType);

  PgxFuture<Boolean> isPropertyPublished(SessionContext sessionContext, PgxId graphId, PgxId propertyId, EntityType entityType);

  /**
   * grantPermission and revokePermission each have a PgxUser and a PgxRole overload.
   */
  PgxFuture<PgxResourcePermission> getPermission(SessionContext sessionContext, PgxId graphId);

  PgxFuture<Void> grantPermission(SessionContext sessionContext, PgxId graphId, PgxUser user, PgxResourcePermission permission);

  PgxFuture<Void> grantPermission(SessionContext sessionContext, PgxId graphId, PgxRole role, PgxResourcePermission permission);

  PgxFuture<Void> revokePermission(SessionContext sessionContext, PgxId graphId, PgxUser user);

  PgxFuture<Void> revokePermission(SessionContext sessionContext, PgxId graphId, PgxRole role);

  /**
   * Answers with Void; success or failure shows only in how the future completes.
   */
  PgxFuture<Void> checkDataAccessPermission(SessionContext sessionContext, PgxId graphId);

  PgxFuture<RedactionRulesTriggers> getRedactionRulesTriggers(SessionContext sessionContext, PgxId graphId);
}
