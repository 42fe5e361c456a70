// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

import com.fasterxml.jackson.databind.JsonNode;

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
 * Properties, scalars, collections, maps, entities and algorithm results. Property values
 * live in the shared Store; scalars, collections, maps and component results per session. The
 * client names a vertex or edge by its id or by its JSON (with an "id"): the stand-in takes the held
 * id with the same text. A vertex's table is its first label, an edge's its label. What the engine
 * would compute (components, paths, distances) is read off the property values held; a filter
 * keeps the entities its expression quotes a label of, as a subgraph from a filter does.
 */
final class EntityRoutes {

  /** A collection of a session: its description, graph, elements and whether it may change. */
  static final class Coll {
    final CollectionInfo info = new CollectionInfo();
    final PgxId graphId;
    boolean mutable = true;
    final List<Object> elements = new ArrayList<>();

    Coll(CollectionType type, EntityType elementType, PropertyType contentType, String name, PgxId graphId) {
      info.type = type;
      info.elementType = elementType;
      info.contentType = contentType == null && elementType != null ? elementType.toPropertyType() : contentType;
      info.collectionName = name;
      this.graphId = graphId;
    }
  }

  /** A map of a session: its description, graph and entries. */
  static final class KeptMap {
    final MapInfo info = new MapInfo();
    PgxId graphId;
    final Map<Object, Object> entries = new LinkedHashMap<>();
  }

  /** A components result: the component number of each vertex, as the property held it. */
  static final class Components {
    final PgxId graphId;
    final Map<Object, Object> numbers;

    Components(PgxId graphId, Map<Object, Object> numbers) {
      this.graphId = graphId;
      this.numbers = numbers;
    }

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

  // ---- properties ----

  private static void properties(StandInServer s) {
    s.route(LinkTemplate.PROPERTIES_SELF, "POST", req -> {
      CreatePropertyRequest r = req.body(CreatePropertyRequest.class);
      return add(graph(s, req), r.name, r.entityType, r.type, r.dimension).meta;
    });
    s.route(LinkTemplate.PROPERTY_SELF, "DELETE",
        req -> forget(req, graph(s, req).properties, req.header("x-property-name"), "property"));
    s.route(LinkTemplate.PROPERTY_NAME, "PUT", req -> {
      Property m = property(s, req).meta;
      String name = req.body(MovePropertyRequest.class).newName;
      property(s, req).meta = new Property(m.getId(), name, m.getEntityType(), m.getType(), m.getDimension());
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
        put(p, entity(graph(s, req), p.meta.getEntityType(), item.getKey()), p.typed(item.getValue()));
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

  private static StandInProperty add(StandInGraph g, String name, EntityType type, PropertyType valueType, int dim) {
    PgxId id = PgxId.generateFromUuid();
    String named = name == null ? "property_" + id : name;
    StandInProperty p = new StandInProperty(new Property(id, named, type, valueType, dim));
    g.properties.put(id.toString(), p);
    return p;
  }

  private static void fill(StandInGraph g, StandInProperty p, Object value) {
    if (value != null) {
      ids(g, p.meta.getEntityType()).forEach(id -> p.values.put(id, p.typed(value)));
    }
  }

  private static void put(StandInProperty p, Object id, Object value) {
    if (value == null) {
      p.values.remove(id);
    } else {
      p.values.put(id, value);
    }
  }

  /** The components of a vector value: a PgxVect, or a list as a frame's column holds it. */
  private static List<?> vector(Object value) {
    return value instanceof PgxVect ? ((PgxVect<?>) value).getValues() : (List<?>) value;
  }

  // ---- scalars ----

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
      req.session().table("scalars").put(name, new ScalarValue<>(Store.typed(value, held.getType().getTypeClass()),
          held.getType()));
      return null;
    });
    s.route(LinkTemplate.SCALAR_VALUE_SELF, "GET", req -> req.session().get("scalars", req.header("x-scalar-name")));
    s.route(LinkTemplate.SCALAR_SELF, "DELETE",
        req -> forget(req, req.session().table("scalars"), req.header("x-scalar-name"), "scalar"));
  }

  // ---- collections ----

  private static void collections(StandInServer s) {
    s.route(LinkTemplate.COLLECTIONS_SELF, "POST", req -> {
      CreateCollectionRequest r = req.body(CreateCollectionRequest.class);
      if (r.fromComponent) {
        Components components = req.session().get("components", r.componentStorageName);
        Coll c = new Coll(r.type, EntityType.VERTEX, null, r.collectionName, components.graphId);
        c.elements.addAll(components.members(r.componentId));
        c.mutable = false;
        return keep(req, c);
      }
      Coll c = new Coll(r.type, r.fromFilter ? r.filter.getEntityType() : r.elementType, r.contentType,
          r.collectionName, r.graphId);
      if (r.fromFilter) {
        StandInGraph g = s.store.graph(r.graphId);
        ids(g, c.info.elementType).stream().filter(id -> g.passes(r.filter, id)).forEach(c.elements::add);
        c.mutable = false;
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
            ? entity(s.store.graph(c.graphId), c.info.elementType, sent)
            : Store.typed(sent, c.info.contentType.getTypeClass());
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
    s.route(LinkTemplate.COMPONENT_CONTAINS, "POST", req -> find(req.session().<Components>get("components",
        req.header("x-component-storage-name")).members(Long.parseLong(req.header("x-id"))),
        req.body(ContainsElementRequest.class).element) != null);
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
    Coll c = new Coll(from.info.type, from.info.elementType, from.info.contentType,
        req.body(CloneCollectionRequest.class).newCollectionName, from.graphId);
    c.mutable = mutable;
    c.elements.addAll(from.elements);
    return keep(req, c);
  }

  // ---- maps ----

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
          ? entity(s.store.graph(m.graphId), m.info.keyType.toEntityType().get(), e.key)
          : Store.typed(e.key, m.info.keyType.getTypeClass());
      return json("type", m.info.valType, "value", m.entries.put(key, Store.typed(e.value,
          m.info.valType.getTypeClass())));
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
          .sorted((a, b) -> Double.compare(((Number) b.getValue()).doubleValue(),
              ((Number) a.getValue()).doubleValue()))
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
    StandInServer.Handler entries = req -> items(proxied(req).entries);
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

  // ---- entities and neighbours ----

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
      Object v = idAt(g, req, EntityType.VERTEX);
      return edgesAt(g, req).stream().map(g.edges::get)
          .map(e -> entityOf(g, EntityType.VERTEX, e.src.equals(v) ? e.dst : e.src)).toList();
    });
    s.route(LinkTemplate.CONNECTED_EDGES, "GET",
        req -> edgesAt(graph(s, req), req).stream().map(e -> entityOf(graph(s, req), EntityType.EDGE, e)).toList());
    s.route(LinkTemplate.EDGE_COUNT, "GET", req -> (long) edgesAt(graph(s, req), req).size());
    // the vertex reached by following the edge outgoing (its destination) or incoming (its source)
    s.route(LinkTemplate.VERTEX_FROM_EDGE, "GET", req -> {
      StandInGraph g = graph(s, req);
      Store.StandInEdge e = g.edges.get(idAt(g, req, EntityType.EDGE));
      boolean incoming = Direction.valueOf(req.query("direction")) == Direction.INCOMING;
      return entityOf(g, EntityType.VERTEX, incoming ? e.src : e.dst);
    });
    s.route(LinkTemplate.VERTEX_LABEL_SELF, "GET", req -> new VertexLabels(
        new LinkedHashSet<>(graph(s, req).vertices.get(idAt(graph(s, req), req, EntityType.VERTEX)))));
    s.route(LinkTemplate.EDGE_LABEL_SELF, "GET",
        req -> new EdgeLabel(graph(s, req).edges.get(idAt(graph(s, req), req, EntityType.EDGE)).label));
  }

  /** The vertex or edge the request's id header names, in the x-table-name table if one is given. */
  private static Entity lookup(StandInServer s, Req req, EntityType type) throws IOException {
    Entity e = entityOf(graph(s, req), type, idAt(graph(s, req), req, type));
    String table = req.header("x-table-name");
    if (table != null && !table.equals(e.getTableName())) {
      throw new NotFoundException(type + " " + e.getId() + " not found in table " + table);
    }
    return e;
  }

  /** The held id of the vertex (x-vertex-id) or edge (x-edge-id) the request names. */
  private static Object idAt(StandInGraph g, Req req, EntityType type) throws IOException {
    return entity(g, type, headerId(req, type == EntityType.EDGE ? "x-edge-id" : "x-vertex-id"));
  }

  private static Entity entityOf(StandInGraph g, EntityType type, Object id) {
    if (type == EntityType.EDGE) {
      return new Edge(g.edges.get(id).label, id);
    }
    List<String> labels = g.vertices.get(id);
    return new Vertex(labels.isEmpty() ? null : labels.get(0), id);
  }

  /** The ids of the edges at the request's vertex, in the request's direction. */
  private static List<Object> edgesAt(StandInGraph g, Req req) throws IOException {
    Object v = idAt(g, req, EntityType.VERTEX);
    Direction direction = Direction.valueOf(req.query("direction"));
    return g.edges.keySet().stream().filter(id -> direction != Direction.INCOMING && g.edges.get(id).src.equals(v)
        || direction != Direction.OUTGOING && g.edges.get(id).dst.equals(v)).toList();
  }

  // ---- algorithm results ----

  private static void results(StandInServer s) {
    s.route(LinkTemplate.COMPONENTS_PROXIES_SELF, "POST", req -> {
      CreateComponentsProxyRequest r = req.body(CreateComponentsProxyRequest.class);
      StandInGraph g = s.store.graph(r.graphId);
      Map<Object, Object> numbers = held(g, g.property(r.propId));
      String proxyId = s.newProxy(items(numbers));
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
        return json("exists", !vertices.isEmpty(), "cost", edges.size(), "vertices", classed(vertices), "edges",
            classed(edges));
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
      return json("exists", exists, "cost", exists ? cost : 0, "vertices", classed(exists ? vertices : List.of()),
          "edges", classed(exists ? edges : List.of()));
    });
    // the distances from the source are the values of the dist property
    s.route(LinkTemplate.ALLPATH_PROXIES_SELF, "POST", req -> {
      AllPathsProxyRequest r = req.body(AllPathsProxyRequest.class);
      StandInGraph g = s.store.graph(r.graphId);
      entity(g, EntityType.VERTEX, JsonUtil.readTopLevelJson(r.src.jsonValue, Object.class));
      Map<Object, Object> distances = held(g, g.property(r.distId));
      return json("proxyId", s.newProxy(items(distances)), "size", distances.size(),
          "idType", idType(g.vertices.keySet()));
    });
    s.pages(LinkTemplate.ALLPATH_PROXIES_SELF.getPath());
  }

  /** Ids as JSON that names the class of each, as a path's (and a vector's components) are read. */
  private static JsonNode classed(List<Object> ids) {
    return JsonUtil.getMapper().valueToTree(new PgxVect<>(ids)).get("values");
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

  /** The id a header names: its text, or the entity JSON it holds. */
  private static Object headerId(Req req, String name) throws IOException {
    String value = req.header(name);
    return value != null && value.startsWith("{") ? JsonUtil.readTopLevelJson(value, Map.class) : value;
  }

  /** The held item with the same text as the one sent (an entity or its JSON counts as its id), or null. */
  private static Object find(Collection<?> held, Object sent) {
    Object entity = sent instanceof Map && ((Map<?, ?>) sent).containsKey("id")
        ? JsonUtil.getMapper().convertValue(sent, Vertex.class) : sent;
    Object plain = entity instanceof Entity ? ((Entity) entity).getId() : entity;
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

  /** The values a vertex property holds, by vertex in graph order. */
  private static Map<Object, Object> held(StandInGraph g, StandInProperty p) {
    Map<Object, Object> values = new LinkedHashMap<>();
    g.vertices.keySet().stream().filter(p.values::containsKey).forEach(v -> values.put(v, p.values.get(v)));
    return values;
  }

  /** The {"key", "value"} page items of a map's entries. */
  private static List<Object> items(Map<?, ?> entries) {
    return entries.entrySet().stream().map(e -> (Object) json("key", e.getKey(), "value", e.getValue())).toList();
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
