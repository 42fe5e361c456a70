/*
 * Exercises the client's collection and map calls on a graph seeded before each test with five
 * vertices, 1 to 4 labelled Person and 5 labelled City. Each test creates a collection or map
 * through core, changes it, then reads it back through a proxy and compares exact contents and
 * order. configure sets upload batches and prefetch pages to two, smaller than the lists the tests
 * send and read, so those lists cross batch and page boundaries. The elements helper drains a
 * collection proxy into a list, in proxy order, for the comparisons.
 */
package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Lists;

import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.pojo.MapInfo;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.standin.Store;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CollectionsAndMapsTest extends StandInTestBase {

  /**
   * Id of the graph seeded in seed; it is replaced before every test, so no test sees another's
   * graph.
   */
  private PgxId graph;

  @Override
  protected void configure(ClientConfig config) {
    config.setUploadBatchSize(2);
    config.setPrefetchSize(2);
  }

  @BeforeEach
  void seed() {
    // Vertices 1 to 4 get the Person label and vertex 5 gets City, which lets the Person filter
    // below select exactly four ids.
    Store.StandInGraph g = server.store.add(new Store.StandInGraph("g"));
    for (long v = 1; v <= 5; v++) {
      g.vertices.put(v, List.of(v < 5 ? "Person" : "City"));
    }
    graph = g.id;
  }

  private List<Object> elements(CollectionInfo c) throws Exception {
    // Reads every element through the proxy, page by page, so the result also shows the order the
    // server keeps.
    return Lists.newArrayList(core.getCollectionProxy(session, c.collectionId).get().elements());
  }

  @Test
  void collectionsKeepTheirElements() throws Exception {
    // A vertex SET, so the duplicate 2 in the next add is stored only once.
    CollectionInfo friends = core.createCollection(session, graph, CollectionType.SET, EntityType.VERTEX, "friends")
        .get();
    // five elements over batches of two; the set keeps vertex 2 once
    core.addAllToCollection(session, friends.collectionId, List.of(1L, 2L, new Vertex("Person", 3L), 4L, 2L)).get();
    // Removing 4 leaves 1, 2 and 3; the wrapped Vertex for 3 was stored as its plain id.
    core.removeAllFromCollection(session, friends.collectionId, List.of(4L)).get();
    assertTrue(core.containsElement(session, friends.collectionId, 3L).get());
    // Membership accepts a raw id or a Vertex wrapper; 4 was removed, so even the wrapped form is
    // absent.
    assertFalse(core.containsElement(session, friends.collectionId, new Vertex("Person", 4L)).get());
    assertEquals(List.of(1L, 2L, 3L), elements(friends));

    // The clone named copy is one of the four names listed below.
    core.cloneCollection(session, friends.collectionId, "copy").get();
    // The filter keeps the four Person vertices in a SEQUENCE, and a collection made from a filter
    // reports itself immutable.
    CollectionInfo all = core.createCollectionFromFilter(session, graph, CollectionType.SEQUENCE,
        new GraphFilter("vertex.label() = 'Person'", EntityType.VERTEX), "all").get();
    assertFalse(core.isCollectionMutable(session, all.collectionId).get());
    // toMutableCollection makes a new mutable collection, open, holding the same ids 1 to 4 in
    // order.
    CollectionInfo open = core.toMutableCollection(session, all.collectionId, "open").get();
    assertTrue(core.isCollectionMutable(session, open.collectionId).get());
    assertEquals(List.of(1L, 2L, 3L, 4L), elements(open));
    List<String> names = new ArrayList<>();
    core.getCollections(session, graph).get().forEach(c -> names.add(c.collectionName));
    // Names are compared as a set because the listing order is not asserted.
    assertEquals(Set.of("friends", "copy", "all", "open"), Set.copyOf(names));

    // clearCollection completes with the id of the collection it emptied.
    assertEquals(friends.collectionId, core.clearCollection(session, friends.collectionId).get());
    assertEquals(List.of(), elements(friends));
    core.destroyCollection(session, friends.collectionId).get();
    // Once destroyed, the collection lookup ends in not-found.
    assertNotFound(() -> core.getCollection(session, friends.collectionId).get());

    // A collection of string values with no graph; as a SEQUENCE it keeps the repeated a and the
    // order.
    CollectionInfo words = core.createCollection(session, CollectionType.SEQUENCE, PropertyType.STRING, "words").get();
    core.addAllToCollection(session, words.collectionId, List.of("a", "b", "a")).get();
    assertEquals(List.of("a", "b", "a"), elements(words));
    assertTrue(core.containsElement(session, words.collectionId, "b").get());
  }

  @Test
  void mapsKeepTheirEntries() throws Exception {
    // The created map's id is the name it was given, and later calls address it by that name.
    assertEquals("scores", core.createMap(session, graph, PropertyType.VERTEX, PropertyType.DOUBLE, "scores").get()
        .getId());
    // Setting a new key returns null because there was no previous value.
    assertNull(core.setMapEntry(session, "scores", 1L, 0.5).get());
    core.setMapEntry(session, "scores", new Vertex("Person", 2L), 1.5).get();
    core.setMapEntry(session, "scores", 3L, 2.5).get();
    // Overwriting key 1 returns the value it replaced, 0.5.
    assertEquals(0.5, core.setMapEntry(session, "scores", 1L, 0.75).get());
    // Removing an existing key returns true; key 3 is gone afterwards.
    assertTrue(core.removeMapEntry(session, "scores", 3L).get());
    core.setMapEntry(session, "scores", 4L, 0.25).get();

    MapProxy<Object, Double> scores = core.<Object, Double>getMapProxy(session, "scores").get();
    // Keys 1, 2 and 4 remain after 3 was removed.
    assertEquals(3, scores.size());
    assertEquals(0.75, scores.get(1L));
    // A Vertex wrapper finds the value stored under the same raw id.
    assertEquals(1.5, scores.get(new Vertex("Person", 2L)));
    assertTrue(scores.containsKey(4L));
    assertFalse(scores.containsKey(3L));
    // Keys come back as raw ids, 1, 2, 4, even though key 2 was set through a wrapper.
    assertEquals(List.of(1L, 2L, 4L), Lists.newArrayList(scores.keys()));
    Map<Object, Double> entries = new HashMap<>();
    scores.entries().forEach(e -> entries.put(e.getKey(), e.getValue()));
    assertEquals(Map.of(1L, 0.75, 2L, 1.5, 4L, 0.25), entries);

    CollectionInfo top = core.createCollection(session, graph, CollectionType.SET, EntityType.VERTEX, "top").get();
    // Top two by value: 2 (1.5) then 1 (0.75); 4 (0.25) is left out, and the collection keeps that
    // descending order.
    core.extractTopKFromMap(session, "scores", top.collectionId, 2).get();
    assertEquals(List.of(2L, 1L), elements(top));

    // A map with string keys and integer values, not tied to a graph.
    MapInfo counts = core.createMap(session, PropertyType.STRING, PropertyType.INTEGER, "counts").get();
    assertEquals(PropertyType.STRING, counts.keyType);
    core.setMapEntry(session, "counts", "a", 3).get();
    MapProxy<String, Integer> countsProxy = core.<String, Integer>getMapProxy(session, "counts").get();
    assertEquals(3, countsProxy.get("a"));
    assertFalse(countsProxy.containsKey("z"));

    core.destroyMap(session, "scores").get();
    // After destroying the map, asking for its proxy ends in not-found.
    assertNotFound(() -> core.getMapProxy(session, "scores").get());
  }
}
