// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.pgx.api.internal.CoreGraphPersistenceApi.PinTarget;
import oracle.pgx.api.internal.EdgeChanges;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.VertexChanges;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.auth.PgxResourcePermission;
import oracle.pgx.common.pojo.AddChangesRequest;
import oracle.pgx.common.pojo.AddRedactionRuleRequest;
import oracle.pgx.common.pojo.AlterGraphRequest;
import oracle.pgx.common.pojo.BuildGraphRequest;
import oracle.pgx.common.pojo.CreateBipartiteSubgraphRequest;
import oracle.pgx.common.pojo.CreateSparsifiedSubgraphRequest;
import oracle.pgx.common.pojo.CreateSubgraphFromFilterRequest;
import oracle.pgx.common.pojo.GraphExpansionRequest;
import oracle.pgx.common.pojo.GraphPermissionRequest;
import oracle.pgx.common.pojo.MutateGraphRequest;
import oracle.pgx.common.pojo.PinGraphRequest;
import oracle.pgx.common.pojo.PublishGraphRequest;
import oracle.pgx.common.pojo.RemoveRedactionRuleRequest;
import oracle.pgx.common.pojo.SortByDegreeRequest;
import oracle.pgx.common.types.AuthorizationType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ChangeTrackingMap.ChangeSetEntry;
import oracle.pgx.common.util.ChangeTrackingMap.ChangeType;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.config.PgxRedactionRuleConfig;
import oracle.pgx.standin.Store.StandInEdge;
import oracle.pgx.standin.Store.StandInGraph;
import oracle.pgx.standin.Store.StandInProperty;

/**
 * Mutations, change sets, sharing and security. A derived graph is a new graph made from the
 * source graph's own vertices and edges by the plainest rule its name gives. Changes are kept per
 * session under their change set name until a build applies them. Publish and pin flags sit on the
 * graph; permissions and redaction rules are kept per graph and user or role. The source graph is
 * named by the x-graph-id header.
 */
final class MutationRoutes {

  private static final String CHANGE_SETS = "changeSets";

  private MutationRoutes() {
  }

  static void register(StandInServer server) {
    Store store = server.store;
    // "<graph id>/<USER|ROLE>:<name>" to what was granted or added for it
    Map<String, PgxResourcePermission> permissions = new ConcurrentHashMap<>();
    Map<String, List<PgxRedactionRuleConfig>> rules = new ConcurrentHashMap<>();

    // ---- graph mutations ----
    server.route(LinkTemplate.FROM_FILTER_SUBGRAPHS, "POST", req -> {
      CreateSubgraphFromFilterRequest body = req.body(CreateSubgraphFromFilterRequest.class);
      StandInGraph src = source(store, req);
      Map<Object, List<String>> vertices;
      Map<Object, StandInEdge> edges;
      if (body.graphFilter.getEntityType() == EntityType.EDGE) {
        edges = keep(src.edges, (id, e) -> src.passes(body.graphFilter, id));
        vertices = keep(src.vertices, (v, labels) -> edges.values().stream().anyMatch(e -> touches(e, v)));
      } else {
        vertices = keep(src.vertices, (v, labels) -> src.passes(body.graphFilter, v));
        edges = keep(src.edges, e -> vertices.containsKey(e.src) && vertices.containsKey(e.dst));
      }
      return derive(store, src, name(body.newGraphName, src, "filtered"), false, vertices, edges, body.nodePropIds,
          body.edgePropIds).toGraph();
    });
    server.route(LinkTemplate.BIPARTITE_SUBGRAPHS, "POST", req -> {
      CreateBipartiteSubgraphRequest body = req.body(CreateBipartiteSubgraphRequest.class);
      StandInGraph src = source(store, req);
      // left: the vertex set given (a collection of the session), or the vertices no edge points to
      Set<Object> left = new HashSet<>();
      if (body.fromLeftSet) {
        left.addAll(req.session().<EntityRoutes.Coll>get("collections", body.nodeSetName).elements);
      } else {
        left.addAll(src.vertices.keySet());
        src.edges.values().forEach(e -> left.remove(e.dst));
      }
      StandInGraph graph = derive(store, src, name(body.newGraphName, src, "bipartite"), body.inPlace,
          new LinkedHashMap<>(src.vertices), keep(src.edges, e -> left.contains(e.src) && !left.contains(e.dst)),
          body.nodePropIds, body.edgePropIds);
      StandInProperty isLeft = graph.addProperty(body.isLeftPropName, EntityType.VERTEX, PropertyType.BOOLEAN);
      graph.vertices.keySet().forEach(v -> isLeft.values.put(v, left.contains(v)));
      return graph.toGraph();
    });
    // undirected: one edge per pair of vertices; simplified: one edge per direction, no self loop
    server.route(LinkTemplate.UNDIRECT, "POST", req -> mutate(store, req, "undirected",
        (id, e) -> new HashSet<>(List.of(e.src, e.dst)), e -> e));
    server.route(LinkTemplate.SIMPLIFY, "POST", req -> mutate(store, req, "simplified",
        (id, e) -> e.src.equals(e.dst) ? null : List.of(e.src, e.dst), e -> e));
    server.route(LinkTemplate.TRANSPOSE, "POST", req -> mutate(store, req, "transposed", (id, e) -> id,
        e -> new StandInEdge(e.dst, e.src, e.label)));
    server.route(LinkTemplate.SORT_BY_DEGREE, "POST", req -> {
      SortByDegreeRequest body = req.body(SortByDegreeRequest.class);
      StandInGraph src = source(store, req);
      Map<Object, Long> degree = new HashMap<>();
      src.edges.values().forEach(e -> degree.merge(body.useOutDegree ? e.src : e.dst, 1L, Long::sum));
      Comparator<Map.Entry<Object, List<String>>> order = Comparator.comparing(v -> degree.getOrDefault(v.getKey(), 0L));
      Map<Object, List<String>> vertices = collect(src.vertices.entrySet().stream()
          .sorted(body.ascending ? order : order.reversed()));
      return derive(store, src, name(body.newGraphName, src, "sorted"), body.inPlace, vertices,
          new LinkedHashMap<>(src.edges), body.nodePropIds, body.edgePropIds).toGraph();
    });
    server.route(LinkTemplate.SPARSIFIED_SUBGRAPHS, "POST", req -> {
      CreateSparsifiedSubgraphRequest body = req.body(CreateSparsifiedSubgraphRequest.class);
      StandInGraph src = source(store, req);
      // keeps the first e-th share of the edges
      Map<Object, StandInEdge> edges = collect(src.edges.entrySet().stream().limit((long) Math.ceil(body.e * src.edges.size())));
      return derive(store, src, name(body.newGraphName, src, "sparsified"), false, new LinkedHashMap<>(src.vertices),
          edges, body.nodePropIds, body.edgePropIds).toGraph();
    });

    // ---- change sets ----
    server.route(LinkTemplate.CHANGES, "PATCH", req -> {
      AddChangesRequest body = req.body(AddChangesRequest.class);
      server.checkRequestSize(body.vertexChanges.size() + body.edgeChanges.size());
      changeSet(req, body.changeSetName).add(body);
      return null;
    });
    server.route(LinkTemplate.BUILD_GRAPH, "POST", req -> build(store, req, req.body(BuildGraphRequest.class)));
    server.route(LinkTemplate.BUILD_GRAPH_SNAPSHOT, "POST", req -> build(store, req, req.body(BuildGraphRequest.class)));
    server.route(LinkTemplate.ALTER_GRAPH, "POST", req -> alter(store, req.body(AlterGraphRequest.class)));
    server.route(LinkTemplate.ALTER_GRAPH_SNAPSHOT, "POST", req -> alter(store, req.body(AlterGraphRequest.class)));
    server.route(LinkTemplate.EXPAND_GRAPH, "POST", req -> {
      // the queries' results need the engine: the expanded graph holds the source's entities
      StandInGraph src = source(store, req);
      String name = req.body(GraphExpansionRequest.class).expansionConfig.getNewGraphName();
      return copy(store, src, name(name, src, "expanded")).toGraph();
    });

    // ---- sharing and security ----
    server.route(LinkTemplate.PUBLISH_GRAPH, "POST", req -> {
      PublishGraphRequest body = req.body(PublishGraphRequest.class);
      StandInGraph graph = source(store, req);
      graph.published = true;
      graph.publishedWithSnapshots |= body.withSnapshots;
      Stream.of(body.vertexPropIds, body.edgePropIds).filter(Objects::nonNull).flatMap(Collection::stream)
          .forEach(id -> graph.property(id).published = true);
      return null;
    });
    server.route(LinkTemplate.GRAPH_IS_PUBLISHED, "GET", req -> {
      StandInGraph graph = source(store, req);
      return Boolean.parseBoolean(req.query("withSnapshots")) ? graph.publishedWithSnapshots : graph.published;
    });
    server.route(LinkTemplate.CORE_PIN_GRAPH, "POST", req -> {
      PinGraphRequest body = req.body(PinGraphRequest.class);
      StandInGraph graph = source(store, req);
      if (body.target == PinTarget.GRAPH) {
        graph.pinned = body.value;
      } else {
        graph.pinnedWithSnapshots = body.value;
      }
      return null;
    });
    server.route(LinkTemplate.GRAPH_IS_PINNED, "GET", req -> {
      StandInGraph graph = source(store, req);
      return PinTarget.valueOf(req.query("pinTarget")) == PinTarget.GRAPH ? graph.pinned : graph.pinnedWithSnapshots;
    });
    server.route(LinkTemplate.PUBLISH_PROPERTY, "POST", req -> {
      source(store, req).property(req.required("x-property-name")).published = true;
      return null;
    });
    server.route(LinkTemplate.PROPERTY_IS_PUBLISHED, "GET",
        req -> source(store, req).property(req.required("x-property-name")).published);
    server.route(LinkTemplate.GRANT_GRAPH_PERMISSION, "PUT", req -> {
      GraphPermissionRequest body = req.body(GraphPermissionRequest.class);
      permissions.put(grantee(source(store, req), body), body.permission);
      return null;
    });
    server.route(LinkTemplate.REVOKE_GRAPH_PERMISSION, "PUT", req -> {
      permissions.remove(grantee(source(store, req), req.body(GraphPermissionRequest.class)));
      return null;
    });
    server.route(LinkTemplate.USER_GRAPH_PERMISSION, "GET", req -> {
      // the stand-in knows no users: the caller is the user its bearer token names
      String user = String.valueOf(req.header("Authorization")).replaceFirst("^Bearer ", "");
      // Only a grant made to this user by name is found here. A permission granted to a role the
      // user holds is not looked up, whereas the graph server reports the user's effective
      // permission, roles included.
      return permissions.getOrDefault(key(source(store, req), AuthorizationType.USER, user), PgxResourcePermission.NONE);
    });
    server.route(LinkTemplate.REDACTION, "POST", req -> {
      AddRedactionRuleRequest body = req.body(AddRedactionRuleRequest.class);
      StandInGraph graph = source(store, req);
      for (String name : body.names) {
        rules.computeIfAbsent(key(graph, body.type, name), k -> new CopyOnWriteArrayList<>()).add(body.ruleConfig);
      }
      return null;
    });
    server.route(LinkTemplate.REDACTION_DELETE, "POST", req -> {
      RemoveRedactionRuleRequest body = req.body(RemoveRedactionRuleRequest.class);
      StandInGraph graph = source(store, req);
      for (String name : body.names) {
        rules.getOrDefault(key(graph, body.type, name), new ArrayList<>())
            .removeIf(rule -> rule.getName().equals(body.ruleConfig.getName()));
      }
      return null;
    });
    server.route(LinkTemplate.REDACTION, "GET", req -> rules.getOrDefault(
        key(source(store, req), AuthorizationType.valueOf(req.query("type")), req.query("name")), List.of()));
  }

  private static StandInGraph source(Store store, Req req) {
    return store.graph(req.required("x-graph-id"));
  }

  private static String name(String requested, StandInGraph src, String derivedAs) {
    return requested != null ? requested : src.name + "_" + derivedAs;
  }

  /** An id as a change set sends it, in the class of its id type. */
  private static Object id(Object id, IdType type) {
    return Store.typed(id, type.getTypeClass());
  }

  private static boolean touches(StandInEdge edge, Object vertex) {
    return edge.src.equals(vertex) || edge.dst.equals(vertex);
  }

  private static <K, V> Map<K, V> collect(Stream<Map.Entry<K, V>> entries) {
    return entries.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
  }

  private static <K, V> Map<K, V> keep(Map<K, V> map, BiPredicate<K, V> kept) {
    return collect(map.entrySet().stream().filter(e -> kept.test(e.getKey(), e.getValue())));
  }

  private static <K> Map<K, StandInEdge> keep(Map<K, StandInEdge> edges, Predicate<StandInEdge> kept) {
    return keep(edges, (id, e) -> kept.test(e));
  }

  /** Undirect, simplify or transpose: the first edge of each kind (none if its kind is null), mapped. */
  private static Graph mutate(Store store, Req req, String derivedAs, BiFunction<Object, StandInEdge, Object> kind,
      Function<StandInEdge, StandInEdge> mapping) {
    MutateGraphRequest body = req.body(MutateGraphRequest.class);
    StandInGraph src = source(store, req);
    Set<Object> seen = new HashSet<>();
    Map<Object, StandInEdge> edges = new LinkedHashMap<>();
    src.edges.forEach((id, e) -> {
      Object kindOf = kind.apply(id, e);
      if (kindOf != null && seen.add(kindOf)) {
        edges.put(id, mapping.apply(e));
      }
    });
    String requested = body.mutationStrategy == null ? null : body.mutationStrategy.getNewGraphName();
    return derive(store, src, name(requested, src, derivedAs), false, new LinkedHashMap<>(src.vertices), edges, null,
        null).toGraph();
  }

  /**
   * A graph of the given vertices and edges: a new one with the requested properties of the source
   * (all when none are named), or the source itself when in place.
   */
  private static StandInGraph derive(Store store, StandInGraph src, String name, boolean inPlace,
      Map<Object, List<String>> vertices, Map<Object, StandInEdge> edges, Collection<PgxId> vertexProps,
      Collection<PgxId> edgeProps) {
    StandInGraph graph = inPlace ? src : store.add(new StandInGraph(name));
    for (StandInProperty property : List.copyOf(src.properties.values())) {
      boolean vertex = property.meta.getEntityType() == EntityType.VERTEX;
      Set<Object> held = vertex ? vertices.keySet() : edges.keySet();
      Collection<PgxId> wanted = vertex ? vertexProps : edgeProps;
      if (inPlace) {
        property.values.keySet().retainAll(held);
      } else if (wanted == null || wanted.contains(property.meta.getId())) {
        StandInProperty copy = graph.addProperty(property.meta.getName(), property.meta.getEntityType(),
            property.meta.getType());
        property.values.forEach((id, value) -> {
          if (held.contains(id)) {
            copy.values.put(id, value);
          }
        });
      }
    }
    graph.vertices.clear();
    graph.vertices.putAll(vertices);
    graph.edges.clear();
    graph.edges.putAll(edges);
    return graph;
  }

  private static StandInGraph copy(Store store, StandInGraph src, String name) {
    return derive(store, src, name, false, new LinkedHashMap<>(src.vertices), new LinkedHashMap<>(src.edges), null, null);
  }

  @SuppressWarnings("unchecked")
  private static List<AddChangesRequest> changeSet(Req req, String name) {
    return (List<AddChangesRequest>) req.session().table(CHANGE_SETS)
        .computeIfAbsent(name, n -> Collections.synchronizedList(new ArrayList<>()));
  }

  /**
   * Applies the change set's vertex changes, then its edge changes, to a copy of the old graph (a
   * snapshot keeps its name) or to a new graph; the change set is used up.
   */
  private static Graph build(Store store, Req req, BuildGraphRequest body) {
    List<AddChangesRequest> batches = changeSet(req, body.changeSetName);
    req.session().table(CHANGE_SETS).remove(body.changeSetName);
    StandInGraph base = body.oldGraphId == null ? new StandInGraph(body.changeSetName) : store.graph(body.oldGraphId);
    StandInGraph graph = copy(store, base, Objects.requireNonNullElse(body.newGraphName, base.name));
    synchronized (batches) {
      for (AddChangesRequest batch : batches) {
        for (ChangeSetEntry<?, VertexChanges> change : batch.vertexChanges) {
          Object id = id(change.getKey(), batch.vertexIdType);
          if (remove(graph, graph.vertices, id, change.getType())) {
            graph.edges.values().removeIf(e -> touches(e, id));
          } else {
            Set<String> labels = change.getValue().getLabels();
            graph.vertices.put(id, labels != null ? List.copyOf(labels) : graph.vertices.getOrDefault(id, List.of()));
            setValues(graph, EntityType.VERTEX, id, change.getValue().getProperties(), batch.vertexPropTypes);
          }
        }
      }
      for (AddChangesRequest batch : batches) {
        for (ChangeSetEntry<Object, EdgeChanges> change : batch.edgeChanges) {
          // the stand-in's edge ids are longs, as a graph built from frames numbers them
          Object id = id(change.getKey(), IdType.LONG);
          if (!remove(graph, graph.edges, id, change.getType())) {
            EdgeChanges edge = change.getValue();
            StandInEdge old = graph.edges.get(id);
            graph.edges.put(id, new StandInEdge(edge.getSrc() != null ? id(edge.getSrc(), batch.vertexIdType) : old.src,
                edge.getDst() != null ? id(edge.getDst(), batch.vertexIdType) : old.dst,
                edge.getLabel() != null ? edge.getLabel() : old.label));
            setValues(graph, EntityType.EDGE, id, edge.getProperties(), batch.edgePropTypes);
          }
        }
      }
    }
    return graph.toGraph();
  }

  private static boolean remove(StandInGraph graph, Map<Object, ?> entities, Object id, ChangeType type) {
    if (type != ChangeType.REMOVED) {
      return false;
    }
    entities.remove(id);
    graph.properties.values().forEach(p -> p.values.remove(id));
    return true;
  }

  private static void setValues(StandInGraph graph, EntityType entityType, Object id, Map<String, Object> values,
      Map<String, PropertyType> types) {
    if (values != null) {
      values.forEach((name, value) -> {
        StandInProperty property = graph.properties.values().stream()
            .filter(p -> p.meta.getEntityType() == entityType && p.meta.getName().equals(name)).findFirst()
            .orElseGet(() -> graph.addProperty(name, entityType, types.get(name)));
        property.values.put(id, property.typed(value));
      });
    }
  }

  /**
   * Removes the named providers: a provider's entities are those carrying its name as label. Edges
   * left without an end go too when removals cascade; otherwise the alteration is refused.
   */
  private static Graph alter(Store store, AlterGraphRequest body) {
    StandInGraph src = store.graph(body.oldGraphId);
    Set<String> removedVertices = Objects.requireNonNullElse(body.removedVertexProviders, Set.of());
    Set<String> removedEdges = Objects.requireNonNullElse(body.removedEdgeProviders, Set.of());
    Map<Object, List<String>> vertices = keep(src.vertices, (v, labels) -> Collections.disjoint(labels, removedVertices));
    Map<Object, StandInEdge> edges = keep(src.edges, e -> !removedEdges.contains(e.label));
    Map<Object, StandInEdge> kept = keep(edges, e -> vertices.containsKey(e.src) && vertices.containsKey(e.dst));
    if (kept.size() < edges.size() && !body.cascadeEdgeProviderRemovals) {
      throw new IllegalArgumentException("edges of a removed vertex provider remain: " + removedVertices);
    }
    return derive(store, src, Objects.requireNonNullElse(body.newGraphName, src.name), false, vertices, kept, null,
        null).toGraph();
  }

  private static String key(StandInGraph graph, AuthorizationType type, String name) {
    return graph.id + "/" + type + ":" + name;
  }

  private static String grantee(StandInGraph graph, GraphPermissionRequest body) {
    return body.userName != null ? key(graph, AuthorizationType.USER, body.userName)
        : key(graph, AuthorizationType.ROLE, body.roleName);
  }
}
