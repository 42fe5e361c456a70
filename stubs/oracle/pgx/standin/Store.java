// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.pgx.api.PgxVect;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.internal.Entity;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.Property;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;

/**
 * The graphs and frames the stand-in holds, shared by all sessions: a graph or frame is found by
 * its id (or a graph by its name); an unknown one is a NotFoundException.
 */
public final class Store {

  public final Map<String, StandInGraph> graphs = new ConcurrentHashMap<>();
  public final Map<String, StandInFrame> frames = new ConcurrentHashMap<>();

  public StandInGraph graph(Object id) {
    StandInGraph graph = id == null ? null : graphs.get(id.toString());
    if (graph == null) {
      throw new NotFoundException("graph not found: " + id);
    }
    return graph;
  }

  /** The newest snapshot of the graph named so. */
  public StandInGraph graphByName(String name) {
    return graphs.values().stream().filter(g -> g.name.equals(name))
        .max(Comparator.comparingLong(g -> g.creationTimestamp))
        .orElseThrow(() -> new NotFoundException("graph not found: " + name));
  }

  public StandInGraph add(StandInGraph graph) {
    graphs.put(graph.id.toString(), graph);
    return graph;
  }

  public StandInFrame frame(Object id) {
    StandInFrame frame = id == null ? null : frames.get(id.toString());
    if (frame == null) {
      throw new NotFoundException("frame not found: " + id);
    }
    return frame;
  }

  public StandInFrame add(StandInFrame frame) {
    frames.put(frame.id.toString(), frame);
    return frame;
  }

  /**
   * The one rule by which the stand-in keeps a value or id read from JSON: in the class its column,
   * property or id type names, each component of a vector so; a vertex or edge value as sent.
   */
  public static Object typed(Object value, Class<?> type) {
    if (value instanceof PgxVect) {
      return new PgxVect<>((List<?>) typed(((PgxVect<?>) value).getValues(), type));
    }
    if (Entity.class.isAssignableFrom(type)) {
      return value;
    }
    ObjectMapper mapper = JsonUtil.getMapper();
    return mapper.convertValue(value, value instanceof List
        ? mapper.getTypeFactory().constructCollectionType(List.class, type) : mapper.constructType(type));
  }

  /** A graph: vertices (id to labels), edges (id to source, destination, label) and properties. */
  public static final class StandInGraph {
    /** Snapshots are named by their creation timestamps, so no two graphs share one. */
    private static final AtomicLong LAST_TIMESTAMP = new AtomicLong();
    public final PgxId id = PgxId.generateFromUuid();
    public volatile String name;
    public final long creationTimestamp =
        LAST_TIMESTAMP.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    public final Map<Object, List<String>> vertices = new LinkedHashMap<>();
    public final Map<Object, StandInEdge> edges = new LinkedHashMap<>();
    public final Map<String, StandInProperty> properties = new LinkedHashMap<>();
    public volatile boolean published;
    public volatile boolean publishedWithSnapshots;
    public volatile boolean pinned;
    public volatile boolean pinnedWithSnapshots;

    public StandInGraph(String name) {
      this.name = name;
    }

    public StandInProperty property(Object id) {
      StandInProperty property = id == null ? null : properties.get(id.toString());
      if (property == null) {
        throw new NotFoundException("property not found: " + id);
      }
      return property;
    }

    public StandInProperty addProperty(String name, EntityType entityType, PropertyType type) {
      StandInProperty property = new StandInProperty(new Property(PgxId.generateFromUuid(), name, entityType, type, 0));
      properties.put(property.meta.getId().toString(), property);
      return property;
    }

    /** The plainest filter: an entity passes when one of its labels is quoted in the expression. */
    public boolean passes(GraphFilter filter, Object id) {
      List<String> labels = filter.getEntityType() == EntityType.EDGE ? List.of(edges.get(id).label) : vertices.get(id);
      return labels.stream().anyMatch(label -> filter.getExpression().contains("'" + label + "'"));
    }

    public Graph toGraph() {
      List<Property> vertexProperties = new ArrayList<>();
      List<Property> edgeProperties = new ArrayList<>();
      for (StandInProperty property : properties.values()) {
        (property.meta.getEntityType() == EntityType.VERTEX ? vertexProperties : edgeProperties).add(property.meta);
      }
      return new Graph(id, name, vertices.size(), edges.size(), creationTimestamp, vertexProperties, edgeProperties);
    }
  }

  /** An edge from src to dst. */
  public static final class StandInEdge {
    public final Object src;
    public final Object dst;
    public final String label;

    public StandInEdge(Object src, Object dst, String label) {
      this.src = src;
      this.dst = dst;
      this.label = label;
    }
  }

  /** A property and its values by vertex or edge id. */
  public static final class StandInProperty {
    public volatile Property meta;
    public final Map<Object, Object> values = new ConcurrentHashMap<>();
    public volatile boolean published;

    public StandInProperty(Property meta) {
      this.meta = meta;
    }

    /** A value for this property, kept in the class its type names. */
    public Object typed(Object value) {
      return Store.typed(value, meta.getType().getTypeClass());
    }
  }

  /** A frame: typed columns of equal length. */
  public static final class StandInFrame {
    public final PgxId id = PgxId.generateFromUuid();
    public volatile String name;
    public final Map<String, PropertyType> columnTypes = new LinkedHashMap<>();
    public final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public StandInFrame(String name) {
      this.name = name;
    }

    public long numRows() {
      return columns.isEmpty() ? 0 : columns.values().iterator().next().size();
    }

    public FrameMetaData meta() {
      return new FrameMetaData(id, name, new ArrayList<>(columnTypes.keySet()), new ArrayList<>(columnTypes.values()),
          numRows());
    }
  }
}
