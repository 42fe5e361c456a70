// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.api.internal.mllib.GnnExplanationMetaData;
import oracle.pgx.api.internal.mllib.SupervisedGnnExplanationMetaData;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.standin.Store.StandInEdge;
import oracle.pgx.standin.Store.StandInFrame;
import oracle.pgx.standin.Store.StandInGraph;

/**
 * Models kept per session as the metadata JSON the client sent, under their names; model
 * stores per repository uri. It does not train: a fit answers a loss made from the graph's size and
 * an inference a frame of the requested (or all) vertices or edges with their labels in the graph.
 */
final class MlRoutes {

  private static final String MODELS = "model";
  private static final String FITTED = "fitted model";
  private static final String REPOSITORIES = "model repository";

  /** A stored model: its metadata, description and the graph it was fitted on (null if none). */
  private static final class StoredModel {
    final ObjectNode metadata;
    final String description;
    final Object fitted;

    StoredModel(ObjectNode metadata, String description, Object fitted) {
      this.metadata = metadata;
      this.description = description;
      this.fitted = fitted;
    }
  }

  private MlRoutes() {
  }

  static void register(StandInServer server) {
    for (LinkTemplate t : List.of(LinkTemplate.PG2VEC_MODELS, LinkTemplate.DEEPWALK_MODELS,
        LinkTemplate.GRAPHWISE_MODELS, LinkTemplate.UNSUPERVISED_GRAPHWISE_MODELS, LinkTemplate.EDGEWISE_MODELS,
        LinkTemplate.UNSUPERVISED_EDGEWISE_MODELS)) {
      server.route(t, "POST", MlRoutes::create);
    }
    server.route(LinkTemplate.FIT_PG2VEC_MODEL, "POST", req -> fit(server, req).get("trainingLoss"));
    server.route(LinkTemplate.FIT_DEEPWALK_MODEL, "POST", req -> fit(server, req).get("trainingLoss"));
    for (LinkTemplate t : List.of(LinkTemplate.FIT_GRAPHWISE_MODEL, LinkTemplate.FIT_UNSUPERVISED_GRAPHWISE_MODEL,
        LinkTemplate.FIT_EDGEWISE_MODEL, LinkTemplate.FIT_UNSUPERVISED_EDGEWISE_MODEL)) {
      server.route(t, "POST", req -> fit(server, req));
    }
    for (LinkTemplate t : List.of(LinkTemplate.INFER_GRAPHWISE_MODEL, LinkTemplate.INFER_UNSUPERVISED_GRAPHWISE_MODEL,
        LinkTemplate.INFER_ANOMALY_UNSUPERVISED_GRAPHWISE_MODEL, LinkTemplate.INFER_EDGEWISE_MODEL,
        LinkTemplate.INFER_UNSUPERVISED_EDGEWISE_MODEL)) {
      server.route(t, "POST", req -> infer(server, req));
    }
    server.route(LinkTemplate.FIND_ANOMALY_THRESHOLD_UNSUPERVISED_GRAPHWISE_MODEL, "POST", req -> {
      model(req);
      // No anomaly scores are computed here: the answer is one minus the request's threshold
      // field. PGX instead derives the threshold from the scores the model computes on the graph.
      return 1.0 - req.body().path("threshold").asDouble();
    });
    server.route(LinkTemplate.EXPLAIN_GRAPHWISE_MODEL, "POST", req -> explain(server, req));
    for (LinkTemplate t : List.of(LinkTemplate.COMPUTE_SIMILARS_PG2VEC_MODEL,
        LinkTemplate.COMPUTE_SIMILARS_BATCHED_PG2VEC_MODEL, LinkTemplate.COMPUTE_SIMILARS_DEEPWALK_MODEL,
        LinkTemplate.COMPUTE_SIMILARS_BATCHED_DEEPWALK_MODEL)) {
      server.route(t, "POST", req -> similars(server, req));
    }
    server.route(LinkTemplate.INFER_GRAPHLET_PG2VEC_MODEL, "POST", req -> {
      ObjectNode model = model(req);
      StandInGraph graph = server.store.graph(req.body().path("graphId").asText());
      boolean batch = req.body().path("isBatch").asBoolean();
      return frame(server, model, batch ? graphlets(graph, model) : List.<Object>of(graph.name), null, null);
    });
    for (LinkTemplate t : List.of(LinkTemplate.GET_MODEL_DATA_PG2VEC_MODEL,
        LinkTemplate.GET_MODEL_DATA_DEEPWALK_MODEL)) {
      // The frame holds only an id column of the trained ids and no embedding column. PGX returns
      // the trained vectors together with their learned embeddings.
      server.route(t, "GET", req -> frame(server, model(req), trained(server, req), null, null));
    }
    server.route(LinkTemplate.MLMODEL_SELF, "DELETE", req -> {
      String name = req.header("x-model-name");
      if (name == null || req.session().table(MODELS).remove(name) == null) {
        throw new NotFoundException("model not found: " + name);
      }
      req.session().table(FITTED).remove(name);
      return null;
    });
    storeRoutes(server);
  }

  private static void storeRoutes(StandInServer server) {
    server.route(LinkTemplate.CREATE_MODEL_STORE, "POST", req -> {
      repository(req, req.body().path("config")).putIfAbsent(storeName(req), new ConcurrentSkipListMap<>());
      return null;
    });
    server.route(LinkTemplate.DELETE_MODEL_STORE, "POST", req -> {
      if (repository(req, req.body().path("config")).remove(storeName(req)) == null) {
        throw new NotFoundException("model store not found: " + storeName(req));
      }
      return null;
    });
    server.route(LinkTemplate.LIST_MODEL_STORES, "POST",
        req -> new ArrayList<>(repository(req, req.body().path("config")).keySet()));
    server.route(LinkTemplate.LIST_MODELS_IN_MODEL_STORE, "POST",
        req -> new ArrayList<>(modelStore(req, req.body().path("config"), storeName(req)).keySet()));
    server.route(LinkTemplate.GET_MODEL_DESCRIPTION, "POST",
        req -> stored(req, req.body().path("config"), storeName(req), req.header("x-model-name")).description);
    server.route(LinkTemplate.DELETE_MODEL, "POST", req -> {
      stored(req, req.body().path("config"), storeName(req), req.header("x-model-name"));
      modelStore(req, req.body().path("config"), storeName(req)).remove(req.header("x-model-name"));
      return null;
    });
    server.route(LinkTemplate.STORE_MODEL_DATA_WITH_CONFIG, "POST", req -> {
      JsonNode config = req.body().path("config");
      StoredModel model = new StoredModel(model(req).deepCopy(), config.path("description").asText(null),
          req.session().table(FITTED).get(req.header("x-model-name")));
      modelStore(req, config.path("repository"), config.path("modelStoreName").asText())
          .put(config.path("modelName").asText(), model);
      return null;
    });
    server.route(LinkTemplate.LOAD_MODEL, "POST", req -> {
      JsonNode config = req.body().path("config");
      String name = config.path("modelName").asText();
      StoredModel stored = stored(req, config.path("repository"), config.path("modelStoreName").asText(), name);
      ObjectNode model = stored.metadata.deepCopy();
      model.put("modelName", name);
      req.session().table(MODELS).put(name, model);
      if (stored.fitted != null) {
        req.session().table(FITTED).put(name, stored.fitted);
      }
      return model.deepCopy();
    });
  }

  // ---- models ----

  private static ObjectNode create(Req req) {
    ObjectNode model = req.body().path("modelMetadata").deepCopy();
    String name = model.path("modelName").asText(model.path("modelType").asText() + "-" + StandInServer.newId());
    model.put("modelName", name);
    req.session().table(MODELS).put(name, model);
    return model.deepCopy();
  }

  private static ObjectNode model(Req req) {
    return req.session().get(MODELS, req.header("x-model-name"));
  }

  /** Keeps the graph the model was fitted on and sets a loss made from that graph's size. */
  private static ObjectNode fit(StandInServer server, Req req) {
    ObjectNode model = model(req);
    StandInGraph graph = server.store.graph(req.body().path("graphId").asText());
    req.session().table(FITTED).put(model.get("modelName").asText(), graph.id.toString());
    model.put("trainingLoss", 1.0 / (1 + graph.vertices.size() + graph.edges.size()));
    return model.deepCopy();
  }

  /** A frame of the requested vertices or edges (all if none) and their labels, in a column named by the type. */
  private static FrameMetaData infer(StandInServer server, Req req) throws IOException {
    JsonNode body = req.body();
    ObjectNode model = model(req);
    StandInGraph graph = server.store.graph(body.path("graphId").asText());
    boolean edges = body.has("edges");
    List<Object> ids = new ArrayList<>();
    for (JsonNode typed : body.path(edges ? "edges" : "vertices")) {
      ids.add(entity(typed, body.path(edges ? "edgesWrapped" : "verticesWrapped").asBoolean()));
    }
    if (ids.isEmpty()) {
      ids.addAll((edges ? graph.edges : graph.vertices).keySet());
    }
    List<Object> labels = new ArrayList<>();
    for (Object id : ids) {
      labels.add(label(graph, id, edges));
    }
    String column = body.path("inferenceType").asText().toLowerCase(Locale.ROOT);
    return frame(server, model, ids, column, labels);
  }

  /** Importances shared equally by the model's input properties and by the vertex and its neighbours. */
  private static GnnExplanationMetaData explain(StandInServer server, Req req) throws IOException {
    JsonNode body = req.body();
    ObjectNode model = model(req);
    StandInGraph graph = server.store.graph(body.path("graphId").asText());
    Object vertex = entity(body.path("vertex"), body.path("verticesWrapped").asBoolean());
    String label = label(graph, vertex, false);
    Map<String, Double> features = new LinkedHashMap<>();
    JsonNode names = model.path("vertexInputPropertyNames");
    names.forEach(name -> features.put(name.asText(), 1.0 / names.size()));
    Set<Object> near = new LinkedHashSet<>(List.of(vertex));
    for (StandInEdge edge : graph.edges.values()) {
      if (edge.src.equals(vertex) || edge.dst.equals(vertex)) {
        near.add(edge.src.equals(vertex) ? edge.dst : edge.src);
      }
    }
    Map<String, Double> vertices = new LinkedHashMap<>();
    near.forEach(v -> vertices.put(v.toString(), 1.0 / near.size()));
    return body.path("modelType").asText().equals("SUPERVISED")
        ? new SupervisedGnnExplanationMetaData(features, vertices, label)
        : new GnnExplanationMetaData(features, vertices);
  }

  /** For each asked id, up to k other ids the model was trained on. */
  private static FrameMetaData similars(StandInServer server, Req req) {
    JsonNode body = req.body();
    List<Object> trained = trained(server, req);
    List<String> asked = new ArrayList<>();
    (body.has("idList") ? body.get("idList") : List.of(body.path("id"))).forEach(id -> asked.add(id.asText()));
    List<Object> ids = new ArrayList<>();
    List<Object> similar = new ArrayList<>();
    for (String id : asked) {
      if (!trained.contains(id)) {
        throw new NotFoundException("not in the trained model: " + id);
      }
      // Other ids are taken in their training order, up to k, and no similarity score is given.
      // PGX instead returns the k ids whose embeddings are nearest, each with its similarity.
      trained.stream().filter(other -> !other.equals(id)).limit(body.path("k").asInt()).forEach(other -> {
        ids.add(id);
        similar.add(other);
      });
    }
    return frame(server, model(req), ids, "similar", similar);
  }

  /** The graphlet ids (pg2vec) or vertex ids (DeepWalk) of the graph the model was fitted on. */
  private static List<Object> trained(StandInServer server, Req req) {
    ObjectNode model = model(req);
    StandInGraph graph = server.store.graph(req.session().get(FITTED, model.get("modelName").asText()));
    return model.has("graphletIdPropertyName") ? graphlets(graph, model)
        : new ArrayList<>(graph.vertices.keySet().stream().map(Object::toString).toList());
  }

  /** The distinct values of the model's graphlet id property, in vertex order. */
  private static List<Object> graphlets(StandInGraph graph, ObjectNode model) {
    String name = model.path("graphletIdPropertyName").asText();
    Map<Object, Object> values = graph.properties.values().stream().filter(p -> p.meta.getName().equals(name))
        .findFirst().orElseThrow(() -> new NotFoundException("property not found: " + name)).values;
    return new ArrayList<>(graph.vertices.keySet().stream().filter(values::containsKey)
        .map(v -> values.get(v).toString()).distinct().toList());
  }

  // ---- entities and frames ----

  /** The id an IdTypedObject carries, read as its id type (from the entity's JSON if wrapped). */
  private static Object entity(JsonNode typed, boolean wrapped) throws IOException {
    JsonNode value = JsonUtil.readTopLevelJsonToTree(typed.path("jsonValue").asText());
    Class<?> type = IdType.valueOf(typed.path("idType").asText()).getTypeClass();
    return Store.typed(wrapped ? JsonUtil.getMapper().treeToValue(value, Vertex.class).getId() : value, type);
  }

  @SuppressWarnings("unchecked")
  private static String label(StandInGraph graph, Object id, boolean edge) {
    Object found = edge ? graph.edges.get(id) : graph.vertices.get(id);
    if (found == null) {
      throw new NotFoundException((edge ? "edge" : "vertex") + " not found: " + id);
    }
    return edge ? ((StandInEdge) found).label : String.join(",", (List<String>) found);
  }

  /** Keeps a frame of an "id" column and, if named, one more column of values; answers its metadata. */
  private static FrameMetaData frame(StandInServer server, ObjectNode model, List<Object> ids, String column,
      List<Object> values) {
    String name = model.get("modelName").asText() + "_" + (column == null ? "vectors" : column);
    StandInFrame frame = new StandInFrame(name);
    frame.columnTypes.put("id", PropertyType.STRING);
    frame.columns.put("id", new ArrayList<>(ids.stream().map(Object::toString).toList()));
    if (column != null) {
      frame.columnTypes.put(column, PropertyType.STRING);
      frame.columns.put(column, values);
    }
    return server.store.add(frame).meta();
  }

  // ---- model stores ----

  private static String storeName(Req req) {
    return req.header("x-model-store-name");
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Map<String, StoredModel>> repository(Req req, JsonNode config) {
    return (Map<String, Map<String, StoredModel>>) req.session().table(REPOSITORIES)
        .computeIfAbsent(config.path("uri").asText(), uri -> new ConcurrentSkipListMap<>());
  }

  private static Map<String, StoredModel> modelStore(Req req, JsonNode config, String name) {
    Map<String, StoredModel> store = name == null ? null : repository(req, config).get(name);
    if (store == null) {
      throw new NotFoundException("model store not found: " + name);
    }
    return store;
  }

  private static StoredModel stored(Req req, JsonNode config, String storeName, String modelName) {
    StoredModel model = modelName == null ? null : modelStore(req, config, storeName).get(modelName);
    if (model == null) {
      throw new NotFoundException("model not found in " + storeName + ": " + modelName);
    }
    return model;
  }
}
