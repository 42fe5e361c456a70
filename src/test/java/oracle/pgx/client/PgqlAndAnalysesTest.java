/*
 * Runs PGQL queries, explanations, result sets, prepared statements, query options and compiled
 * analyses through the client core API, against the server that StandInTestBase runs. Before every
 * test, seedGraph adds a graph named people straight into the server's store, with five person
 * vertices and one edge, and keeps its id. The rows helper drains a result set into a list, and
 * failure returns the cause of a failed future. The prefetch size is set below the five rows that
 * the whole-graph queries return.
 */
package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import oracle.pgx.api.GmCompilerOptimization;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.CompilationResult;
import oracle.pgx.api.internal.CompiledProgramMetaData;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.pojo.BindValueImpl;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.internal.PgqlOption;
import oracle.pgx.standin.Store;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PgqlAndAnalysesTest extends StandInTestBase {

  /**
   * Id of the people graph, taken from the store entry after it is added.
   */
  private PgxId graphId;

  @Override
  protected void configure(ClientConfig config) {
    // Smaller than the 5 rows that most queries here return.
    config.setPrefetchSize(2);
  }

  @BeforeEach
  void seedGraph() {
    // The graph goes straight into the server's store, so the tests can query it without building
    // it through the client.
    Store.StandInGraph graph = server.store.add(new Store.StandInGraph("people"));
    for (int v = 1; v <= 5; v++) {
      graph.vertices.put(v, List.of("person"));
    }
    // The only edge, 1->2, which the clone below must carry over.
    graph.edges.put(0, new Store.StandInEdge(1, 2, "knows"));
    graphId = graph.id;
  }

  /**
   * Collects every row from rows(); the query test calls this twice on the same result set and
   * expects the same rows both times.
   */
  private static List<List<Object>> rows(PgqlResultSetProxy resultSet) throws Exception {
    List<List<Object>> rows = new ArrayList<>();
    resultSet.rows().forEach(rows::add);
    return rows;
  }

  private static Throwable failure(Future<?> future) {
    // The future must fail, and the cause is returned so the test can check its type.
    return assertThrows(ExecutionException.class, future::get).getCause();
  }

  @Test
  void queriesPreparesExplainsAndTurnsResultsIntoFrames() throws Exception {
    String pgql = "SELECT v, v.name AS name FROM MATCH (v) ON people";
    PgqlResultSetProxy resultSet = core.queryPgql(session, pgql).get();
    assertEquals(List.of("v", "name"), resultSet.getColumnNames());
    assertEquals(5, resultSet.getNumResults());
    // The third row holds vertex 3 in both columns, which matches the INTEGER type of both frame
    // columns below.
    assertEquals(List.of(3, 3), rows(resultSet).get(2));
    assertEquals(5, core.executePgql(session, graphId, "SELECT n FROM MATCH (n)", null).get().getNumResults());

    // Without a graph, the top of the plan carries the query text itself.
    assertEquals(pgql, core.explainPgql(session, pgql).get().getInfo());
    // With a graph, the plan's second child is the name column.
    assertEquals("name", core.explainPgql(session, graphId, pgql).get().getChildren().get(1).getInfo());

    // Looking the result set up again by id gives the same rows.
    PgqlResultSetProxy again = core.getPgqlResultSet(session, resultSet.getId()).get();
    assertEquals(rows(resultSet), rows(again));
    FrameMetaData frame = core.createFrameFromPgqlResult(session, resultSet.getId()).get();
    assertEquals(List.of("v", "name"), frame.getColumnNames());
    assertEquals(List.of(PropertyType.INTEGER, PropertyType.INTEGER), frame.getColumnTypes());
    assertEquals(5, frame.getNumRows());
    core.destroyPgqlResultSet(session, resultSet.getId()).get();
    // Once destroyed, the result set can no longer be found.
    assertNotFound(() -> core.getPgqlResultSet(session, resultSet.getId()).get());

    PreparedStatementProxy statement = core.preparePgql(session, graphId, "SELECT v, ? AS tag FROM MATCH (v)").get();
    BindValueImpl[] tag = {new BindValueImpl(1, PropertyType.STRING, "red")};
    // Bind index 1 fills the single placeholder, so the first row is vertex 1 with tag red.
    assertEquals(List.of(1, "red"), rows(core.executePreparedStatement(session, graphId, statement.getId(), tag)
        .get()).get(0));
    PreparedStatementProxy any = core.preparePgql(session, "SELECT ? AS tag FROM MATCH (v) ON people").get();
    // The query names its graph with ON people, so no graph id is passed; index 4 is the fifth and
    // last row.
    assertEquals(List.of("blue"), rows(core.executeAnyPreparedStatement(session, null, any.getId(),
        new BindValueImpl[] {new BindValueImpl(1, PropertyType.STRING, "blue")}).get()).get(4));
    core.destroyPreparedStatement(session, statement.getId()).get();
    // A destroyed statement can no longer be executed.
    assertNotFound(() -> core.executePreparedStatement(session, graphId, statement.getId(), tag).get());

    // The clone keeps all 5 vertices and the single edge of people.
    Graph clone = core.cloneAndExecutePgql(session, graphId, "SELECT v FROM MATCH (v)", "people2", null).get();
    assertEquals("people2", clone.getName());
    assertEquals(5, clone.getNumVertices());
    assertEquals(1, clone.getNumEdges());

    // These two calls throw straight away, before any future is returned, so get is never reached.
    assertThrows(IllegalStateException.class, () -> core.extractGraphIds(session, graphId, pgql));
    assertThrows(IllegalStateException.class, () -> core.queryPgqlForRedaction(session, null));
  }

  @Test
  void knownPgqlOptionsRunAndAnUnknownOneIsRefused() throws Exception {
    String pgql = "SELECT v FROM MATCH (v)";
    // Both known options are accepted and leave the count at 5.
    PgqlResultSetProxy lazy = core.queryPgql(session, graphId, pgql, List.of(
        new PgqlOption.PgqlSchemaStrictnessOption(false), new PgqlOption.PgqlLazyResultSetEvaluationOption(true)))
        .get();
    assertEquals(5, lazy.getNumResults());
    // An anonymous subclass that the client does not know how to send.
    PgqlOption unknown = new PgqlOption() {
    };
    // The refusal comes back through the future, not as an immediate throw.
    assertInstanceOf(IllegalStateException.class, failure(core.queryPgql(session, graphId, pgql, List.of(unknown))));
  }

  @Test
  void compilesListsRunsAndDestroysAnAnalysis() throws Exception {
    // The procedure declares three parameters, whose types are read back in order below.
    String code = "proc pick(G: graph, weight: double; out: string): double { }";
    CompilationResult compiled = core.createAnalysis(session, code, true, List.of(GmCompilerOptimization.INLINING),
        true, false).get();
    CompiledProgramMetaData program = compiled.getProgramMetaData();
    assertEquals("pick", program.getId());
    assertEquals(List.of("graph", "double", "string"), program.getParameterTypes());
    // The message reflects the compile flags and the disabled INLINING optimization.
    assertEquals("compiled pick, parallel true, disabled optimizations [INLINING]", compiled.getMessages());
    assertEquals(Set.of("pick"), core.getAvailableAnalysisIds(session).get());
    assertEquals("pick", core.getAvailableAnalyses(session).get().iterator().next().getName());
    assertEquals("double", core.getAnalysisMetaData(session, "pick").get().getReturnType());

    // The graph is passed by its id as a string, followed by the double weight.
    Argument[] args = {new Argument(graphId.toString()), new Argument(0.75)};
    assertEquals(0.75, core.runAnalysis(session, "pick", args, Double.class, null).get().getReturnValue());
    // Asking for a return type other than the analysis's double gives a null value rather than a
    // failure.
    assertNull(core.runAnalysis(session, "pick", args, Boolean.class, null).get().getReturnValue());

    core.destroyAnalysis(session, "pick").get();
    assertNotFound(() -> core.getAnalysisMetaData(session, "pick").get());
    // A second destroy with the flag set completes without an error, even though pick is already
    // gone.
    core.destroyAnalysis(session, "pick", true).get();
  }
}
