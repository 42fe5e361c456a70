/*
 * Exercises graph derivation, change sets, publishing, pinning, permissions and redaction rules
 * through the client core API, against the server that StandInTestBase runs. Before every test,
 * seed builds graph g from five frames and stores its id and its two property ids in fields that
 * the tests then read. Most expected vertex and edge counts can be traced by hand from that seed
 * graph. The helpers fix what the tests share: addChanges sets the change-set policies, build sets
 * the builder settings, and assertGraph checks a graph's name and counts. The batching tests
 * depend on the upload batch size of 4 set in configure.
 */
package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.expansion.internal.GraphExpansionConfig;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.internal.CoreGraphPersistenceApi.PinTarget;
import oracle.pgx.api.internal.EdgeChanges;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.VertexChanges;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.auth.PgxResourcePermission;
import oracle.pgx.common.auth.PgxRole;
import oracle.pgx.common.auth.PgxUser;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.types.AuthorizationType;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ChangeTrackingMap.ChangeSetEntry;
import oracle.pgx.common.util.ChangeTrackingMap.ChangeType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.IdGenerationStrategy;
import oracle.pgx.config.OnAddExistingElement;
import oracle.pgx.config.OnInvalidChange;
import oracle.pgx.config.OnRequiredConversion;
import oracle.pgx.config.PgxRedactionRuleConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Graph mutations, change sets, sharing and security, on a graph built from frames. */
class MutationsAndSecurityTest extends StandInTestBase {

  /**
   * Id of the graph that seed builds, replaced before every test.
   */
  private PgxId g;
  /**
   * Id of the only non-id vertex column, the persons' age, read as the first vertex property.
   */
  private PgxId age;
  /**
   * Id of the only non-endpoint edge column, the knows edges' since, read as the first edge
   * property.
   */
  private PgxId since;

  @Override
  protected void configure(ClientConfig config) {
    // Both batching tests depend on this size: 8 changes exceed it and are split, while 3 changes
    // stay under it and go in a single request.
    config.setUploadBatchSize(4);
  }

  /** Persons 1, 2, 4 and city 3, from frames; edges 0..6 with a double 1->3 and a self loop on 3. */
  @BeforeEach
  void seed() throws Exception {
    // All ids are LONG so that the change sets below can name vertices with plain Long keys.
    PropertyType id = PropertyType.LONG;
    FrameMetaData persons = frame("person", "id", id, List.of(1L, 2L, 4L), "age", PropertyType.INTEGER,
        List.of(30, 40, 50));
    FrameMetaData cities = frame("city", "id", id, List.of(3L));
    // The knows edges are 1->2, 2->1 and 4->2, with since values 2001, 2002 and 2003.
    FrameMetaData knows = frame("knows", "src", id, List.of(1L, 2L, 4L), "dst", id, List.of(2L, 1L, 2L), "since",
        PropertyType.INTEGER, List.of(2001, 2002, 2003));
    // The two identical 1->3 edges, together with the self loop 3->3 below, give the derivations
    // duplicates and loops to remove.
    FrameMetaData livesIn = frame("livesIn", "src", id, List.of(1L, 1L), "dst", id, List.of(3L, 3L));
    FrameMetaData near = frame("near", "src", id, List.of(3L, 3L), "dst", id, List.of(3L, 1L));
    // The result has 4 vertices (1, 2, 4, 3) and 7 edges (3 knows, 2 livesIn, 2 near).
    Graph graph = core.createGraphFromFrames(session, new GraphFrameDeclaration("g",
        List.of(persons.getId(), cities.getId()), List.of(knows.getId(), livesIn.getId(), near.getId()))).get();
    age = graph.getVertexProperties().get(0).getId();
    since = graph.getEdgeProperties().get(0).getId();
    g = graph.getId();
  }

  @Test
  void derivesGraphs() throws Exception {
    // Keeping only persons 1, 2 and 4 leaves the three knows edges among them, since every livesIn
    // and near edge touches city 3.
    Graph people = core.createSubgraphFromFilter(session, g, List.of(age), List.of(),
        new GraphFilter("vertex.label() = 'person'", EntityType.VERTEX), "people").get();
    assertGraph(people, "people", 3, 3);
    // Only age was asked for as a vertex property and no edge property was asked for, so the
    // subgraph carries age alone.
    assertEquals(List.of("age"), people.getVertexProperties().stream().map(Property::getName).toList());
    CollectionInfo left = core.createCollection(session, g, CollectionType.SET, EntityType.VERTEX, "left").get();
    core.addAllToCollection(session, left.collectionId, List.of(1L, 4L)).get();
    // The 4 edges expected match the seed edges that start at a left vertex: 1->2, the two 1->3
    // and 4->2.
    Graph bipartite = core.createBipartiteSubgraphFromLeftSet(session, g, List.of(), List.of(), left.collectionId, "bi",
        "isLeft").get();
    assertGraph(bipartite, "bi", 4, 4);
    Property isLeft = bipartite.getVertexProperties().get(0);
    assertEquals("isLeft", isLeft.getName());
    Map<Object, Boolean> marks = new HashMap<>();
    // The proxy's entries are copied into a map, so the check does not depend on the order in
    // which they arrive.
    core.<Boolean>getPropertyProxy(session, bipartite.getId(), isLeft.getId(), EntityType.VERTEX, false).get()
        .entries().forEach(e -> marks.put(e.getKey(), e.getValue()));
    // Only members of the left collection are marked true.
    assertEquals(Map.of(1L, true, 2L, false, 3L, false, 4L, true), marks);
    // In the seed only vertex 4 has in-degree 0, and its single out-edge 4->2 is the 1 edge
    // expected.
    assertGraph(core.createBipartiteSubgraphFromInDegree(session, g, null, null, "sources", "isLeft", false).get(),
        "sources", 4, 1);
    // The seed holds 4 distinct unordered pairs: {1,2}, {2,4}, {1,3} and {3,3}, so the parallel
    // and reverse edges collapse into 4.
    assertGraph(core.createUndirectedGraph(session, g, new MutationStrategy("undirected")).get(), "undirected", 4, 4);
    // Merging the duplicate 1->3 and dropping the self loop 3->3 takes the 7 edges down to 5.
    assertGraph(core.simplifyGraph(session, g, new MutationStrategy("simple")).get(), "simple", 4, 5);
    // With a null name, the transposed graph is named after its source as g_transposed and keeps
    // all 7 edges.
    assertGraph(core.createTransposedGraph(session, g, new MutationStrategy(null)).get(), "g_transposed", 4, 7);
    assertGraph(core.sortByDegree(session, g, null, null, false, true, false, "sorted").get(), "sorted", 4, 7);
    assertGraph(core.createSparsifiedSubgraph(session, g, null, null, 0.5, "sparse").get(), "sparse", 4, 4);
  }

  @Test
  void appliesChanges() throws Exception {
    // the changes name the graph's own vertices and edges by the ids its frames gave them
    List<ChangeSetEntry<Long, VertexChanges>> vertices = List.of(
        new ChangeSetEntry<>(5L, new VertexChanges(Set.of("person"), Map.of("age", 20)), ChangeType.ADDED),
        new ChangeSetEntry<>(1L, new VertexChanges(null, Map.of("age", 31)), ChangeType.UPDATED),
        new ChangeSetEntry<>(3L, null, ChangeType.REMOVED));
    // Edge 20 joins the new vertex 5 to vertex 1, and edge 0 is the first knows edge, 1->2.
    List<ChangeSetEntry<Object, EdgeChanges>> edges = List.of(
        new ChangeSetEntry<>(20L, new EdgeChanges(5L, 1L, "knows", Map.of("since", 2020)), ChangeType.ADDED),
        new ChangeSetEntry<>(0L, null, ChangeType.REMOVED));
    addChanges("cs", g, vertices, edges);
    // Trace: vertices 1, 2 and 4 plus the new 5 give 4. Of the 7 edges, edge 0 and the four edges
    // touching 3 go, which leaves 2, plus edge 20 gives 3.
    Graph changed = build(g, "cs", "g2");
    assertGraph(changed, "g2", 4, 3);
    // Vertex 1's age goes from 30 to the updated 31.
    assertEquals(31, core.getPropertyValue(session, changed.getId(), changed.getVertexProperties().get(0).getId(),
        EntityType.VERTEX, 1L).get().getValue());

    addChanges("cs2", g, List.of(new ChangeSetEntry<>(4L, null, ChangeType.REMOVED)), List.of());
    // Building g2 left g itself unchanged, so removing vertex 4 here drops only its edge 4->2,
    // leaving 3 vertices and 6 edges.
    Graph snapshot = core.buildNewGraphSnapshot(session, g, "cs2", IdType.LONG, Map.of(), Map.of(), null, null).get();
    assertGraph(snapshot, "g", 3, 6);

    // Empty provider maps, so the alterations below only remove providers and add none.
    LinkedHashMap<String, oracle.pgx.config.EntityProviderConfig> none = new LinkedHashMap<>();
    // Dropping the city provider removes vertex 3 along with every livesIn and near edge, which
    // leaves the 3 knows edges.
    assertGraph(core.alterGraph(session, g, "noCities", true, none, none, none, none, Set.of("city"), Set.of(), null)
        .get(), "noCities", 3, 3);
    // Without a new name the snapshot keeps the name g; removing livesIn takes out its 2 edges,
    // leaving 5 of the 7.
    assertGraph(core.alterGraphNewSnapshot(session, g, false, none, none, none, none, Set.of(), Set.of("livesIn"), null)
        .get(), "g", 4, 5);
    assertGraph(core.expandGraph(session, g, new GraphExpansionConfig(List.of("SELECT 1"), "expanded")).get(),
        "expanded", 4, 7);
  }

  @Test
  void publishesAndPins() throws Exception {
    core.publish(session, g, List.of(age), List.of()).get();
    assertTrue(core.isPublished(session, g).get());
    // Publishing the graph alone does not count as publishing it with snapshots.
    assertFalse(core.isPublishedWithSnapshots(session, g).get());
    assertTrue(core.isPropertyPublished(session, g, age, EntityType.VERTEX).get());
    // Only the properties listed in publish become published, and since was not in that list.
    assertFalse(core.isPropertyPublished(session, g, since, EntityType.EDGE).get());
    core.publishProperty(session, g, since, EntityType.EDGE).get();
    assertTrue(core.isPropertyPublished(session, g, since, EntityType.EDGE).get());
    core.publishWithSnapshots(session, g, null, null).get();
    assertTrue(core.isPublishedWithSnapshots(session, g).get());

    core.setPinned(session, g, PinTarget.GRAPH_WITH_SNAPSHOTS, true).get();
    assertTrue(core.isPinned(session, g, PinTarget.GRAPH_WITH_SNAPSHOTS).get());
    // Pinning with snapshots does not pin the plain GRAPH target.
    assertFalse(core.isPinned(session, g, PinTarget.GRAPH).get());
  }

  @Test
  void grantsAndRevokesPermissionsAndAddsAndRemovesRules() throws Exception {
    PgxUser me = new PgxUser("token-of-test"); // the stand-in takes the bearer token as the user
    // Before any grant, the caller has no permission on the graph.
    assertEquals(PgxResourcePermission.NONE, core.getPermission(session, g).get());
    core.grantPermission(session, g, me, PgxResourcePermission.WRITE).get();
    core.grantPermission(session, g, new PgxRole("readers"), PgxResourcePermission.READ).get();
    // The caller's permission comes from the user grant; the READ grant to the role does not
    // replace the user's WRITE.
    assertEquals(PgxResourcePermission.WRITE, core.getPermission(session, g).get());
    core.revokePermission(session, g, me).get();
    core.revokePermission(session, g, new PgxRole("readers")).get();
    assertEquals(PgxResourcePermission.NONE, core.getPermission(session, g).get());

    PgxRedactionRuleConfig rule = new PgxRedactionRuleConfig("hideAge");
    // One call adds the rule for both users alice and bob.
    core.addRedactionRule(session, g, rule, AuthorizationType.USER, "alice", "bob").get();
    assertEquals("hideAge", core.getRedactionRules(session, g, AuthorizationType.USER, "alice").get().get(0).getName());
    // Rules are looked up by authorization type as well as by name, so alice as a ROLE has none.
    assertEquals(List.of(), core.getRedactionRules(session, g, AuthorizationType.ROLE, "alice").get());
    core.removeRedactionRule(session, g, rule, AuthorizationType.USER, "alice").get();
    assertEquals(List.of(), core.getRedactionRules(session, g, AuthorizationType.USER, "alice").get());
    // Removing the rule for alice leaves bob's copy in place.
    assertEquals(1, core.getRedactionRules(session, g, AuthorizationType.USER, "bob").get().size());

    // A freshly generated id names no graph, so the lookup must fail as not found.
    assertNotFound(() -> core.getPermission(session, PgxId.generateFromUuid()).get());
  }

  /** 8 changes with batch size 4: split by 4 (limit 4), then halved to 2 and 1 (limit 2). */
  @Test
  void uploadsChangesInBatchesHalvedWhenTooLarge() throws Exception {
    // Each limit gets its own change-set name and graph name, so the two rounds do not collide.
    for (int limit : new int[] {4, 2}) {
      server.setRequestSizeLimit(limit);
      List<ChangeSetEntry<Long, VertexChanges>> vertices = new ArrayList<>();
      List<ChangeSetEntry<Object, EdgeChanges>> edges = new ArrayList<>();
      // Vertices 100 to 104, five in all.
      for (long v = 100; v < 105; v++) {
        vertices.add(new ChangeSetEntry<>(v, new VertexChanges(Set.of("x"), Map.of()), ChangeType.ADDED));
      }
      // Edges 200 to 202 form the chain 100->101->102->103, which with the five vertices makes 8
      // changes.
      for (long v = 100; v < 103; v++) {
        edges.add(new ChangeSetEntry<>(v + 100, new EdgeChanges(v, v + 1, "next", Map.of()), ChangeType.ADDED));
      }
      // With a null graph, the change set holds only these elements, so the result is exactly 5
      // vertices and 3 edges.
      addChanges("batched" + limit, null, vertices, edges);
      assertGraph(build(null, "batched" + limit, "b" + limit), "b" + limit, 5, 3);
    }
  }

  /** 3 changes under the batch size go as one request: refused whole by a limit of 2, accepted by 3. */
  @Test
  void sendsChangesUnderTheBatchSizeInOneRequest() throws Exception {
    List<ChangeSetEntry<Long, VertexChanges>> vertices = new ArrayList<>();
    for (long v = 100; v < 103; v++) {
      vertices.add(new ChangeSetEntry<>(v, new VertexChanges(Set.of("x"), Map.of()), ChangeType.ADDED));
    }
    server.setRequestSizeLimit(2);
    // The whole single request is refused, and the failure arrives as the cause of an
    // ExecutionException thrown by the future.
    ExecutionException e = assertThrows(ExecutionException.class,
        () -> addChanges("single", null, vertices, List.of()));
    assertEquals(ErrorMessages.getMessage("REQUEST_TOO_LARGE"), e.getCause().getMessage());
    server.setRequestSizeLimit(3);
    // The same change-set name is used again after the refusal, this time under a limit that fits
    // all three changes.
    addChanges("single", null, vertices, List.of());
    assertGraph(build(null, "single", "one"), "one", 3, 0);
  }

  /**
   * Every policy is ERROR and ids are user-given, so a clash or invalid change fails the call
   * rather than being skipped or renumbered. A null graph means a change set that starts from
   * nothing.
   */
  private void addChanges(String changeSet, PgxId graph, List<ChangeSetEntry<Long, VertexChanges>> vertices,
      List<ChangeSetEntry<Object, EdgeChanges>> edges) throws Exception {
    core.addChanges(session, changeSet, vertices, edges, graph, OnAddExistingElement.ERROR,
        OnAddExistingElement.ERROR, OnInvalidChange.ERROR, OnRequiredConversion.ERROR, IdGenerationStrategy.USER_IDS,
        IdGenerationStrategy.USER_IDS).get();
  }

  /**
   * Builds with LONG ids and no extra properties; the graph argument may be null for a change set
   * that starts from nothing.
   */
  private Graph build(PgxId graph, String changeSet, String name) throws Exception {
    return core.buildGraph(session, graph, changeSet, IdType.LONG, Map.of(), Map.of(), name,
        new GraphBuilderConfig(true, true), null).get();
  }

  /**
   * Each count check names the graph in its failure message, which tells apart the many graphs
   * checked within one test.
   */
  private static void assertGraph(Graph graph, String name, long vertices, long edges) {
    assertEquals(name, graph.getName());
    assertEquals(vertices, graph.getNumVertices(), "vertices of " + name);
    assertEquals(edges, graph.getNumEdges(), "edges of " + name);
  }
}
