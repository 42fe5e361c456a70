// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.Operation;
import oracle.pgx.api.internal.AnalysisResult;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.CompilationResult;
import oracle.pgx.api.internal.CompiledProgramMetaData;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.pojo.BindValueImpl;
import oracle.pgx.common.pojo.CreateAnalysisRequest;
import oracle.pgx.common.pojo.ExecutePreparedStatementRequest;
import oracle.pgx.common.pojo.PgqlCloneAndExecuteRequest;
import oracle.pgx.common.pojo.PgqlQueryRequest;
import oracle.pgx.common.pojo.PrepareStatementRequest;
import oracle.pgx.common.pojo.RunAnalysisRequest;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.standin.Store.StandInFrame;
import oracle.pgx.standin.Store.StandInGraph;
import oracle.pgx.standin.Store.StandInProperty;

/**
 * PGQL and analyses. PGQL is not evaluated: a result set has the query's projected names
 * as columns and one row per vertex of the graph, each cell the vertex id, or the bound value where
 * the projection is a bind variable '?'. Analyses are not compiled or run: a program's signature is
 * read off its header line, and a run returns its first argument of the expected kind.
 */
final class PgqlRoutes {

  static final String RESULT_SETS = "pgqlResultSets";
  static final String STATEMENTS = "preparedStatements";
  static final String ANALYSES = "analyses";

  private static final Pattern SELECT = Pattern.compile("^\\s*SELECT\\s+(.*?)\\s+FROM\\s", Pattern.CASE_INSENSITIVE
      | Pattern.DOTALL);
  private static final Pattern GRAPH_NAME = Pattern.compile("\\bON\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
  private static final Pattern PROC = Pattern.compile("\\bproc(?:edure)?\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*(?::\\s*(\\w+))?");

  /** A result set: its columns and rows. */
  static final class ResultSet {
    final List<String> columnNames;
    final List<List<Object>> rows;

    ResultSet(List<String> columnNames, List<List<Object>> rows) {
      this.columnNames = columnNames;
      this.rows = rows;
    }
  }

  private PgqlRoutes() {
  }

  static void register(StandInServer server) {
    Store store = server.store;
    // ---- PGQL ----
    StandInServer.Handler query = req -> {
      PgqlQueryRequest request = req.body(PgqlQueryRequest.class);
      return resultSet(server, req, request.pgqlQuery, request.graphId, new BindValueImpl[0]);
    };
    server.route(LinkTemplate.PGQL_RUN, "POST", query);
    server.route(LinkTemplate.PGQL_EXECUTE, "POST", query);
    server.route(LinkTemplate.PGQL_CLONE_AND_EXECUTE, "POST", req -> {
      PgqlCloneAndExecuteRequest request = req.body(PgqlCloneAndExecuteRequest.class);
      StandInGraph source = graph(store, request.pgqlQuery, request.graphId);
      // The query only selects the source graph, so the clone is an unchanged copy of it. The
      // server's clone-and-execute would also run the modifying query on the clone.
      StandInGraph clone = new StandInGraph(request.newGraphName);
      if (clone.name == null) {
        clone.name = source.name + "_" + clone.id;
      }
      clone.vertices.putAll(source.vertices);
      clone.edges.putAll(source.edges);
      for (StandInProperty property : source.properties.values()) {
        clone.addProperty(property.meta.getName(), property.meta.getEntityType(), property.meta.getType()).values
            .putAll(property.values);
      }
      return store.add(clone).toGraph();
    });
    server.route(LinkTemplate.PGQL_EXPLAIN, "POST", req -> {
      String pgql = req.body().path("pgqlQuery").asText();
      // The plan is just a QUERY root with one PROJECTION per selected column. Nothing describes
      // how the pattern is matched, unlike the operator tree the server explains.
      List<Operation> projections = columns(pgql).stream().map(c -> new Operation("PROJECTION", c, List.of())).toList();
      return new Operation("QUERY", pgql, projections);
    });
    server.route(LinkTemplate.PGQL_PREPARE, "POST", req -> {
      PrepareStatementRequest request = req.body(PrepareStatementRequest.class);
      columns(request.queryWithBindVariables);
      String id = StandInServer.newId();
      req.session().table(STATEMENTS).put(id, request);
      return Map.of("proxyId", id);
    });
    StandInServer.Handler execute = req -> {
      PrepareStatementRequest statement = req.session().get(STATEMENTS, req.required("x-ps-id"));
      ExecutePreparedStatementRequest request = req.body(ExecutePreparedStatementRequest.class);
      PgxId graphId = request.graphId != null ? request.graphId : statement.graphId;
      return resultSet(server, req, statement.queryWithBindVariables, graphId, request.bindValues);
    };
    server.route(LinkTemplate.PGQL_PREPARED_STATEMENT_EXECUTE, "POST", execute);
    server.route(LinkTemplate.PGQL_PREPARED_STATEMENT_EXECUTE_ANY, "POST", execute);
    server.route(LinkTemplate.PGQL_PREPARED_STATEMENT, "DELETE", req ->
        forget(req, STATEMENTS, req.required("x-ps-id")));
    server.route(LinkTemplate.PGQL_RESULT_PROXIES, "POST", req -> {
      String id = req.body().path("resultSetId").asText(null);
      return info(id, req.session().get(RESULT_SETS, id));
    });
    server.pages(LinkTemplate.PGQL_RESULT_PROXIES.getPath());
    server.route(LinkTemplate.PGQL_RESULT_PROXY_TO_FRAME, "POST", req -> {
      String id = req.required("x-proxy-id");
      ResultSet resultSet = req.session().get(RESULT_SETS, id);
      StandInFrame frame = new StandInFrame(id);
      for (int i = 0; i < resultSet.columnNames.size(); i++) {
        int column = i;
        List<Object> values = resultSet.rows.stream().map(row -> row.get(column)).toList();
        Object first = values.stream().filter(v -> v != null).findFirst().orElse("");
        frame.columnTypes.put(resultSet.columnNames.get(i), PropertyType.getTypeFor(first.getClass()));
        frame.columns.put(resultSet.columnNames.get(i), new ArrayList<>(values));
      }
      return store.add(frame).meta();
    });
    server.route(LinkTemplate.PGQL_QUERY_RESULT_SELF, "DELETE", req -> {
      String id = req.required("x-result-set-id");
      forget(req, RESULT_SETS, id);
      server.dropProxy(id);
      return null;
    });

    // ---- analyses ----
    server.route(LinkTemplate.COMPILE_PROGRAM, "POST", req -> {
      CreateAnalysisRequest request = req.body(CreateAnalysisRequest.class);
      Matcher proc = PROC.matcher(request.code);
      if (!proc.find()) {
        throw new IllegalArgumentException("the code declares no procedure");
      }
      Map<String, Object> analyses = req.session().table(ANALYSES);
      if (!request.overwrite && analyses.containsKey(proc.group(1))) {
        throw new IllegalStateException("an analysis named " + proc.group(1) + " exists");
      }
      List<String> parameterTypes = new ArrayList<>();
      for (String parameter : proc.group(2).split("[,;]")) {
        if (parameter.contains(":")) {
          parameterTypes.add(parameter.substring(parameter.indexOf(':') + 1).trim());
        }
      }
      CompiledProgramMetaData program = new CompiledProgramMetaData(proc.group(1), proc.group(1), parameterTypes,
          proc.group(3) == null ? "void" : proc.group(3));
      analyses.put(program.getId(), program);
      return new CompilationResult(program, request.verbose ? "compiled " + program.getId() + ", parallel "
          + request.parallel + ", disabled optimizations " + request.disabledOptimizations : null);
    });
    server.route(LinkTemplate.ANALYSES_IDS_SELF, "GET", req -> req.session().table(ANALYSES).keySet());
    server.route(LinkTemplate.ANALYSES_SELF, "GET", req -> req.session().table(ANALYSES).values());
    server.route(LinkTemplate.ANALYSIS_SELF, "GET", req -> req.session().get(ANALYSES, req.required("x-aid")));
    server.route(LinkTemplate.ANALYSIS_SELF, "DELETE", req -> {
      String id = req.required("x-aid");
      if (!"true".equals(req.query("ignoreNotFound"))) {
        req.session().get(ANALYSES, id);
      }
      req.session().table(ANALYSES).remove(id);
      return null;
    });
    server.route(LinkTemplate.ANALYSIS_RUN, "POST", req -> {
      req.session().get(ANALYSES, req.required("x-aid"));
      RunAnalysisRequest request = req.body(RunAnalysisRequest.class);
      for (Argument argument : request.args == null ? new Argument[0] : request.args) {
        Object value = argument.getValue();
        if (request.expectedReturnType == ReturnType.BOOLEAN ? value instanceof Boolean
            : request.expectedReturnType == ReturnType.STRING ? value instanceof String
            : request.expectedReturnType != ReturnType.VOID && value instanceof Number) {
          return new AnalysisResult<>(value);
        }
      }
      return new AnalysisResult<>(null);
    });
  }

  /** Makes, keeps and describes the result set of the query on its graph with the bind values. */
  private static Map<String, Object> resultSet(StandInServer server, Req req, String pgql,
      PgxId graphId, BindValueImpl[] bindValues) throws MalformedQueryException {
    List<String> items = items(pgql);
    Map<Integer, Object> bound = new HashMap<>();
    for (BindValueImpl bindValue : bindValues == null ? new BindValueImpl[0] : bindValues) {
      bound.put(bindValue.getPosition(), bindValue.getValue());
    }
    List<List<Object>> rows = new ArrayList<>();
    for (Object vertex : graph(server.store, pgql, graphId).vertices.keySet()) {
      List<Object> row = new ArrayList<>();
      int position = 0;
      for (String item : items) {
        row.add(item.startsWith("?") ? bound.get(++position) : vertex);
      }
      rows.add(row);
    }
    return keep(server, req, columns(pgql), rows);
  }

  /** Keeps a result set in the session, pageable through PGQL_RESULT_PROXIES; answers its description. */
  static Map<String, Object> keep(StandInServer server, Req req, List<String> columnNames,
      List<List<Object>> rows) {
    String id = server.newProxy(rows);
    ResultSet resultSet = new ResultSet(columnNames, rows);
    req.session().table(RESULT_SETS).put(id, resultSet);
    return info(id, resultSet);
  }

  /** What PgqlResultSetMarshaler reads. */
  private static Map<String, Object> info(String id, ResultSet resultSet) {
    return Map.of("proxyId", id, "numResults", resultSet.rows.size(), "columnNames", resultSet.columnNames);
  }

  /** The graph of the request, or else the one the query names after ON. */
  private static StandInGraph graph(Store store, String pgql, PgxId graphId) throws MalformedQueryException {
    if (graphId != null) {
      return store.graph(graphId);
    }
    Matcher name = GRAPH_NAME.matcher(pgql);
    if (!name.find()) {
      throw new MalformedQueryException("the query names no graph: " + pgql);
    }
    return store.graphByName(name.group(1));
  }

  /** The projections between SELECT and FROM. */
  private static List<String> items(String pgql) throws MalformedQueryException {
    Matcher select = SELECT.matcher(pgql == null ? "" : pgql);
    if (!select.find()) {
      throw new MalformedQueryException("no SELECT ... FROM in the query: " + pgql);
    }
    return List.of(select.group(1).trim().split("\\s*,\\s*"));
  }

  /** The projected names: each projection's alias after AS, or its text. */
  private static List<String> columns(String pgql) throws MalformedQueryException {
    return items(pgql).stream().map(item -> item.replaceFirst("(?is)^.*\\s+AS\\s+", "")).toList();
  }

  private static Object forget(Req req, String table, String id) {
    req.session().get(table, id);
    req.session().table(table).remove(id);
    return null;
  }
}
