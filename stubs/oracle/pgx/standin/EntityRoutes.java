// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import oracle.pgx.api.PgxVect;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.EdgeLabel;
import oracle.pgx.api.internal.Entity;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.PropertyValue;
import oracle.pgx.api.internal.ScalarValue;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.api.internal.VertexLabels;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.Self;
import oracle.pgx.common.pojo.AllPathsProxyRequest;
import oracle.pgx.common.pojo.CloneCollectionRequest;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.pojo.CombinePropertyRequest;
import oracle.pgx.common.pojo.ContainsElementRequest;
import oracle.pgx.common.pojo.CreateCollectionProxyRequest;
import oracle.pgx.common.pojo.CreateCollectionRequest;
import oracle.pgx.common.pojo.CreateComponentsProxyRequest;
import oracle.pgx.common.pojo.CreateMapProxyRequest;
import oracle.pgx.common.pojo.CreateMapRequest;
import oracle.pgx.common.pojo.CreatePropertyProxyRequest;
import oracle.pgx.common.pojo.CreatePropertyRequest;
import oracle.pgx.common.pojo.CreateScalarRequest;
import oracle.pgx.common.pojo.ExpandPropertyRequest;
import oracle.pgx.common.pojo.ExtractTopKRequest;
import oracle.pgx.common.pojo.FillPropertyRequest;
import oracle.pgx.common.pojo.MapInfo;
import oracle.pgx.common.pojo.ModifyCollectionRequest;
import oracle.pgx.common.pojo.MovePropertyRequest;
import oracle.pgx.common.pojo.PathProxyRequest;
import oracle.pgx.common.pojo.PropertyValuesPatchRequest;
import oracle.pgx.common.pojo.SetScalarValueRequest;
import oracle.pgx.common.pojo.TypedMapEntry;
import oracle.pgx.common.pojo.TypedObject;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.IdTypeUtils;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.standin.Store.StandInGraph;
import oracle.pgx.standin.Store.StandInProperty;

/**
 * J6-J11: properties, scalars, collections, maps, entities and algorithm results. Property values
 * live in the shared Store; scalars, collections, maps and component results per session. The
 * client names a vertex or edge by its id or by its JSON (with an "id"): the stand-in takes the held
 * id with the same text. A vertex's table is its first label, an edge's its label. What the engine
 * would compute (components, paths, distances) is read off the property values held; a filter is
 * not evaluated: every entity of its type passes.
 */
final class EntityRoutes {

  /** A collection of a session: its description, graph, elements and whether it may change. */
  static final class Coll {
    final CollectionInfo info = new CollectionInfo();
    PgxId graphId;
    boolean mutable = true;
    final List<Object> elements = new ArrayList<>();
  }

  /** A map of a session: its description, graph and entries. */
  static final class KeptMap {
    final MapInfo info = new MapInfo();
    PgxId graphId;
    final Map<Object, Object> entries = new LinkedHashMap<>();
  }

  /** A components result: the component number of each vertex, as the property held it. */
  record Components(PgxId graphId, Map<Object, Object> numbers) {
    List<Object> members(long component) {
      return numbers.keySet().stream().filter(v -> String.valueOf(numbers.get(v)).equals(String.valueOf(component)))
          .toList();
    }
  }

  private EntityRoutes() {
  }

  static void register(StandInServer server) {
    properties(server);
    scalars(server);
    collections(server);
    maps(server);
    entities(server);
    results(server);
  }

  // ---- J6: properties ----

  private static void properties(StandInServer s) {
    s.route(LinkTemplate.PROPERTIES_SELF, "POST", req -> {
      CreatePropertyRequest r = req.body(CreatePropertyRequest.class);
      return add(graph(s, req), r.name, r.entityType, r.type, r.dimension).meta;
    });
    s.route(LinkTemplate.PROPERTY_SELF, "DELETE",
        req -> forget(req, graph(s, req).properties, req.header("x-property-name"), "property"));
    s.route(LinkTemplate.PROPERTY_NAME, "PUT", req -> {
      StandInProperty p = property(s, req);
      Property m = p.meta;
      p.meta = new Property(m.getId(), req.body(MovePropertyRequest.class).newName, m.getEntityType(), m.getType(),
          m.getDimension());
      return null;
    });
    s.route(LinkTemplate.PROPERTY_CLONE, "POST", req -> {
      StandInProperty p = property(s, req);
      Property m = p.meta;
      StandInProperty copy = add(graph(s, req), req.body(MovePropertyRequest.class).newName, m.getEntityType(),
          m.getType(), m.getDimension());
      copy.values.putAll(p.values);
      return copy.meta;
    });
    s.route(LinkTemplate.PROPERTY_VALUE_SELF, "GET", req -> {
      StandInProperty p = property(s, req);
      Object id = entity(graph(s, req), p.meta.getEntityType(), headerId(req, "x-property-key"));
      return PropertyValue.wrap(id, p.values.get(id));
    });
    s.route(LinkTemplate.PROPERTY_VALUES, "PATCH", req -> {
      StandInProperty p = property(s, req);
      PropertyValuesPatchRequest r = req.body(PropertyValuesPatchRequest.class);
      fill(graph(s, req), p, r.defaultValue == null ? null : r.defaultValue.getValue());
      for (PropertyValue item : r.items) {
        put(p, entity(graph(s, req), p.meta.getEntityType(), item.getKey()), item.getValue());
      }
      return null;
    });
    s.route(LinkTemplate.PROPERTY_FILL, "PUT", req -> {
      fill(graph(s, req), property(s, req), req.body(FillPropertyRequest.class).value.getValue());
      return null;
    });
    s.route(LinkTemplate.PROPERTY_EXPAND, "POST", req -> {
      StandInProperty p = property(s, req);
      Property m = p.meta;
      List<Property> parts = new ArrayList<>();
      for (int i = 0; i < m.getDimension(); i++) {
        StandInProperty part = add(graph(s, req), req.body(ExpandPropertyRequest.class).namePrefix + "_" + i,
            m.getEntityType(), m.getType(), 0);
        for (Map.Entry<Object, Object> e : p.values.entrySet()) {
          put(part, e.getKey(), vector(e.getValue()).get(i));
        }
        parts.add(part.meta);
      }
      return parts;
    });
    s.route(LinkTemplate.COMBINE_PROPERTIES, "POST", req -> {
      StandInGraph g = graph(s, req);
      CombinePropertyRequest r = req.body(CombinePropertyRequest.class);
      List<StandInProperty> parts = r.propertyIds.stream().map(g::property).toList();
      StandInProperty whole = add(g, r.name, r.entityType, parts.get(0).meta.getType(), parts.size());
      for (Object id : ids(g, r.entityType)) {
        whole.values.put(id, new PgxVect<>(parts.stream().map(part -> part.values.get(id)).toList()));
      }
      return whole.meta;
    });
    s.route(LinkTemplate.PROPERTY_PROXIES_SELF, "POST", req -> {
      CreatePropertyProxyRequest r = req.body(CreatePropertyProxyRequest.class);
      StandInGraph g = s.store.graph(r.graphId);
      StandInProperty p = g.property(r.propertyId);
      Collection<Object> ids = ids(g, p.meta.getEntityType());
      return json("proxyId", s.newProxy(ids.stream().map(id -> json("key", id, "value", p.values.get(id))).toList()),
          "size", ids.size(), "keyType", p.meta.getEntityType().toPropertyType(), "keyIdType", idType(ids),
          "valueType", p.meta.getType());
    });
    s.pages(LinkTemplate.PROPERTY_PROXIES_SELF.getPath());
  }

  private static StandInProperty add(StandInGraph g, String name, EntityType entityType, PropertyType type,
      int dimension) {
    PgxId id = PgxId.generateFromUuid();
    StandInProperty p = new StandInProperty(new Property(id, name == null ? "property_" + id : name, entityType, type,
        dimension));
    g.properties.put(id.toString(), p);
    return p;
  }

  private static void fill(StandInGraph g, StandInProperty p, Object value) {
    if (value != null) {
      ids(g, p.meta.getEntityType()).forEach(id -> p.values.put(id, value));
    }
  }

  private static void put(StandInProperty p, Object id, Object value) {
    if (value == null) {
      p.values.remove(id);
    } else {
      p.values.put(id, value);
    }
  }

  /** The components of a vector value: a PgxVect, its JSON {"values": [...]}, or a list. */
  private static List<?> vector(Object value) {
    if (value instanceof PgxVect<?> vect) {
      return vect.getValues();
    }
    return (List<?>) (value instanceof Map<?, ?> map ? map.get("values") : value);
  }

  // ---- J7: scalars ----

  private static void scalars(StandInServer s) {
    s.route(LinkTemplate.SCALARS_SELF, "POST", req -> {
      CreateScalarRequest r = req.body(CreateScalarRequest.class);
      String name = r.scalarName == null ? StandInServer.newId() : r.scalarName;
      req.session().table("scalars").put(name, new ScalarValue<>(null, r.type));
      return new Self(name);
    });
    s.route(LinkTemplate.SCALAR_VALUE_SELF, "PUT", req -> {
      String name = req.header("x-scalar-name");
      ScalarValue<?> held = req.session().get("scalars", name);
      Object value = req.body(SetScalarValueRequest.class).value.getValue();
      req.session().table("scalars").put(name, new ScalarValue<>(value, held.getType()));
      return null;
    });
    s.route(LinkTemplate.SCALAR_VALUE_SELF, "GET", req -> req.session().get("scalars", req.header("x-scalar-name")));
    s.route(LinkTemplate.SCALAR_SELF, "DELETE",
        req -> forget(req, req.session().table("scalars"), req.header("x-scalar-name"), "scalar"));
  }

  // ---- J8: collections ----

  private static void collections(StandInServer s) {
    s.route(LinkTemplate.COLLECTIONS_SELF, "POST", req -> {
      CreateCollectionRequest r = req.body(CreateCollectionRequest.class);
      Coll c = new Coll();
      c.info.type = r.type;
      c.info.collectionName = r.collectionName;
      c.info.elementType = r.elementType;
      c.info.contentType = r.contentType;
      c.graphId = r.graphId;
      if (r.fromFilter) {
        c.info.elementType = r.filter.getEntityType();
        c.elements.addAll(ids(s.store.graph(r.graphId), c.info.elementType));
        c.mutable = false;
      } else if (r.fromComponent) {
        Components components = req.session().get("components", r.componentStorageName);
        c.info.elementType = EntityType.VERTEX;
        c.graphId = components.graphId();
        c.elements.addAll(components.members(r.componentId));
        c.mutable = false;
      }
      if (c.info.contentType == null && c.info.elementType != null) {
        c.info.contentType = c.info.elementType.toPropertyType();
      }
      return keep(req, c);
    });
    s.route(LinkTemplate.COLLECTIONS_SELF, "GET", req -> req.session().table("collections").values().stream()
        .map(c -> (Coll) c).filter(c -> String.valueOf(c.graphId).equals(req.query("graphId"))).map(c -> c.info)
        .toList());
    s.route(LinkTemplate.COLLECTION_INFO_SELF, "GET", req -> coll(req).info);
    s.route(LinkTemplate.COLLECTION_INFO_SELF, "DELETE",
        req -> forget(req, req.session().table("collections"), req.header("x-collection-name"), "collection"));
    s.route(LinkTemplate.COMPONENT_STORAGE_SELF, "DELETE", req -> forget(req, req.session().table("components"),
        req.header("x-component-storage-name"), "component storage"));
    s.route(LinkTemplate.COLLECTION_ELEMENTS, "PATCH", req -> {
      Coll c = coll(req);
      ModifyCollectionRequest r = req.body(ModifyCollectionRequest.class);
      for (Object sent : JsonUtil.readTopLevelJson(r.values, List.class)) {
        Object e = c.graphId != null && c.info.elementType != null
            ? entity(s.store.graph(c.graphId), c.info.elementType, sent) : sent;
        if (r.remove) {
          c.elements.remove(e);
        } else if (c.info.type != CollectionType.SET || !c.elements.contains(e)) {
          c.elements.add(e);
        }
      }
      return c.info.collectionId;
    });
    s.route(LinkTemplate.COLLECTION_ELEMENTS, "DELETE", req -> {
      coll(req).elements.clear();
      return coll(req).info.collectionId;
    });
    s.route(LinkTemplate.COLLECTION_CLONE, "POST", req -> copy(req, coll(req).mutable));
    s.route(LinkTemplate.COLLECTION_TO_MUTABLE, "POST", req -> copy(req, true));
    s.route(LinkTemplate.COLLECTION_IS_MUTABLE, "GET", req -> coll(req).mutable);
    s.route(LinkTemplate.COLLECTION_CONTAINS, "POST",
        req -> find(coll(req).elements, req.body(ContainsElementRequest.class).element) != null);
    s.route(LinkTemplate.COMPONENT_CONTAINS, "POST", req -> {
      Components components = req.session().get("components", req.header("x-component-storage-name"));
      List<Object> members = components.members(Long.parseLong(req.header("x-id")));
      return find(members, req.body(ContainsElementRequest.class).element) != null;
    });
    s.route(LinkTemplate.COLLECTION_PROXIES_SELF, "POST", req -> {
      CreateCollectionProxyRequest r = req.body(CreateCollectionProxyRequest.class);
      List<Object> elements;
      PropertyType type = PropertyType.VERTEX;
      if (r.isComponentCollection) {
        elements = req.session().<Components>get("components", r.collectionNamespace).members(r.id);
      } else {
        Coll c = req.session().get("collections", r.collectionName);
        elements = c.elements;
        type = c.info.contentType;
      }
      return json("proxyId", s.newProxy(elements.stream().map(e -> json("key", e)).toList()), "size", elements.size(),
          "contentType", type, "idType", type != null && type.isNodeOrEdge() ? idType(elements) : null);
    });
    s.pages(LinkTemplate.COLLECTION_PROXIES_SELF.getPath());
  }

  private static Coll coll(Req req) {
    return req.session().get("collections", req.header("x-collection-name"));
  }

  private static CollectionInfo keep(Req req, Coll c) {
    c.info.collectionId = PgxId.generateFromUuid();
    if (c.info.collectionName == null) {
      c.info.collectionName = "collection_" + c.info.collectionId;
    }
    req.session().table("collections").put(c.info.collectionId.toString(), c);
    return c.info;
  }

  private static CollectionInfo copy(Req req, boolean mutable) {
    Coll from = coll(req);
    Coll c = new Coll();
    c.info.type = from.info.type;
    c.info.elementType = from.info.elementType;
    c.info.contentType = from.info.contentType;
    c.info.collectionName = req.body(CloneCollectionRequest.class).newCollectionName;
    c.graphId = from.graphId;
    c.mutable = mutable;
    c.elements.addAll(from.elements);
    return keep(req, c);
  }

  // ---- J9: maps ----

  private static void maps(StandInServer s) {
    s.route(LinkTemplate.MAPS_SELF, "POST", req -> {
      CreateMapRequest r = req.body(CreateMapRequest.class);
      KeptMap m = new KeptMap();
      m.info.mapName = r.mapName == null ? StandInServer.newId() : r.mapName;
      m.info.keyType = r.keyType;
      m.info.valType = r.valType;
      m.graphId = r.graphId;
      req.session().table("maps").put(m.info.mapName, m);
      return r.isSessionMap ? m.info : new Self(m.info.mapName);
    });
    s.route(LinkTemplate.MAP_ENTRY_SELF, "PUT", req -> {
      KeptMap m = req.session().get("maps", req.header("x-map-name"));
      TypedMapEntry e = req.body(TypedMapEntry.class);
      Object key = m.graphId != null && m.info.keyType.isNodeOrEdge()
          ? entity(s.store.graph(m.graphId), m.info.keyType.toEntityType().get(), e.key) : e.key;
      return json("type", m.info.valType, "value", m.entries.put(key, e.value));
    });
    s.route(LinkTemplate.MAP_ENTRIES, "PATCH", req -> {
      KeptMap m = req.session().get("maps", req.header("x-map-name"));
      Object key = find(m.entries.keySet(), JsonUtil.readTopLevelJson(req.body(TypedObject.class).jsonValue,
          Object.class));
      if (key == null) {
        return false;
      }
      m.entries.remove(key);
      return true;
    });
    s.route(LinkTemplate.MAP_SELF, "DELETE",
        req -> forget(req, req.session().table("maps"), req.header("x-map-name"), "map"));
    s.route(LinkTemplate.MAP_EXTRACT_TOPK, "POST", req -> {
      KeptMap m = req.session().get("maps", req.header("x-map-name"));
      ExtractTopKRequest r = req.body(ExtractTopKRequest.class);
      Coll c = req.session().get("collections", r.collectionName);
      m.entries.entrySet().stream()
          .sorted((a, b) -> Double.compare(((Number) b.getValue()).doubleValue(), ((Number) a.getValue()).doubleValue()))
          .limit(r.k).forEach(e -> c.elements.add(e.getKey()));
      return null;
    });
    s.route(LinkTemplate.MAP_PROXIES_SELF, "POST", req -> {
      KeptMap m = req.session().get("maps", req.body(CreateMapProxyRequest.class).mapName);
      String proxyId = StandInServer.newId();
      req.session().table("mapProxies").put(proxyId, m);
      return json("proxyId", proxyId, "mapName", m.info.mapName, "size", m.entries.size(), "keyType", m.info.keyType,
          "keyIdType", idType(s, m.graphId, m.info.keyType), "valueType", m.info.valType,
          "valueIdType", idType(s, m.graphId, m.info.valType));
    });
    String proxies = LinkTemplate.MAP_PROXIES_SELF.getPath();
    StandInServer.Handler entries = req -> proxied(req).entries.entrySet().stream()
        .map(e -> json("key", e.getKey(), "value", e.getValue())).toList();
    s.pages(proxies + "/entries", entries);
    s.pages(proxies + "/keys", entries);
    String key = LinkTemplate.MAP_PROXY_KEY.getPath();
    s.direct(key, "GET", req -> json("key", mapKey(req)));
    s.direct(key + "/value", "GET", req -> json("value", proxied(req).entries.get(mapKey(req))));
  }

  private static KeptMap proxied(Req req) {
    return req.session().get("mapProxies", req.required("x-proxy-id"));
  }

  /** The held key the x-map-key header names; NotFoundException if the map has none such. */
  private static Object mapKey(Req req) throws IOException {
    Object key = find(proxied(req).entries.keySet(), headerId(req, "x-map-key"));
    if (key == null) {
      throw new NotFoundException("key not found: " + req.header("x-map-key"));
    }
    return key;
  }

  private static IdType idType(StandInServer s, PgxId graphId, PropertyType type) {
    if (graphId == null || type == null || !type.isNodeOrEdge()) {
      return null;
    }
    return idType(ids(s.store.graph(graphId), type.toEntityType().get()));
  }

  // ---- J10: entities and neighbours ----

  private static void entities(StandInServer s) {
    s.route(LinkTemplate.VERTEX_SELF, "GET", req -> lookup(s, req, EntityType.VERTEX));
    s.route(LinkTemplate.VERTEX_IN_TABLE_SELF, "GET", req -> lookup(s, req, EntityType.VERTEX));
    s.route(LinkTemplate.EDGE_SELF, "GET", req -> lookup(s, req, EntityType.EDGE));
    s.route(LinkTemplate.EDGE_IN_TABLE_SELF, "GET", req -> lookup(s, req, EntityType.EDGE));
    s.route(LinkTemplate.RANDOM_ENTITY, "GET", req -> {
      StandInGraph g = graph(s, req);
      EntityType type = EntityType.valueOf(req.query("entityType"));
      List<Object> ids = new ArrayList<>(ids(g, type));
      if (ids.isEmpty()) {
        throw new NotFoundException("the graph has no " + type);
      }
      return entityOf(g, type, ids.get(ThreadLocalRandom.current().nextInt(ids.size())));
    });
    s.route(LinkTemplate.EXISTS, "GET",
        req -> find(ids(graph(s, req), EntityType.valueOf(req.query("entityType"))), req.query("key")) != null);
    s.route(LinkTemplate.VERTEX_NEIGHBORS, "GET", req -> {
      StandInGraph g = graph(s, req);
      Object v = entity(g, EntityType.VERTEX, headerId(req, "x-vertex-id"));
      return edgesAt(g, v, Direction.valueOf(req.query("direction"))).stream().map(g.edges::get)
          .map(e -> entityOf(g, EntityType.VERTEX, e.src().equals(v) ? e.dst() : e.src())).toList();
    });
    s.route(LinkTemplate.CONNECTED_EDGES, "GET", req -> {
      StandInGraph g = graph(s, req);
      Object v = entity(g, EntityType.VERTEX, headerId(req, "x-vertex-id"));
      return edgesAt(g, v, Direction.valueOf(req.query("direction"))).stream()
          .map(e -> entityOf(g, EntityType.EDGE, e)).toList();
    });
    s.route(LinkTemplate.EDGE_COUNT, "GET", req -> {
      StandInGraph g = graph(s, req);
      Object v = entity(g, EntityType.VERTEX, headerId(req, "x-vertex-id"));
      return (long) edgesAt(g, v, Direction.valueOf(req.query("direction"))).size();
    });
    // the vertex reached by following the edge outgoing (its destination) or incoming (its source)
    s.route(LinkTemplate.VERTEX_FROM_EDGE, "GET", req -> {
      StandInGraph g = graph(s, req);
      Store.StandInEdge e = g.edges.get(entity(g, EntityType.EDGE, headerId(req, "x-edge-id")));
      return entityOf(g, EntityType.VERTEX, Direction.valueOf(req.query("direction")) == Direction.INCOMING
          ? e.src() : e.dst());
    });
    s.route(LinkTemplate.VERTEX_LABEL_SELF, "GET", req -> {
      StandInGraph g = graph(s, req);
      return new VertexLabels(new LinkedHashSet<>(g.vertices.get(entity(g, EntityType.VERTEX,
          headerId(req, "x-vertex-id")))));
    });
    s.route(LinkTemplate.EDGE_LABEL_SELF, "GET", req -> {
      StandInGraph g = graph(s, req);
      return new EdgeLabel(g.edges.get(entity(g, EntityType.EDGE, headerId(req, "x-edge-id"))).label());
    });
  }

  /** The vertex or edge the request's id header names, in the x-table-name table if one is given. */
  private static Entity lookup(StandInServer s, Req req, EntityType type) throws IOException {
    StandInGraph g = graph(s, req);
    Entity e = entityOf(g, type, entity(g, type, headerId(req, type == EntityType.EDGE ? "x-edge-id" : "x-vertex-id")));
    String table = req.header("x-table-name");
    if (table != null && !table.equals(e.getTableName())) {
      throw new NotFoundException(type + " " + e.getId() + " not found in table " + table);
    }
    return e;
  }

  private static Entity entityOf(StandInGraph g, EntityType type, Object id) {
    if (type == EntityType.EDGE) {
      return new Edge(g.edges.get(id).label(), id);
    }
    List<String> labels = g.vertices.get(id);
    return new Vertex(labels.isEmpty() ? null : labels.get(0), id);
  }

  /** The ids of the edges at a vertex, in the direction asked. */
  private static List<Object> edgesAt(StandInGraph g, Object v, Direction direction) {
    List<Object> found = new ArrayList<>();
    g.edges.forEach((id, e) -> {
      if (direction != Direction.INCOMING && e.src().equals(v) || direction != Direction.OUTGOING && e.dst().equals(v)) {
        found.add(id);
      }
    });
    return found;
  }

  // ---- J11: algorithm results ----

  private static void results(StandInServer s) {
    s.route(LinkTemplate.COMPONENTS_PROXIES_SELF, "POST", req -> {
      CreateComponentsProxyRequest r = req.body(CreateComponentsProxyRequest.class);
      StandInGraph g = s.store.graph(r.graphId);
      StandInProperty p = g.property(r.propId);
      Map<Object, Object> numbers = new LinkedHashMap<>();
      g.vertices.keySet().stream().filter(p.values::containsKey).forEach(v -> numbers.put(v, p.values.get(v)));
      String proxyId = s.newProxy(numbers.entrySet().stream().map(e -> json("key", e.getKey(), "value", e.getValue()))
          .toList());
      req.session().table("components").put(proxyId, new Components(r.graphId, numbers));
      return json("proxyId", proxyId, "size", numbers.size(), "numComponents", r.numComponents,
          "idType", idType(g.vertices.keySet()));
    });
    s.pages(LinkTemplate.COMPONENTS_PROXIES_SELF.getPath());
    // the path walks the parent and parent-edge properties back from dst; its cost sums the edge costs
    s.route(LinkTemplate.COMPUTE_PATH, "POST", req -> {
      StandInGraph g = graph(s, req);
      PathProxyRequest r = req.body(PathProxyRequest.class);
      List<Object> vertices = new ArrayList<>();
      List<Object> edges = new ArrayList<>();
      if (r.fromSequence) {
        vertices.addAll(req.session().<Coll>get("collections", r.nodeSeqName).elements);
        edges.addAll(req.session().<Coll>get("collections", r.edgeSeqName).elements);
        return json("exists", !vertices.isEmpty(), "cost", edges.size(), "vertices", vertices, "edges", edges);
      }
      Object src = entity(g, EntityType.VERTEX, JsonUtil.readTopLevelJson(r.src.jsonValue, Object.class));
      Object at = entity(g, EntityType.VERTEX, JsonUtil.readTopLevelJson(r.dst.jsonValue, Object.class));
      StandInProperty parent = g.property(r.parentId);
      StandInProperty parentEdge = g.property(r.parentEdgeId);
      vertices.add(at);
      while (!at.equals(src) && parent.values.containsKey(at) && vertices.size() <= g.vertices.size()) {
        edges.add(0, entity(g, EntityType.EDGE, parentEdge.values.get(at)));
        at = entity(g, EntityType.VERTEX, parent.values.get(at));
        vertices.add(0, at);
      }
      boolean exists = at.equals(src);
      double cost = 0;
      for (Object e : edges) {
        cost += r.costId == null ? 1 : ((Number) g.property(r.costId).values.get(e)).doubleValue();
      }
      return json("exists", exists, "cost", exists ? cost : 0, "vertices", exists ? vertices : List.of(),
          "edges", exists ? edges : List.of());
    });
    // the distances from the source are the values of the dist property
    s.route(LinkTemplate.ALLPATH_PROXIES_SELF, "POST", req -> {
      AllPathsProxyRequest r = req.body(AllPathsProxyRequest.class);
      StandInGraph g = s.store.graph(r.graphId);
      entity(g, EntityType.VERTEX, JsonUtil.readTopLevelJson(r.src.jsonValue, Object.class));
      StandInProperty dist = g.property(r.distId);
      List<Object> items = g.vertices.keySet().stream().filter(dist.values::containsKey)
          .map(v -> (Object) json("key", v, "value", dist.values.get(v))).toList();
      return json("proxyId", s.newProxy(items), "size", items.size(), "idType", idType(g.vertices.keySet()));
    });
    s.pages(LinkTemplate.ALLPATH_PROXIES_SELF.getPath());
  }

  // ---- shared helpers ----

  private static StandInGraph graph(StandInServer s, Req req) {
    return s.store.graph(req.header("x-graph-id"));
  }

  private static StandInProperty property(StandInServer s, Req req) {
    return graph(s, req).property(req.header("x-property-name"));
  }

  private static Collection<Object> ids(StandInGraph g, EntityType type) {
    return type == EntityType.EDGE ? g.edges.keySet() : g.vertices.keySet();
  }

  private static IdType idType(Collection<?> ids) {
    return ids.isEmpty() ? null : IdTypeUtils.getElementIdType(ids.iterator().next());
  }

  /** The id a header names: its text, or the "id" of the entity JSON it holds. */
  private static String headerId(Req req, String name) throws IOException {
    String value = req.header(name);
    return value != null && value.startsWith("{") ? JsonUtil.readTopLevelJsonToTree(value).path("id").asText() : value;
  }

  /** The held item with the same text as the one sent (an entity's JSON counts as its id), or null. */
  private static Object find(Collection<?> held, Object sent) {
    Object plain = sent instanceof Map<?, ?> map && map.containsKey("id") ? map.get("id") : sent;
    return held.stream().filter(k -> String.valueOf(k).equals(String.valueOf(plain))).findFirst().orElse(null);
  }

  /** The held id of the vertex or edge sent; NotFoundException if the graph has none such. */
  private static Object entity(StandInGraph g, EntityType type, Object sent) {
    Object id = find(ids(g, type), sent);
    if (id == null) {
      throw new NotFoundException(type + " not found: " + sent);
    }
    return id;
  }

  /** Removes a kept object; NotFoundException if there was none, unless the client said to ignore that. */
  private static Object forget(Req req, Map<String, ?> table, Object key, String what) {
    if (table.remove(String.valueOf(key)) == null && !"true".equals(req.query("ignoreNotFound"))) {
      throw new NotFoundException(what + " not found: " + key);
    }
    return null;
  }

  /** A JSON object of the given name, value pairs (values may be null). */
  private static Map<String, Object> json(Object... pairs) {
    Map<String, Object> object = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      object.put((String) pairs[i], pairs[i + 1]);
    }
    return object;
  }
}
