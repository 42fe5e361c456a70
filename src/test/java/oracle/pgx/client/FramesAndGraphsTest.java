/*
 * Covers frames built from columns (printing, head and tail, flattening, selecting, joining,
 * union, conversion to a PGQL result set, storing, describing and loading), graphs made from
 * frames and their lifecycle, and how frame rows are uploaded under a request size limit. The
 * frame helper takes alternating column name, type and value list arguments. print renders a frame
 * as a tab-separated header followed by rows, with rows joined by a vertical bar.
 */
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

import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.Property;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.EntityProviderConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.location.EntityProviderLocation;
import oracle.pgx.loaders.location.GraphLocation;

import org.junit.jupiter.api.Test;

class FramesAndGraphsTest extends StandInTestBase {

  @Override
  protected void configure(ClientConfig config) {
    // Upload batches of four rows, so the ten-row frame below is sent in several requests.
    config.setUploadBatchSize(4);
  }

  private String print(FrameMetaData frame) throws Exception {
    return core.printFrame(session, frame.getId(), 100, 0, false, "|").get();
  }

  @Test
  void framesAreBuiltQueriedStoredAndLoaded() throws Exception {
    FrameMetaData people = frame("people", "id", PropertyType.INTEGER, List.of(1, 2, 3),
        "name", PropertyType.STRING, List.of("ann", "bob", "cy"), "pos", PropertyType.DOUBLE,
        List.of(List.of(0.5, 1.5), List.of(2.5, 3.5), List.of(4.5, 5.5)));
    assertEquals(List.of("id", "name", "pos"), people.getColumnNames());
    assertEquals(3L, core.frameCount(session, people.getId()).get());
    // One row from offset 1 is bob's.
    assertEquals("id\tname\tpos|2\tbob\t[2.5, 3.5]", core.printFrame(session, people.getId(), 1, 1, false, "|").get());
    // Head 2 gives rows 1 and 2; tail 1 gives row 3.
    assertEquals("id\tname\tpos|1\tann\t[0.5, 1.5]|2\tbob\t[2.5, 3.5]",
        print(core.frameHead(session, people.getId(), 2, false).get()));
    assertEquals("id\tname\tpos|3\tcy\t[4.5, 5.5]", print(core.frameTail(session, people.getId(), 1, false).get()));
    // The two-element vector column pos becomes pos_0 and pos_1.
    FrameMetaData flat = core.flattenFrame(session, people.getId(), false, new String[] {"pos"}).get();
    assertEquals(List.of("id", "name", "pos_0", "pos_1"), flat.getColumnNames());
    // Mapping name to who keeps only that column, renamed.
    LinkedHashMap<String, String> mapping = new LinkedHashMap<>(Map.of("name", "who"));
    FrameMetaData names = core.selectFrame(session, people.getId(), mapping, false).get();
    assertEquals("who|ann|bob|cy", print(names));
    FrameMetaData cities = frame("cities", "person", PropertyType.INTEGER, List.of(3, 1), "city",
        PropertyType.STRING, List.of("Oslo", "Rome"));
    // Joins flat.id to cities.person with right columns prefixed r_; only ids 1 and 3 match, rows
    // follow the left frame, and bob is dropped.
    FrameMetaData joined = core.joinFrame(session, flat.getId(), cities.getId(), "id", "person", "", "r_").get();
    assertEquals("id\tname\tpos_0\tpos_1\tr_person\tr_city|1\tann\t0.5\t1.5\t1\tRome|3\tcy\t4.5\t5.5\t3\tOslo",
        print(joined));
    // The union of three copies of names is their nine rows in order.
    assertEquals("who|ann|bob|cy|ann|bob|cy|ann|bob|cy",
        print(core.frameUnion(session, names.getId(), names.getId(), names.getId()).get()));
    // Two rows, and the column names are carried over from the frame.
    PgqlResultSetProxy resultSet = core.frameToPgqlResultSet(session, cities.getId()).get();
    assertEquals(2, resultSet.getNumResults());
    assertEquals(List.of("person", "city"), resultSet.getColumnNames());

    // Storing cities to mem:towns lets describeFrame return the name and column order, and the
    // loaded frame keeps the stored row order, 3 Oslo then 1 Rome.
    core.storeFrame(session, cities.getId(), new EntityProviderConfig("towns", "csv", "mem:towns", null), false).get();
    EntityProviderConfig described = core.describeFrame(session, new EntityProviderLocation("csv", "mem:towns")).get();
    assertEquals("towns", described.getName());
    assertEquals(List.of("person", "city"), List.copyOf(described.getColumns().keySet()));
    FrameMetaData loaded = core.loadRowFrame(session, described).get();
    assertEquals("person\tcity|3\tOslo|1\tRome", print(loaded));
    core.destroyFrame(session, loaded.getId()).get();
    // A destroyed frame can no longer be counted.
    assertNotFound(() -> core.frameCount(session, loaded.getId()).get());
  }

  @Test
  void graphsAreMadeFromFramesAndManaged() throws Exception {
    // Vertex frame ids 1 to 3 with a name column; edge frame knows links 1 to 2 and 2 to 3 and
    // carries since.
    FrameMetaData vertices = frame("person", "id", PropertyType.INTEGER, List.of(1, 2, 3),
        "name", PropertyType.STRING, List.of("ann", "bob", "cy"));
    FrameMetaData edges = frame("knows", "src", PropertyType.INTEGER, List.of(1, 2), "dst", PropertyType.INTEGER,
        List.of(2, 3), "since", PropertyType.INTEGER, List.of(2001, 2002));
    Graph graph = core.createGraphFromFrames(session,
        new GraphFrameDeclaration("social", List.of(vertices.getId()), List.of(edges.getId()))).get();
    assertEquals(3, graph.getNumVertices());
    assertEquals(2, graph.getNumEdges());
    // Columns besides ids and endpoints become properties: name on vertices, since on edges.
    Property name = graph.getVertexProperties().get(0);
    assertEquals("name", name.getName());
    assertEquals("since", graph.getEdgeProperties().get(0).getName());
    assertEquals("social", core.getGraphResult(session, graph.getId()).get().getName());
    // The listing for a freshly generated namespace still contains social.
    assertTrue(core.getGraphs(session, new Namespace(PgxId.generateFromUuid())).get().contains("social"));

    GraphConfig config = new GraphConfig("social", "pgb", "mem:social");
    // Storing with empty property sets and loading back creates a second snapshot of the same
    // graph, so two graphs are listed.
    core.storeGraphWithProperties(session, graph.getId(), config, Set.of(), Set.of(), false).get();
    assertEquals("social", core.describeGraph(session, new GraphLocation("pgb", "mem:social")).get().getName());
    Graph loaded = core.loadGraphWithProperties(session, config, null).get();
    assertEquals(3, loaded.getNumVertices());
    assertEquals(loaded.getId(), core.getGraphResultByName(session, null, "social").get().getId());
    assertEquals(2, core.getGraphs(session).get().size());
    // Snapshots are listed in creation order, the original first.
    assertEquals(List.of(graph.getCreationTimestamp(), loaded.getCreationTimestamp()),
        core.getAvailableSnapshots(session, config).get().stream().map(GraphMetaData::getCreationTimestamp).toList());
    assertEquals(2, core.getAvailableSnapshots(session, graph.getId()).get().size());
    // The original is not fresh; refresh returns the loaded, newer snapshot, and checkout at the
    // original timestamp returns the original.
    assertFalse(core.isFresh(session, graph.getId()).get());
    assertEquals(loaded.getId(), core.refresh(session, graph.getId(), false).get().getId());
    assertEquals(graph.getId(), core.checkout(session, loaded.getId(), graph.getCreationTimestamp()).get().getId());
    // The snapshot at the original timestamp still has its two edges.
    assertEquals(2, core.getSnapshot(session, loaded.getId(), graph.getCreationTimestamp()).get().getNumEdges());

    core.renameGraph(session, graph.getId(), "network").get();
    // After renaming the original, looking up network returns the newer loaded snapshot.
    assertEquals(loaded.getId(), core.getGraphResultByName(session, null, "network").get().getId());
    // The clone keeps only the name vertex property and no edge properties.
    Graph clone = core.cloneGraph(session, graph.getId(), List.of(name.getId()), List.of(), "copy").get();
    assertEquals("copy", clone.getName());
    assertEquals(List.of("name"), clone.getVertexProperties().stream().map(Property::getName).toList());
    assertTrue(clone.getEdgeProperties().isEmpty());
    core.destroyGraphWithProperties(session, clone.getId()).get();
    assertNotFound(() -> core.getGraphResult(session, clone.getId()).get());
  }

  @Test
  void rowsGoInBatchesHalvedWhenTooLarge() throws Exception {
    // With a limit of 3 the ten rows still arrive complete and in order.
    server.setRequestSizeLimit(3);
    List<Integer> rows = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
    FrameMetaData frame = frame("numbers", "n", PropertyType.INTEGER, rows);
    assertEquals("n|0|1|2|3|4|5|6|7|8|9", print(frame));

    server.setRequestSizeLimit(0);
    // With a limit of 0 even a single row is too large; the future fails with an
    // IllegalArgumentException carrying FRAME_BUILDER_SINGLE_ROW_TOO_LARGE.
    ExecutionException tooLarge = assertThrows(ExecutionException.class,
        () -> frame("numbers", "n", PropertyType.INTEGER, rows));
    assertInstanceOf(IllegalArgumentException.class, tooLarge.getCause());
    assertEquals(ErrorMessages.getMessage("FRAME_BUILDER_SINGLE_ROW_TOO_LARGE"), tooLarge.getCause().getMessage());
    // An empty column map is rejected by the call itself, before any future is returned.
    IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
        () -> core.addRowsToFrameBuilder(session, PgxId.generateFromUuid(), Map.of()));
    assertEquals(ErrorMessages.getMessage("FRAME_BUILDER_INVALID_COLUMNS"), empty.getMessage());

    // A builder with one integer column n; after it is destroyed, adding rows to it ends in
    // not-found.
    PgxId destroyed = core.createFrameBuilder(session, new EntityProviderConfig("gone", "rows", null,
        new LinkedHashMap<>(Map.of("n", PropertyType.INTEGER)))).get();
    core.destroyFrameBuilder(session, destroyed).get();
    assertNotFound(() -> core.addRowsToFrameBuilder(session, destroyed, Map.of("n", rows.subList(0, 5))).get());
  }
}
