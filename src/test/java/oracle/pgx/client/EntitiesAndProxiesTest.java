/*
 * Tests entity lookups, neighbour and edge queries, and proxies over algorithm results on a small
 * graph: edges 10 (knows, 1 to 2), 11 (livesIn, 2 to 3) and 12 (livesIn, 1 to 3). Values an
 * algorithm would leave are written with the property helper, which creates a property and fills
 * it in one step; proxies then page through them two entries at a time. Many calls accept either a
 * raw id or a Vertex or Edge wrapper, so ids flattens both forms to ids before comparing.
 */
package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import com.google.common.collect.Lists;

import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.Entity;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.standin.Store;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntitiesAndProxiesTest extends StandInTestBase {

  private PgxId graph;

  @Override
  protected void configure(ClientConfig config) {
    // Pages of two make proxies over three or four entries fetch more than once.
    config.setPrefetchSize(2);
  }

  /** People 1, 2 and 4 and city 3; 1 knows 2, both live in 3; 4 is alone. */
  @BeforeEach
  void seed() {
    Store.StandInGraph g = server.store.add(new Store.StandInGraph("g"));
    g.vertices.put(1L, List.of("Person"));
    g.vertices.put(2L, List.of("Person"));
    g.vertices.put(3L, List.of("City"));
    g.vertices.put(4L, List.of("Person"));
    g.edges.put(10L, new Store.StandInEdge(1L, 2L, "knows"));
    g.edges.put(11L, new Store.StandInEdge(2L, 3L, "livesIn"));
    g.edges.put(12L, new Store.StandInEdge(1L, 3L, "livesIn"));
    graph = g.id;
  }

  /** The ids of entities or plain ids. */
  private static List<Object> ids(Collection<?> entities) {
    // Values that are not entities pass through as they are, so raw ids and wrapped entities
    // compare alike.
    return entities.stream().map(e -> e instanceof Entity ? ((Entity) e).getId() : e).toList();
  }

  private Property property(EntityType type, PropertyType valueType, Map<Object, Object> values) throws Exception {
    // The property is created first and then filled from values, keyed by entity id; the returned
    // Property supplies the id the proxies need.
    Property p = core.createProperty(session, graph, type, valueType, 0, null, false).get();
    core.setProperty(session, graph, p.getId(), type, values, null).get();
    return p;
  }

  @Test
  void entitiesAndNeighbours() throws Exception {
    // Vertex 3 fetched by long id reports its label, City, as its table name.
    Vertex city = core.<Vertex>getEntity(session, graph, EntityType.VERTEX, IdType.LONG, 3L).get();
    assertEquals("City", city.getTableName());
    // Edges compare by label and id.
    assertEquals(new Edge("livesIn", 11L), core.getEntity(session, graph, EntityType.EDGE, IdType.LONG, 11L).get());
    assertEquals("City", core.<Vertex>getEntityFromTable(session, graph, "City", EntityType.VERTEX, IdType.LONG, 3L)
        .get().getTableName());
    // The random vertex must be one of 1 to 4.
    assertTrue((Long) ids(List.of(core.getRandomEntity(session, graph, EntityType.VERTEX).get())).get(0) <= 4);
    assertTrue(core.exists(session, graph, EntityType.VERTEX, IdType.LONG, 4L).get());
    // Id 4 exists as a vertex, but no edge has id 4.
    assertFalse(core.exists(session, graph, EntityType.EDGE, IdType.LONG, 4L).get());

    // Vertex 1's outgoing edges 10 and 12 lead to 2 and 3; city 3's incoming edges 11 and 12 come
    // from 2 and 1, in edge id order.
    assertEquals(List.of(2L, 3L), ids(core.getNeighbors(session, graph, 1L, Direction.OUTGOING, IdType.LONG).get()
        .getLeft()));
    assertEquals(List.of(2L, 1L), ids(core.getNeighbors(session, graph, city, Direction.INCOMING, IdType.LONG).get()
        .getLeft()));
    // Vertex 2 has incoming edge 10 and outgoing edge 11.
    assertEquals(List.of(10L, 11L), ids(core.getEdges(session, graph, 2L, Direction.BOTH).get().getLeft()));
    assertEquals(2L, core.getEdgeCount(session, graph, 1L, Direction.OUTGOING).get());
    // The count for vertex 1 is two (edges 10 and 12) whether it is given as a raw id or as a
    // wrapper.
    assertEquals(2L, core.getEdgeCount(session, graph, new Vertex("Person", 1L), Direction.OUTGOING).get());
    // Edge 11 runs from 2 to 3: OUTGOING yields 3 and INCOMING yields 2.
    assertEquals(List.of(3L, 2L), ids(List.of(
        core.getVertexFromEdge(session, graph, 11L, Direction.OUTGOING).get(),
        core.getVertexFromEdge(session, graph, new Edge("livesIn", 11L), Direction.INCOMING).get())));
    assertEquals(Set.of("Person"), core.getVertexLabels(session, graph, new Vertex("Person", 4L)).get().getLabels());
    assertEquals("knows", core.getEdgeLabel(session, graph, 10L).get().getLabel());
  }

  @Test
  void algorithmResultsArePagedFromTheValuesHeld() throws Exception {
    // Component numbers put 1, 2 and 3 in component 0 and 4 in component 1, so the proxy counts
    // two components.
    Property component = property(EntityType.VERTEX, PropertyType.LONG, Map.of(1L, 0, 2L, 0, 3L, 0, 4L, 1));
    ComponentsProxy components = core.getComponentsProxy(session, graph, component.getId(), 2).get();
    assertEquals(2, components.getNumComponents());
    Map<Object, Long> numbers = new HashMap<>();
    components.entries().forEach(e -> numbers.put(e.getKey(), e.getValue()));
    assertEquals(Map.of(1L, 0L, 2L, 0L, 3L, 0L, 4L, 1L), numbers);
    // The proxy id, parsed as a PgxId, names the stored components for the collection calls that
    // follow.
    PgxId storage = PgxId.fromString(components.getId());
    // A collection made from component 0 holds 1, 2 and 3.
    CollectionInfo first = core.createCollectionFromComponent(session, storage, 0, "first").get();
    assertEquals(List.of(1L, 2L, 3L),
        Lists.newArrayList(core.getCollectionProxy(session, first.collectionId).get().elements()));
    // Component 1 contains 4 but not vertex 1.
    assertTrue(core.containsElementWrappedCollection(session, storage, 1, 4L).get());
    assertFalse(core.containsElementWrappedCollection(session, storage, 1, new Vertex("Person", 1L)).get());
    assertEquals(List.of(4L),
        Lists.newArrayList(core.getComponentCollectionProxy(session, storage, 1).get().elements()));
    core.destroyWrappedCollection(session, storage).get();
    // Once the wrapped components are destroyed, reading a component fails.
    assertThrows(ExecutionException.class, () -> core.getComponentCollectionProxy(session, storage, 1).get());

    // shortest paths from 1 as an algorithm leaves them: parents, parent edges, edge costs, distances
    Property parent = property(EntityType.VERTEX, PropertyType.VERTEX, Map.of(2L, 1L, 3L, new Vertex("Person", 2L)));
    // Vertex 2 is reached through edge 10 and vertex 3 through edge 11.
    Property parentEdge = property(EntityType.VERTEX, PropertyType.EDGE, Map.of(2L, 10L, 3L, 11L));
    // Edges 10 and 11 cost 1.5 and 2.0, so the path 1, 2, 3 costs 3.5; edge 12, at 5.0, is not on
    // it.
    Property cost = property(EntityType.EDGE, PropertyType.DOUBLE, Map.of(10L, 1.5, 11L, 2.0, 12L, 5.0));
    Property dist = property(EntityType.VERTEX, PropertyType.DOUBLE, Map.of(1L, 0.0, 2L, 1.5, 3L, 3.5));
    // Following parents back from 3 gives 3 by edge 11 from 2, and 2 by edge 10 from 1; the target
    // is passed wrapped and the source raw.
    PathProxy path = core.getPathProxy(session, graph, 1L, new Vertex("City", 3L), cost.getId(), parent.getId(),
        parentEdge.getId()).get();
    assertTrue(path.exists());
    assertEquals(3.5, path.getCost());
    assertEquals(List.of(1L, 2L, 3L), ids(path.getVertices()));
    assertEquals(List.of(10L, 11L), ids(path.getEdges()));
    // Vertex 4 has no parent, so no path reaches it.
    assertFalse(core.getPathProxy(session, graph, 1L, 4L, cost.getId(), parent.getId(), parentEdge.getId()).get()
        .exists());

    CollectionInfo nodes = core.createCollection(session, graph, CollectionType.SEQUENCE, EntityType.VERTEX, "n").get();
    CollectionInfo edges = core.createCollection(session, graph, CollectionType.SEQUENCE, EntityType.EDGE, "e").get();
    core.addAllToCollection(session, nodes.collectionId, List.of(1L, 3L)).get();
    core.addAllToCollection(session, edges.collectionId, List.of(12L)).get();
    // A path built straight from a vertex collection and an edge collection: 1 to 3 over edge 12.
    PathProxy direct = core.getPathProxy(session, graph, nodes.collectionId, edges.collectionId).get();
    assertEquals(List.of(1L, 3L), ids(direct.getVertices()));
    assertEquals(List.of(12L), ids(direct.getEdges()));

    // The all-paths proxy maps each vertex to its value in dist; vertex 4 has no distance and does
    // not appear.
    AllPathsProxy all = core.getAllPathsProxy(session, graph, 1L, cost.getId(), dist.getId(), parent.getId(),
        parentEdge.getId()).get();
    Map<Object, Double> distances = new HashMap<>();
    all.entries().forEach(e -> distances.put(e.getKey(), e.getValue()));
    assertEquals(Map.of(1L, 0.0, 2L, 1.5, 3L, 3.5), distances);
  }
}
