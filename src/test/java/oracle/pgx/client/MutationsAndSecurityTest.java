package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.expansion.internal.GraphExpansionConfig;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.internal.CoreGraphPersistenceApi.PinTarget;
import oracle.pgx.api.internal.EdgeChanges;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.VertexChanges;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.auth.PgxResourcePermission;
import oracle.pgx.common.auth.PgxRole;
import oracle.pgx.common.auth.PgxUser;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.types.AuthorizationType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ChangeTrackingMap;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.IdGenerationStrategy;
import oracle.pgx.config.OnAddExistingElement;
import oracle.pgx.config.OnInvalidChange;
import oracle.pgx.config.OnRequiredConversion;
import oracle.pgx.config.PgxRedactionRuleConfig;
import oracle.pgx.standin.Store.StandInEdge;
import oracle.pgx.standin.Store.StandInGraph;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J14-J16: graph mutations, change sets, sharing and security, on a graph seeded in the stand-in. */
class MutationsAndSecurityTest extends StandInTestBase {

  private PgxId g;
  private PgxId age;
  private PgxId since;

  @Override
  protected void configure(ClientConfig config) {
    config.setUploadBatchSize(4);
  }

  /** Persons 1, 2, 4 and city 3; edges 10..16 with a double 1->3 and a self loop on 3. */
  @BeforeEach
  void seed() {
    StandInGraph graph = server.store.add(new StandInGraph("g"));
    List.of(1L, 2L, 4L).forEach(v -> graph.vertices.put(v, List.of("person")));
    graph.vertices.put(3L, List.of("city"));
    graph.edges.put(10L, new StandInEdge(1L, 2L, "knows"));
    graph.edges.put(11L, new StandInEdge(2L, 1L, "knows"));
    graph.edges.put(12L, new StandInEdge(1L, 3L, "livesIn"));
    graph.edges.put(13L, new StandInEdge(1L, 3L, "livesIn"));
    graph.edges.put(14L, new StandInEdge(3L, 3L, "near"));
    graph.edges.put(15L, new StandInEdge(4L, 2L, "knows"));
    graph.edges.put(16L, new StandInEdge(3L, 1L, "hosts"));
    age = graph.addProperty("age", EntityType.VERTEX, PropertyType.INTEGER).meta.getId();
    since = graph.addProperty("since", EntityType.EDGE, PropertyType.INTEGER).meta.getId();
    g = graph.id;
  }

  @Test
  void derivesGraphs() throws Exception {
    Graph people = core.createSubgraphFromFilter(session, g, List.of(age), List.of(),
        new GraphFilter("vertex.label() = 'person'", EntityType.VERTEX), "people").get();
    assertGraph(people, "people", 3, 3);
    assertEquals(List.of("age"), people.getVertexProperties().stream().map(Property::getName).toList());
    PgxId leftSet = PgxId.generateFromUuid();
    server.getSessions().get(session.getSessionId()).table("collections").put(leftSet.toString(), List.of(1, 4));
    Graph bipartite = core.createBipartiteSubgraphFromLeftSet(session, g, List.of(), List.of(), leftSet, "bi", "isLeft").get();
    assertGraph(bipartite, "bi", 4, 4);
    assertEquals("isLeft", bipartite.getVertexProperties().get(0).getName());
    assertGraph(core.createBipartiteSubgraphFromInDegree(session, g, null, null, "sources", "isLeft", false).get(),
        "sources", 4, 1);
    assertGraph(core.createUndirectedGraph(session, g, new MutationStrategy("undirected")).get(), "undirected", 4, 4);
    assertGraph(core.simplifyGraph(session, g, new MutationStrategy("simple")).get(), "simple", 4, 5);
    assertGraph(core.createTransposedGraph(session, g, new MutationStrategy(null)).get(), "g_transposed", 4, 7);
    assertGraph(core.sortByDegree(session, g, null, null, false, true, false, "sorted").get(), "sorted", 4, 7);
    assertGraph(core.createSparsifiedSubgraph(session, g, null, null, 0.5, "sparse").get(), "sparse", 4, 4);
  }

  @Test
  void appliesChanges() throws Exception {
    ChangeTrackingMap<Long, VertexChanges> vertices = new ChangeTrackingMap<>();
    vertices.add(5L, new VertexChanges(Set.of("person"), Map.of("age", 20)));
    vertices.update(1L, new VertexChanges(null, Map.of("age", 31)));
    vertices.remove(3L);
    ChangeTrackingMap<Object, EdgeChanges> edges = new ChangeTrackingMap<>();
    edges.add(20L, new EdgeChanges(5L, 1L, "knows", Map.of("since", 2020)));
    addChanges("cs", g, vertices, edges);
    assertGraph(build(g, "cs", "g2"), "g2", 4, 4);

    ChangeTrackingMap<Long, VertexChanges> removal = new ChangeTrackingMap<>();
    removal.remove(4L);
    addChanges("cs2", g, removal, new ChangeTrackingMap<>());
    Graph snapshot = core.buildNewGraphSnapshot(session, g, "cs2", IdType.LONG, Map.of(), Map.of(), null, null).get();
    assertGraph(snapshot, "g", 3, 6);

    LinkedHashMap<String, oracle.pgx.config.EntityProviderConfig> none = new LinkedHashMap<>();
    assertGraph(core.alterGraph(session, g, "noCities", true, none, none, none, none, Set.of("city"), Set.of(), null)
        .get(), "noCities", 3, 3);
    assertGraph(core.alterGraphNewSnapshot(session, g, false, none, none, none, none, Set.of(), Set.of("livesIn"), null)
        .get(), "g", 4, 5);
    assertGraph(core.expandGraph(session, g, new GraphExpansionConfig(List.of("SELECT 1"), "expanded")).get(),
        "expanded", 4, 7);
  }

  @Test
  void publishesAndPins() throws Exception {
    core.publish(session, g, List.of(age), List.of()).get();
    assertTrue(core.isPublished(session, g).get());
    assertFalse(core.isPublishedWithSnapshots(session, g).get());
    assertTrue(core.isPropertyPublished(session, g, age, EntityType.VERTEX).get());
    assertFalse(core.isPropertyPublished(session, g, since, EntityType.EDGE).get());
    core.publishProperty(session, g, since, EntityType.EDGE).get();
    assertTrue(core.isPropertyPublished(session, g, since, EntityType.EDGE).get());
    core.publishWithSnapshots(session, g, null, null).get();
    assertTrue(core.isPublishedWithSnapshots(session, g).get());

    core.setPinned(session, g, PinTarget.GRAPH_WITH_SNAPSHOTS, true).get();
    assertTrue(core.isPinned(session, g, PinTarget.GRAPH_WITH_SNAPSHOTS).get());
    assertFalse(core.isPinned(session, g, PinTarget.GRAPH).get());
  }

  @Test
  void grantsAndRevokesPermissionsAndAddsAndRemovesRules() throws Exception {
    PgxUser me = new PgxUser("token-of-test"); // the stand-in takes the bearer token as the user
    assertEquals(PgxResourcePermission.NONE, core.getPermission(session, g).get());
    core.grantPermission(session, g, me, PgxResourcePermission.WRITE).get();
    core.grantPermission(session, g, new PgxRole("readers"), PgxResourcePermission.READ).get();
    assertEquals(PgxResourcePermission.WRITE, core.getPermission(session, g).get());
    core.revokePermission(session, g, me).get();
    core.revokePermission(session, g, new PgxRole("readers")).get();
    assertEquals(PgxResourcePermission.NONE, core.getPermission(session, g).get());

    PgxRedactionRuleConfig rule = new PgxRedactionRuleConfig("hideAge");
    core.addRedactionRule(session, g, rule, AuthorizationType.USER, "alice", "bob").get();
    assertEquals("hideAge", core.getRedactionRules(session, g, AuthorizationType.USER, "alice").get().get(0).getName());
    assertEquals(List.of(), core.getRedactionRules(session, g, AuthorizationType.ROLE, "alice").get());
    core.removeRedactionRule(session, g, rule, AuthorizationType.USER, "alice").get();
    assertEquals(List.of(), core.getRedactionRules(session, g, AuthorizationType.USER, "alice").get());
    assertEquals(1, core.getRedactionRules(session, g, AuthorizationType.USER, "bob").get().size());

    ExecutionException e = assertThrows(ExecutionException.class,
        () -> core.getPermission(session, PgxId.generateFromUuid()).get());
    assertInstanceOf(NotFoundException.class, e.getCause());
  }

  /** 8 changes with batch size 4: split by 4 (limit 4), then halved to 2 and 1 (limit 2). */
  @Test
  void uploadsChangesInBatchesHalvedWhenTooLarge() throws Exception {
    for (int limit : new int[] {4, 2}) {
      server.setRequestSizeLimit(limit);
      ChangeTrackingMap<Long, VertexChanges> vertices = new ChangeTrackingMap<>();
      ChangeTrackingMap<Object, EdgeChanges> edges = new ChangeTrackingMap<>();
      for (long v = 100; v < 105; v++) {
        vertices.add(v, new VertexChanges(Set.of("x"), Map.of()));
      }
      for (long v = 100; v < 103; v++) {
        edges.add(v + 100, new EdgeChanges(v, v + 1, "next", Map.of()));
      }
      addChanges("batched" + limit, null, vertices, edges);
      assertGraph(build(null, "batched" + limit, "b" + limit), "b" + limit, 5, 3);
    }
  }

  /** 3 changes under the batch size go as one request: refused whole by a limit of 2, accepted by 3. */
  @Test
  void sendsChangesUnderTheBatchSizeInOneRequest() throws Exception {
    ChangeTrackingMap<Long, VertexChanges> vertices = new ChangeTrackingMap<>();
    for (long v = 100; v < 103; v++) {
      vertices.add(v, new VertexChanges(Set.of("x"), Map.of()));
    }
    server.setRequestSizeLimit(2);
    ExecutionException e = assertThrows(ExecutionException.class,
        () -> addChanges("single", null, vertices, new ChangeTrackingMap<>()));
    assertEquals(ErrorMessages.getMessage("REQUEST_TOO_LARGE"), e.getCause().getMessage());
    server.setRequestSizeLimit(3);
    addChanges("single", null, vertices, new ChangeTrackingMap<>());
    assertGraph(build(null, "single", "one"), "one", 3, 0);
  }

  private void addChanges(String changeSet, PgxId graph, ChangeTrackingMap<Long, VertexChanges> vertices,
      ChangeTrackingMap<Object, EdgeChanges> edges) throws Exception {
    core.addChanges(session, changeSet, vertices.getChangeSet(), edges.getChangeSet(), graph, OnAddExistingElement.ERROR,
        OnAddExistingElement.ERROR, OnInvalidChange.ERROR, OnRequiredConversion.ERROR, IdGenerationStrategy.USER_IDS,
        IdGenerationStrategy.USER_IDS).get();
  }

  private Graph build(PgxId graph, String changeSet, String name) throws Exception {
    return core.buildGraph(session, graph, changeSet, IdType.LONG, Map.of(), Map.of(), name,
        new GraphBuilderConfig(true, true), null).get();
  }

  private static void assertGraph(Graph graph, String name, long vertices, long edges) {
    assertEquals(name, graph.getName());
    assertEquals(vertices, graph.getNumVertices(), "vertices of " + name);
    assertEquals(edges, graph.getNumEdges(), "edges of " + name);
  }
}
