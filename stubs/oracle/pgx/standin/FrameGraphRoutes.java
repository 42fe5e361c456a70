// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Property;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.pojo.BuildFrameRequest;
import oracle.pgx.common.pojo.CreateFrameBuilderRequest;
import oracle.pgx.common.pojo.CreateGraphRequest;
import oracle.pgx.common.pojo.DescribeFrameRequest;
import oracle.pgx.common.pojo.DescribeGraphRequest;
import oracle.pgx.common.pojo.FlattenFrameRequest;
import oracle.pgx.common.pojo.FrameExtractionRequest;
import oracle.pgx.common.pojo.FramePrintingRequest;
import oracle.pgx.common.pojo.GetGraphByNameRequest;
import oracle.pgx.common.pojo.GraphConfigRequest;
import oracle.pgx.common.pojo.GraphFromFramesRequest;
import oracle.pgx.common.pojo.JoinFramesRequest;
import oracle.pgx.common.pojo.LoadFrameRequest;
import oracle.pgx.common.pojo.MutateRequest;
import oracle.pgx.common.pojo.RenameGraphRequest;
import oracle.pgx.common.pojo.SelectFrameRequest;
import oracle.pgx.common.pojo.StoreFrameRequest;
import oracle.pgx.common.pojo.StoreGraphRequest;
import oracle.pgx.common.pojo.UnionFramesRequest;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.EntityProviderConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.loaders.location.EntityProviderLocation;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.standin.Store.StandInEdge;
import oracle.pgx.standin.Store.StandInFrame;
import oracle.pgx.standin.Store.StandInGraph;
import oracle.pgx.standin.Store.StandInProperty;

/**
 * Frames and graphs. Frame builders are kept per session; frames and graphs in the shared
 * Store. A stored frame or graph is kept, as a copy, under the uri of the config it was stored
 * with; describing or loading that uri finds it again. The snapshots of a graph are the held graphs
 * of its name, each named by its creation timestamp.
 */
final class FrameGraphRoutes {

  private static final String BUILDERS = "frameBuilders";

  private FrameGraphRoutes() {
  }

  static void register(StandInServer server) {
    Store store = server.store;
    Map<String, StandInFrame> storedFrames = Collections.synchronizedMap(new HashMap<>());
    Map<String, StandInGraph> storedGraphs = Collections.synchronizedMap(new HashMap<>());

    // ---- frames ----
    server.route(LinkTemplate.CREATE_FRAME_BUILDER, "POST", req -> {
      EntityProviderConfig schema = req.body(CreateFrameBuilderRequest.class).schema.config;
      StandInFrame builder = emptyFrame(schema.getName(), schema.getColumns());
      req.session().table(BUILDERS).put(builder.id.toString(), builder);
      return builder.id;
    });
    server.route(LinkTemplate.ADD_ROWS_TO_FRAME_BUILDER, "POST", req -> {
      StandInFrame builder = req.session().get(BUILDERS, req.required("x-frame-builder-id"));
      server.checkRequestSize(req.body().path("data").elements().next().size());
      req.body().path("data").fields().forEachRemaining(column -> {
        List<Object> values = builder.columns.get(column.getKey());
        if (values == null) {
          throw new IllegalArgumentException("no column " + column.getKey() + " in the frame's schema");
        }
        Class<?> type = builder.columnTypes.get(column.getKey()).getTypeClass();
        column.getValue().forEach(value -> values.add(
            Store.typed(JsonUtil.getMapper().convertValue(value, Object.class), type)));
      });
      return null;
    });
    server.route(LinkTemplate.BUILD_FRAME, "POST", req -> {
      StandInFrame builder = req.session().get(BUILDERS, req.required("x-frame-builder-id"));
      return store.add(rows(builder, 0, builder.numRows(), req.body(BuildFrameRequest.class).frameName)).meta();
    });
    server.route(LinkTemplate.DESTROY_FRAME_BUILDER, "DELETE", req -> {
      StandInFrame builder = req.session().get(BUILDERS, req.required("x-frame-builder-id"));
      req.session().table(BUILDERS).remove(builder.id.toString());
      return null;
    });
    server.route(LinkTemplate.STORE_FRAME, "POST", req -> {
      StoreFrameRequest request = req.body(StoreFrameRequest.class);
      EntityProviderConfig config = request.configContainer.config;
      if (!request.overwrite && storedFrames.containsKey(config.getUri())) {
        throw new IllegalStateException("a frame is already stored at " + config.getUri());
      }
      StandInFrame frame = frame(store, req);
      storedFrames.put(config.getUri(), rows(frame, 0, frame.numRows(), config.getName()));
      return null;
    });
    server.route(LinkTemplate.DESCRIBE_FRAME, "POST", req -> {
      EntityProviderLocation location = req.body(DescribeFrameRequest.class).location;
      StandInFrame stored = found(storedFrames.get(location.getUri()), location.getUri());
      return new EntityProviderConfig(stored.name, location.getFormat(), location.getUri(),
          new LinkedHashMap<>(stored.columnTypes));
    });
    server.route(LinkTemplate.LOAD_FRAME, "POST", req -> {
      EntityProviderConfig config = req.body(LoadFrameRequest.class).configContainer.config;
      // When nothing was stored at the config's uri, this gives an empty frame with the config's
      // columns. The PGX server instead reads the data at that location and fails if it cannot.
      StandInFrame stored = storedFrames.get(config.getUri());
      return store.add(stored == null ? emptyFrame(config.getName(), config.getColumns())
          : rows(stored, 0, stored.numRows(), config.getName())).meta();
    });
    server.route(LinkTemplate.FRAME_COUNT, "GET", req -> frame(store, req).numRows());
    server.route(LinkTemplate.FRAME_HEAD, "POST", req -> {
      FrameExtractionRequest request = req.body(FrameExtractionRequest.class);
      StandInFrame frame = frame(store, req);
      return result(store, frame, rows(frame, 0, Math.min(request.numRows, frame.numRows()), frame.name),
          request.inPlace);
    });
    server.route(LinkTemplate.FRAME_TAIL, "POST", req -> {
      FrameExtractionRequest request = req.body(FrameExtractionRequest.class);
      StandInFrame frame = frame(store, req);
      long from = Math.max(0, frame.numRows() - request.numRows);
      return result(store, frame, rows(frame, from, frame.numRows(), frame.name), request.inPlace);
    });
    server.route(LinkTemplate.SELECT_FRAME, "POST", req -> {
      SelectFrameRequest request = req.body(SelectFrameRequest.class);
      StandInFrame frame = frame(store, req);
      StandInFrame selected = new StandInFrame(frame.name);
      request.columnMappings.forEach((from, to) -> addColumn(selected, to, frame.columnTypes.get(from),
          found(frame.columns.get(from), from)));
      return result(store, frame, selected, request.inPlace);
    });
    server.route(LinkTemplate.FLATTEN_FRAME, "POST", req -> {
      // a column of vectors (lists) becomes one column per component: name_0, name_1, ...
      FlattenFrameRequest request = req.body(FlattenFrameRequest.class);
      StandInFrame frame = frame(store, req);
      Set<String> chosen = request.columns == null ? frame.columns.keySet() : Set.of(request.columns);
      StandInFrame flat = new StandInFrame(frame.name);
      frame.columns.forEach((name, values) -> {
        if (!chosen.contains(name) || values.isEmpty() || !(values.get(0) instanceof List)) {
          addColumn(flat, name, frame.columnTypes.get(name), values);
          return;
        }
        for (int i = 0; i < ((List<?>) values.get(0)).size(); i++) {
          int component = i;
          addColumn(flat, name + "_" + i, frame.columnTypes.get(name),
              values.stream().map(v -> ((List<?>) v).get(component)).collect(Collectors.toList()));
        }
      });
      return result(store, frame, flat, request.inPlace);
    });
    server.route(LinkTemplate.FRAME_PRINT, "POST", req -> {
      FramePrintingRequest request = req.body(FramePrintingRequest.class);
      StandInFrame frame = frame(store, req);
      List<String> lines = new ArrayList<>();
      lines.add(String.join("\t", frame.columns.keySet()));
      long end = Math.min(frame.numRows(), request.from + request.numResults);
      for (int i = (int) Math.min(request.from, end); i < end; i++) {
        lines.add(row(frame, i).stream().map(String::valueOf).collect(Collectors.joining("\t")));
      }
      return Map.of("value", String.join(Objects.requireNonNullElse(request.lineSeparator, "\n"), lines));
    });
    server.route(LinkTemplate.FRAME_JOIN, "POST", req -> {
      // an inner join on equal key values; columns named with the side's prefix
      JoinFramesRequest request = req.body(JoinFramesRequest.class);
      StandInFrame left = store.frame(request.leftFrame);
      StandInFrame right = store.frame(request.rightFrame);
      List<Object> leftKeys = found(left.columns.get(request.leftOn), request.leftOn);
      List<Object> rightKeys = found(right.columns.get(request.rightOn), request.rightOn);
      StandInFrame joined = new StandInFrame(left.name);
      String leftPrefix = Objects.toString(request.leftPrefix, "");
      String rightPrefix = Objects.toString(request.rightPrefix, "");
      left.columnTypes.forEach((name, type) -> addColumn(joined, leftPrefix + name, type, new ArrayList<>()));
      right.columnTypes.forEach((name, type) -> addColumn(joined, rightPrefix + name, type, new ArrayList<>()));
      for (int i = 0; i < leftKeys.size(); i++) {
        for (int j = 0; j < rightKeys.size(); j++) {
          if (Objects.equals(leftKeys.get(i), rightKeys.get(j))) {
            Iterator<Object> values = Stream.concat(row(left, i).stream(), row(right, j).stream()).iterator();
            joined.columns.values().forEach(column -> column.add(values.next()));
          }
        }
      }
      return store.add(joined).meta();
    });
    server.route(LinkTemplate.FRAME_UNION, "POST", req -> {
      UnionFramesRequest request = req.body(UnionFramesRequest.class);
      StandInFrame first = store.frame(request.frameA);
      StandInFrame union = emptyFrame(first.name, first.columnTypes);
      Stream.concat(Stream.of(request.frameA, request.frameB), Stream.of(request.otherFrames)).map(store::frame)
          .forEach(frame -> frame.columns.forEach((name, values) -> found(union.columns.get(name), name)
              .addAll(values)));
      return store.add(union).meta();
    });
    server.route(LinkTemplate.FRAME_TO_PGQL_RESULTSET, "GET", req -> {
      // a result set of the frame's rows, paged through the PGQL result proxies route
      StandInFrame frame = frame(store, req);
      List<List<Object>> rows = IntStream.range(0, (int) frame.numRows()).mapToObj(i -> row(frame, i)).toList();
      return PgqlRoutes.keep(server, req, new ArrayList<>(frame.columns.keySet()), rows);
    });
    server.route(LinkTemplate.FRAME_SELF, "DELETE", req -> {
      store.frames.remove(frame(store, req).id.toString());
      return null;
    });

    // ---- graphs ----
    server.route(LinkTemplate.CREATE_GRAPH_FROM_FRAMES, "POST", req -> {
      GraphFrameDeclaration declaration = req.body(GraphFromFramesRequest.class).declaration;
      StandInGraph graph = new StandInGraph(declaration.getGraphName());
      for (PgxId id : declaration.getVertexFrameIds()) {
        StandInFrame frame = store.frame(id);
        List<Object> keys = frame.columns.values().iterator().next();
        keys.forEach(key -> graph.vertices.put(key, List.of(frame.name)));
        addProperties(graph, frame, EntityType.VERTEX, keys, 1);
      }
      for (PgxId id : declaration.getEdgeFrameIds()) {
        StandInFrame frame = store.frame(id);
        List<List<Object>> ends = new ArrayList<>(frame.columns.values()).subList(0, 2);
        List<Object> keys = new ArrayList<>();
        for (int i = 0; i < frame.numRows(); i++) {
          long key = graph.edges.size();
          graph.edges.put(key, new StandInEdge(ends.get(0).get(i), ends.get(1).get(i), frame.name));
          keys.add(key);
        }
        addProperties(graph, frame, EntityType.EDGE, keys, 2);
      }
      return store.add(graph).toGraph();
    });
    server.route(LinkTemplate.LOAD_GRAPH, "POST", req -> {
      // nothing to read: the graph stored at the config's uri, else an empty one named by the request
      CreateGraphRequest request = req.body(CreateGraphRequest.class);
      GraphConfig config = Objects.requireNonNullElse(request.graphConfig.config, new GraphConfig(null, null, null));
      String name = request.graphName != null ? request.graphName : config.getName();
      StandInGraph stored = storedGraphs.get(config.getUri());
      StandInGraph graph = stored == null ? new StandInGraph(name) : copy(stored, name, p -> true);
      graph.name = graph.name == null ? graph.id.toString() : graph.name;
      return store.add(graph).toGraph();
    });
    server.route(LinkTemplate.STORE, "POST", req -> {
      StoreGraphRequest request = req.body(StoreGraphRequest.class);
      GraphConfig config = request.graphConfig.config;
      if (!request.overwrite && storedGraphs.containsKey(config.getUri())) {
        throw new IllegalStateException("a graph is already stored at " + config.getUri());
      }
      StandInGraph graph = graph(store, req);
      String name = Objects.requireNonNullElse(config.getName(), graph.name);
      storedGraphs.put(config.getUri(), copy(graph, name, p -> true));
      return null;
    });
    server.route(LinkTemplate.DESCRIBE_GRAPH, "POST", req -> {
      GraphLocation location = req.body(DescribeGraphRequest.class).graphLocation;
      StandInGraph stored = found(storedGraphs.get(location.getUri()), location.getUri());
      return new GraphConfig(stored.name, location.getFormat(), location.getUri());
    });
    server.route(LinkTemplate.GRAPHS_SELF, "GET",
        req -> store.graphs.values().stream().map(StandInGraph::toGraph).toList());
    server.route(LinkTemplate.GRAPH_NAMES_SELF, "GET",
        req -> store.graphs.values().stream().map(g -> g.name).distinct().sorted().toList());
    server.route(LinkTemplate.GRAPH_SELF, "GET", req -> graph(store, req).toGraph());
    server.route(LinkTemplate.GRAPH_BY_NAME, "POST",
        req -> store.graphByName(req.body(GetGraphByNameRequest.class).name).toGraph());
    server.route(LinkTemplate.IS_FRESH_GRAPH, "GET", req -> {
      StandInGraph graph = graph(store, req);
      return store.graphByName(graph.name) == graph;
    });
    server.route(LinkTemplate.REFRESH_GRAPH, "POST", req -> store.graphByName(graph(store, req).name).toGraph());
    server.route(LinkTemplate.LOOK_UP_SNAPSHOTS, "POST",
        req -> snapshots(store, req.body(GraphConfigRequest.class).graphConfig.config.getName()).stream()
            .map(FrameGraphRoutes::metaData).toList());
    server.route(LinkTemplate.LOOK_UP_SNAPSHOTS_BY_ID, "GET",
        req -> snapshots(store, graph(store, req).name).stream().map(FrameGraphRoutes::metaData).toList());
    server.route(LinkTemplate.SNAPSHOT_CHECKOUT, "POST", req -> snapshot(store, req).toGraph());
    server.route(LinkTemplate.SNAPSHOT_SELF, "GET", req -> metaData(snapshot(store, req)));
    server.route(LinkTemplate.RENAME_GRAPH, "PUT", req -> {
      String oldName = graph(store, req).name;
      String newName = req.body(RenameGraphRequest.class).newGraphName;
      snapshots(store, oldName).forEach(snapshot -> snapshot.name = newName);
      return null;
    });
    server.route(LinkTemplate.CLONE, "POST", req -> {
      // the clone keeps the properties named (all of a kind when none are named)
      MutateRequest request = req.body(MutateRequest.class);
      StandInGraph graph = graph(store, req);
      String name = Objects.requireNonNullElse(request.newGraphName, graph.name + "_clone");
      return store.add(copy(graph, name, property -> {
        Collection<PgxId> ids =
            property.getEntityType() == EntityType.VERTEX ? request.nodePropIds : request.edgePropIds;
        return ids == null || ids.contains(property.getId());
      })).toGraph();
    });
    server.route(LinkTemplate.GRAPH_SELF, "DELETE", req -> {
      if ("true".equals(req.query("ignoreNotFound")) && !store.graphs.containsKey(req.required("x-graph-id"))) {
        return null;
      }
      store.graphs.remove(graph(store, req).id.toString());
      return null;
    });
  }

  // ---- helpers ----

  private static StandInFrame frame(Store store, Req req) {
    return store.frame(req.required("x-frame-id"));
  }

  private static StandInGraph graph(Store store, Req req) {
    return store.graph(req.required("x-graph-id"));
  }

  private static <T> T found(T value, String name) {
    if (value == null) {
      throw new NotFoundException("not found: " + name);
    }
    return value;
  }

  private static StandInFrame emptyFrame(String name, Map<String, PropertyType> columns) {
    StandInFrame frame = new StandInFrame(name);
    if (columns != null) {
      columns.forEach((column, type) -> addColumn(frame, column, type, new ArrayList<>()));
    }
    return frame;
  }

  private static void addColumn(StandInFrame frame, String name, PropertyType type, List<Object> values) {
    if (frame.columns.put(name, new ArrayList<>(values)) != null) {
      throw new IllegalArgumentException("column " + name + " is named twice");
    }
    frame.columnTypes.put(name, type);
  }

  private static StandInFrame rows(StandInFrame frame, long from, long to, String name) {
    StandInFrame rows = new StandInFrame(name);
    frame.columns.forEach((column, values) -> addColumn(rows, column, frame.columnTypes.get(column),
        values.subList((int) from, (int) to)));
    return rows;
  }

  private static List<Object> row(StandInFrame frame, int index) {
    return frame.columns.values().stream().map(values -> values.get(index)).collect(Collectors.toList());
  }

  /** In place: the frame takes the made columns; else the made frame is kept as a new one. */
  private static FrameMetaData result(Store store, StandInFrame frame, StandInFrame made, boolean inPlace) {
    if (!inPlace) {
      return store.add(made).meta();
    }
    frame.columns.clear();
    frame.columnTypes.clear();
    frame.columns.putAll(made.columns);
    frame.columnTypes.putAll(made.columnTypes);
    return frame.meta();
  }

  /** The frame's columns after the first skipped ones become properties of the entities keyed so. */
  private static void addProperties(StandInGraph graph, StandInFrame frame, EntityType type, List<Object> keys,
      int skipped) {
    new ArrayList<>(frame.columns.keySet()).stream().skip(skipped).forEach(column -> {
      StandInProperty property = graph.properties.values().stream()
          .filter(p -> p.meta.getName().equals(column) && p.meta.getEntityType() == type).findFirst()
          .orElseGet(() -> graph.addProperty(column, type, frame.columnTypes.get(column)));
      for (int i = 0; i < keys.size(); i++) {
        property.values.put(keys.get(i), frame.columns.get(column).get(i));
      }
    });
  }

  /** A copy of the graph with the properties kept. */
  private static StandInGraph copy(StandInGraph graph, String name, Predicate<Property> kept) {
    StandInGraph copy = new StandInGraph(name);
    copy.vertices.putAll(graph.vertices);
    copy.edges.putAll(graph.edges);
    for (StandInProperty property : graph.properties.values()) {
      Property meta = property.meta;
      if (kept.test(meta)) {
        StandInProperty clone = new StandInProperty(new Property(PgxId.generateFromUuid(), meta.getName(),
            meta.getEntityType(), meta.getType(), meta.getDimension()));
        clone.values.putAll(property.values);
        copy.properties.put(clone.meta.getId().toString(), clone);
      }
    }
    return copy;
  }

  private static List<StandInGraph> snapshots(Store store, String name) {
    return store.graphs.values().stream().filter(g -> g.name.equals(name))
        .sorted(Comparator.comparingLong(g -> g.creationTimestamp)).toList();
  }

  private static StandInGraph snapshot(Store store, Req req) {
    long timestamp = Long.parseLong(req.required("x-creation-ts"));
    return snapshots(store, graph(store, req).name).stream().filter(g -> g.creationTimestamp == timestamp)
        .findFirst().orElseThrow(() -> new NotFoundException("snapshot not found: " + timestamp));
  }

  private static GraphMetaData metaData(StandInGraph graph) {
    return new GraphMetaData(graph.name, graph.creationTimestamp, graph.vertices.size(), graph.edges.size());
  }
}
