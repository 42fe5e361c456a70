/*
 * Tests the client's machine learning calls: pg2vec and DeepWalk embeddings, supervised and
 * unsupervised graph-wise and edge-wise neural network models, explanations, and model stores.
 * Each model is created from metadata, and the name in the returned metadata is passed to the fit,
 * infer, evaluate, store and delete calls that follow. assertFrame waits on each result frame and
 * checks its row count and that its columns are id plus one named column, or id alone when the
 * column is null.
 */
package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Vertex;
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
import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.mllib.ModelLoadingConfiguration;
import oracle.pgx.config.mllib.ModelRepositoryConfiguration;
import oracle.pgx.config.mllib.ModelStoringConfiguration;
import oracle.pgx.standin.Store;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Vertex embeddings, graph neural network models and model stores, against the
 * stand-in, on a seeded graph of three people (1 and 2 in graphlet 100, 3 in graphlet 200) and two
 * edges 10 (1-2) and 11 (2-3). A fit's loss is 1 / (1 + vertices + edges).
 */
class MachineLearningTest extends StandInTestBase {

  /**
   * Three vertices and two edges give 1 / (1 + 3 + 2) = 1/6.
   */
  private static final double LOSS = 1.0 / 6;
  private PgxId graph;

  @BeforeEach
  void seedGraph() {
    // Vertex 1 is labelled ADMIN and 2 and 3 USER; the explanations below return these labels.
    Store.StandInGraph g = server.store.add(new Store.StandInGraph("people"));
    g.vertices.put(1L, List.of("ADMIN"));
    g.vertices.put(2L, List.of("USER"));
    g.vertices.put(3L, List.of("USER"));
    g.edges.put(10L, new Store.StandInEdge(1L, 2L, "manages"));
    g.edges.put(11L, new Store.StandInEdge(2L, 3L, "knows"));
    // A long vertex property graphlet puts 1 and 2 in graphlet 100 and 3 in graphlet 200, giving
    // two graphlets.
    Map<Object, Object> graphlets = g.addProperty("graphlet", EntityType.VERTEX, PropertyType.LONG).values;
    graphlets.putAll(Map.of(1L, 100L, 2L, 100L, 3L, 200L));
    graph = g.id;
  }

  @Test
  void vertexEmbeddings() throws Exception {
    // A pg2vec model over the graphlet property with feature age; its embedding dimension is 16.
    Pg2vecModelMetadata pg2vec = core.createPg2vecModel(session,
        new Pg2vecModelMetadata("graphlet", List.of("age"), 4, 16, 2, 0.01)).get();
    String p = pg2vec.getModelName();
    assertEquals(16, pg2vec.getEmbeddingDim());
    assertEquals(LOSS, core.fitPg2vecModel(session, p, graph, "long").get());
    // Similars for graphlet 100 give one row, the batched call for two graphlets gives two, and
    // the trained vectors give one row per graphlet with id alone.
    assertFrame(1, "similar", core.computeSimilarsPg2vecModel(session, p, "100", 5));
    assertFrame(2, "similar", core.computeSimilarsBatchedPg2vecModel(session, p, List.of("100", "200"), 1));
    assertFrame(2, null, core.getTrainedGraphletVectorsPg2vecModel(session, p));

    String d = core.createDeepWalkModel(session, new DeepWalkModelMetadata(5, 2, 3, 8, 1, 0.1)).get().getModelName();
    assertEquals(LOSS, core.fitDeepWalkModel(session, d, graph).get());
    // DeepWalk similars for vertex 1 with 2 give two rows; the batched call for 1 and 3 with 1
    // gives two; trained vectors give one row per vertex, three.
    assertFrame(2, "similar", core.computeSimilarsDeepWalkModel(session, d, "1", 2));
    assertFrame(2, "similar", core.computeSimilarsBatchedDeepWalkModel(session, d, List.of("1", "3"), 1));
    assertFrame(3, null, core.getTrainedVertexVectorsDeepWalkModel(session, d));
  }

  @Test
  void singleAndBatchedGraphletInferenceAreToldApartByIsBatch() throws Exception {
    String p = core.createPg2vecModel(session, new Pg2vecModelMetadata("graphlet", List.of(), 4, 16, 2, 0.01)).get()
        .getModelName();
    // Single inference yields one row and batched inference two, one per graphlet.
    assertFrame(1, null, core.inferGraphletVectorPg2vecModel(session, p, graph, "long"));
    assertFrame(2, null, core.inferGraphletVectorBatchedPg2vecModel(session, p, graph, "long"));
  }

  /** Each inference method's frame names the inference type it sent in its column. */
  @Test
  void graphNeuralNetworkModels() throws Exception {
    // Features age and score with target property role; fitting returns the metadata with loss and
    // target.
    String s = core.createSupervisedGraphWiseModel(session,
        new SupervisedGraphWiseModelMetadata(List.of("age", "score"), "role", 8, 3, 0.1)).get().getModelName();
    SupervisedGraphWiseModelMetadata fitted = core.fitSupervisedGraphWiseModel(session, s, graph).get();
    assertEquals(LOSS, fitted.getTrainingLoss());
    assertEquals("role", fitted.getVertexTargetPropertyName());
    List<Object> v = List.of(1L, 2L);
    // Each call over vertices 1 and 2 yields two rows, and its column names the inference type.
    assertFrame(2, "infer_embeddings", core.inferEmbeddingsSupervisedGraphWiseModel(session, s, graph, v));
    assertFrame(2, "infer_logits", core.inferLogitsSupervisedGraphWiseModel(session, s, graph, v));
    assertFrame(2, "infer_labels", core.inferLabelsSupervisedGraphWiseModel(session, s, graph, v, 0.5f));
    assertFrame(2, "infer", core.inferSupervisedGraphWiseModel(session, s, graph, v, 0.5f));
    assertFrame(2, "evaluate_labels", core.evaluateLabelsSupervisedGraphWiseModel(session, s, graph, v, 0.5f));
    // With an empty vertex list, evaluate yields three rows, the graph's vertex count.
    assertFrame(3, "evaluate", core.evaluateSupervisedGraphWiseModel(session, s, graph, List.of(), 0.5f));
    // Explaining wrapped vertex 2 gives its label USER, equal importance 0.5 for each of the two
    // features, and vertex importances ordered 2, 1, 3.
    SupervisedGnnExplanationMetaData why = core.inferAndGetExplanationSupervisedGraphWiseModel(session, s, graph,
        new Vertex("people", 2L), 0.5f, new SupervisedGnnExplainerConfig(10, 0.1, true)).get();
    assertEquals("USER", why.getLabel());
    assertEquals(Map.of("age", 0.5, "score", 0.5), why.getFeatureImportances());
    assertEquals(List.of("2", "1", "3"), List.copyOf(why.getVertexImportances().keySet()));
    // The raw id 1 gives vertex 1's label, ADMIN.
    assertEquals("ADMIN", core.inferAndGetExplanationSupervisedGraphWiseModel(session, s, graph, 1L, 0.5f).get()
        .getLabel());

    String u = core.createUnsupervisedGraphWiseModel(session,
        new UnsupervisedGraphWiseModelMetadata(List.of("age"), 4, 1, 0.1)).get().getModelName();
    assertEquals(LOSS, core.fitUnsupervisedGraphWiseModel(session, u, graph).get().getTrainingLoss());
    assertFrame(2, "infer_embeddings", core.inferEmbeddingsUnsupervisedGraphWiseModel(session, u, graph, v));
    assertFrame(2, "infer_anomaly_scores", core.inferAnomalyScoresUnsupervisedGraphWiseModel(session, u, graph, v));
    assertFrame(2, "infer_anomaly_labels",
        core.inferAnomalyLabelsUnsupervisedGraphWiseModel(session, u, graph, v, 0.7f));
    assertFrame(2, "evaluate_anomaly_labels",
        core.evaluateAnomalyLabelsUnsupervisedGraphWiseModel(session, u, graph, v, "anomalous", true, 0.7f));
    // Passing 0.25 yields a threshold of 0.75.
    assertEquals(0.75, core.findAnomalyThresholdUnsupervisedGraphWiseModel(session, u, graph, v, 0.25f).get());
    // Explaining vertex 3 weighs it and its neighbour 2 at 0.5 each; the wrapped form with an
    // explainer config gives the only feature, age, importance 1.0.
    GnnExplanationMetaData uwhy = core.inferAndGetExplanationUnsupervisedGraphWiseModel(session, u, graph, 3L, 2, 5)
        .get();
    assertEquals(Map.of("3", 0.5, "2", 0.5), uwhy.getVertexImportances());
    assertEquals(Map.of("age", 1.0), core.inferAndGetExplanationUnsupervisedGraphWiseModel(session, u, graph,
        new Vertex("people", 1L), new UnsupervisedGnnExplainerConfig(10, 0.1, false, 2, 5)).get()
        .getFeatureImportances());

    // Vertex feature age, edge feature since and edge target kind.
    String e = core.createSupervisedEdgeWiseModel(session, new SupervisedEdgeWiseModelMetadata(List.of("age"),
        List.of("since"), "kind", 8, 2, 0.1)).get().getModelName();
    assertEquals("kind", core.fitSupervisedEdgeWiseModel(session, e, graph).get().getEdgeTargetPropertyName());
    // One wrapped edge, so each frame has one row.
    List<Object> ed = List.of(new Edge("rel", 11L));
    assertFrame(1, "infer_embeddings", core.inferEmbeddingsSupervisedEdgeWiseModel(session, e, graph, ed));
    assertFrame(1, "infer_logits", core.inferLogitsSupervisedEdgeWiseModel(session, e, graph, ed));
    assertFrame(1, "infer_labels", core.inferLabelsSupervisedEdgeWiseModel(session, e, graph, ed, 0.5f));
    assertFrame(1, "infer", core.inferSupervisedEdgeWiseModel(session, e, graph, ed, 0.5f));
    assertFrame(1, "evaluate_labels", core.evaluateLabelsSupervisedEdgeWiseModel(session, e, graph, ed, 0.5f));
    assertFrame(1, "evaluate", core.evaluateSupervisedEdgeWiseModel(session, e, graph, ed, 0.5f));

    String ue = core.createUnsupervisedEdgeWiseModel(session, new UnsupervisedEdgeWiseModelMetadata(List.of("age"),
        List.of("since"), 8, 2, 0.1)).get().getModelName();
    assertEquals(LOSS, core.fitUnsupervisedEdgeWiseModel(session, ue, graph).get().getTrainingLoss());
    // Two raw edge ids yield two rows.
    assertFrame(2, "infer_embeddings", core.inferEmbeddingsUnsupervisedEdgeWiseModel(session, ue, graph,
        List.of(10L, 11L)));
  }

  @Test
  void verticesAndEdgesAreWrappedOrRawButNotMixed() throws Exception {
    String u = core.createUnsupervisedEdgeWiseModel(session, new UnsupervisedEdgeWiseModelMetadata(List.of(),
        List.of(), 8, 2, 0.1)).get().getModelName();
    // All edges wrapped is accepted.
    assertFrame(2, "infer_embeddings", core.inferEmbeddingsUnsupervisedEdgeWiseModel(session, u, graph,
        List.of(new Edge("rel", 10L), new Edge("rel", 11L))));
    // A wrapped edge followed by a raw id fails with the message shown.
    ExecutionException mixedEdges = assertThrows(ExecutionException.class, () -> core
        .inferEmbeddingsUnsupervisedEdgeWiseModel(session, u, graph, List.of(new Edge("rel", 10L), 11L)).get());
    assertEquals("not all provided vertices were wrapped", mixedEdges.getCause().getMessage());

    String g = core.createUnsupervisedGraphWiseModel(session,
        new UnsupervisedGraphWiseModelMetadata(List.of(), 4, 1, 0.1)).get().getModelName();
    assertFrame(1, "infer_embeddings", core.inferEmbeddingsUnsupervisedGraphWiseModel(session, g, graph,
        List.of(new Vertex("people", 3L))));
    // Mixing a wrapped and a raw vertex fails with an IllegalStateException.
    ExecutionException mixed = assertThrows(ExecutionException.class, () -> core
        .inferEmbeddingsUnsupervisedGraphWiseModel(session, g, graph, List.of(new Vertex("people", 3L), 1L)).get());
    assertInstanceOf(IllegalStateException.class, mixed.getCause());
  }

  @Test
  void modelStores() throws Exception {
    ModelRepositoryConfiguration repo = new ModelRepositoryConfiguration("file:/models");
    core.createModelStore(session, "team", repo).get();
    core.createModelStore(session, "scratch", repo).get();
    // Stores are listed as scratch, team rather than in creation order, and a different repository
    // lists none.
    assertEquals(List.of("scratch", "team"), core.listModelStoresNames(session, repo).get());
    assertEquals(List.of(), core.listModelStoresNames(session, new ModelRepositoryConfiguration("file:/other")).get());

    String d = core.createDeepWalkModel(session, new DeepWalkModelMetadata(5, 2, 3, 8, 1, 0.1)).get().getModelName();
    core.fitDeepWalkModel(session, d, graph).get();
    // The fitted model is stored as walker in team with a description; destroying the session's
    // model afterwards leaves the stored copy listed.
    core.storeModel(session, d, new ModelStoringConfiguration(repo, "team", "walker", "walks people")).get();
    core.destroyMlModel(session, d).get();
    assertEquals(List.of("walker"), core.listModelsInModelStore(session, "team", repo).get());
    assertEquals("walks people", core.getModelDescription(session, "team", "walker", repo).get());

    // Loading restores name, type DEEPWALK and training loss, and the loaded model answers calls
    // by the name walker.
    ModelMetadata loaded = core.loadModel(session, new ModelLoadingConfiguration(repo, "team", "walker")).get();
    assertEquals("walker", loaded.getModelName());
    assertEquals("DEEPWALK", loaded.getModelType());
    assertEquals(LOSS, loaded.getTrainingLoss());
    assertFrame(1, "similar", core.computeSimilarsDeepWalkModel(session, "walker", "2", 1));

    // Deleting the model empties team; deleting scratch leaves only team.
    core.deleteModel(session, "team", "walker", repo).get();
    assertEquals(List.of(), core.listModelsInModelStore(session, "team", repo).get());
    core.deleteModelStore(session, "scratch", repo).get();
    assertEquals(List.of("team"), core.listModelStoresNames(session, repo).get());
  }

  /**
   * Blocks on the future, so a failed call surfaces here as an ExecutionException.
   */
  private static void assertFrame(long rows, String column, Future<FrameMetaData> frame) throws Exception {
    FrameMetaData meta = frame.get();
    assertEquals(rows, meta.getNumRows());
    assertEquals(column == null ? List.of("id") : List.of("id", column), meta.getColumnNames());
  }
}
