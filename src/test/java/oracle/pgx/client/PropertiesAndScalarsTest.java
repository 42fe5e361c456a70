/*
 * Creates, writes, reads, renames, clones, fills, combines, expands and destroys vertex
 * properties, and creates and destroys scalars, through the client core API, against the server
 * that StandInTestBase runs. Before every test, seed adds a graph of five Person vertices, ids 1
 * to 5, straight into the server's store. The value helper reads one vertex property value by key.
 * Both loops check that a long, a float and a float vector each read back in the type they were
 * written with. The batch size and prefetch size of 2 are smaller than the three values written
 * and the five values read.
 */
package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.api.PgxVect;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.api.internal.ScalarValue;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.standin.Store;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PropertiesAndScalarsTest extends StandInTestBase {

  /**
   * Id of the seeded graph, replaced before every test.
   */
  private PgxId graph;

  @Override
  protected void configure(ClientConfig config) {
    config.setUploadBatchSize(2);
    config.setPrefetchSize(2);
  }

  @BeforeEach
  void seed() {
    Store.StandInGraph g = server.store.add(new Store.StandInGraph("g"));
    for (long v = 1; v <= 5; v++) {
      g.vertices.put(v, List.of("Person"));
    }
    graph = g.id;
  }

  private Object value(Property p, Object key) throws Exception {
    // The key may be a plain Long id or a Vertex; the test uses both.
    return core.getPropertyValue(session, graph, p.getId(), EntityType.VERTEX, key).get().getValue();
  }

  @Test
  void propertiesAreWrittenInBatchesAndReadBackInPages() throws Exception {
    // Dimension 0 makes a plain property rather than a vector.
    Property age = core.createProperty(session, graph, EntityType.VERTEX, PropertyType.INTEGER, 0, "age", true).get();
    assertEquals("age", age.getName());
    Map<Object, Integer> ages = new LinkedHashMap<>(Map.of(1L, 31, 2L, 42, 3L, 53));
    // three values over batches of two, after a fill with the default that they must not be overwritten by
    core.setProperty(session, graph, age.getId(), EntityType.VERTEX, ages, 7).get();
    assertEquals(42, value(age, 2L));
    // A Vertex made of a label and an id reads the same value as the bare id 3.
    assertEquals(53, value(age, new Vertex("Person", 3L)));
    // Vertex 5 is missing from the map, so it holds the default 7.
    assertEquals(7, value(age, 5L));

    PropertyProxy<Integer> proxy = core.<Integer>getPropertyProxy(session, graph, age.getId(), EntityType.VERTEX, false)
        .get();
    Map<Object, Integer> paged = new HashMap<>();
    proxy.entries().forEach(e -> paged.put(e.getKey(), e.getValue()));
    // Vertices 4 and 5 were not in the map and carry the default.
    assertEquals(Map.of(1L, 31, 2L, 42, 3L, 53, 4L, 7, 5L, 7), paged);

    core.renameProperty(session, graph, age.getId(), EntityType.VERTEX, "years").get();
    // The new name shows in the graph's metadata.
    assertEquals("years", core.getGraphResult(session, graph).get().getVertexProperties().get(0).getName());
    Property copy = core.cloneProperty(session, graph, age.getId(), EntityType.VERTEX, "copy").get();
    core.fillProperty(session, graph, copy.getId(), 9, EntityType.VERTEX).get();
    // Filling the clone with 9 leaves the original at 31, so a clone keeps its own values.
    assertEquals(31, value(age, 1L));
    assertEquals(9, value(copy, 1L));

    Property both = core.combine(session, graph, EntityType.VERTEX, List.of(age.getId(), copy.getId()), "both").get();
    // Combining two properties gives one property of dimension 2.
    assertEquals(2, both.getDimension());
    List<Property> parts = core.expand(session, graph, both.getId(), EntityType.VERTEX, "part").get();
    // Expanded parts are named with the prefix plus an index.
    assertEquals(List.of("part_0", "part_1"), parts.stream().map(Property::getName).toList());
    // Components follow the combine order: part_0 is age (42 at vertex 2) and part_1 is the filled
    // copy (9).
    assertEquals(42, value(parts.get(0), 2L));
    assertEquals(9, value(parts.get(1), 2L));

    core.destroyProperty(session, graph, age.getId(), EntityType.VERTEX).get();
    assertNotFound(() -> value(age, 1L));

    // a value reads back in the type it was given
    for (Object given : List.of(3L, 1.5f, new PgxVect<>(List.of(2.0f, 20.0f)))) {
      boolean vector = given instanceof PgxVect;
      // A vector is created as FLOAT with dimension 2, while other values take their type from
      // their class with dimension 0. A null name is passed.
      Property p = core.createProperty(session, graph, EntityType.VERTEX, vector ? PropertyType.FLOAT
          : PropertyType.getTypeFor(given.getClass()), vector ? 2 : 0, null, false).get();
      core.setProperty(session, graph, p.getId(), EntityType.VERTEX, Map.of(1L, given), null).get();
      assertEquals(values(given), values(value(p, 1L)));
    }
  }

  /** A value, or a vector's components, for comparing. */
  private static Object values(Object value) {
    // Vectors are compared through their component lists.
    return value instanceof PgxVect ? ((PgxVect<?>) value).getValues() : value;
  }

  @Test
  void scalarsKeepTheirValue() throws Exception {
    // The scalar's id is the name it was given.
    assertEquals("rate", core.createScalar(session, graph, PropertyType.DOUBLE, "rate").get().getId());
    core.setScalarValue(session, "rate", 2.5).get();
    ScalarValue<Double> rate = core.<Double>getScalarValue(session, "rate").get();
    assertEquals(2.5, rate.getValue());
    assertEquals(PropertyType.DOUBLE, rate.getType());

    core.destroyScalar(session, "rate").get();
    assertNotFound(() -> core.getScalarValue(session, "rate").get());

    // a value reads back in the type it was given
    for (Object given : List.of(42L, 1.5f, new PgxVect<>(List.of(2.0f, 20.0f)))) {
      boolean vector = given instanceof PgxVect;
      // With a null name, the id the call returns is the one used for the value.
      String name = core.createScalar(session, graph, vector ? PropertyType.FLOAT
          : PropertyType.getTypeFor(given.getClass()), vector ? 2 : 0, null).get().getId();
      core.setScalarValue(session, name, given).get();
      assertEquals(values(given), values(core.getScalarValue(session, name).get().getValue()));
    }
  }
}
