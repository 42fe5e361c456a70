/*
 * Runs one blocking walk through the Core API: every call returns a PgxFuture and is ended by
 * get(), so each step starts only after the server has answered the one before. The session from
 * createSession is passed to every later call and ended with destroySession. The frame helper
 * turns flat name, type, values triples into the type and row maps a frame builder needs, and the
 * ids of the frames it returns feed createGraphFromFrames.
 */
package oracle.pgx.example;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.api.ClientApiProvider;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.api.internal.Property;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.EntityProviderConfig;

/**
 * The README's example: connects to the server at the given base URL, opens a session, builds a
 * small graph from two frames, reads it back, prints what came back and closes the session.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // The first argument, when given, is the server base URL; without one the local default on
    // port 7007 is used.
    ClientConfig config = new ClientConfig(args.length > 0 ? args[0] : "http://127.0.0.1:7007");
    Core core = new ClientApiProvider().createCore(config, new PgxRealmClient("example-token")).get();
    SessionContext session = core.createSession("example", null, null, null).get();
    System.out.println("session: " + session.getSessionId());

    FrameMetaData people = frame(core, session, "person", "id", PropertyType.INTEGER, List.of(1, 2, 3),
        "name", PropertyType.STRING, List.of("ann", "bob", "cy"));
    FrameMetaData knows = frame(core, session, "knows", "src", PropertyType.INTEGER, List.of(1, 2),
        "dst", PropertyType.INTEGER, List.of(2, 3));
    System.out.println(core.printFrame(session, people.getId(), 10, 0, false, "\n").get());

    Graph graph = core.createGraphFromFrames(session,
        new GraphFrameDeclaration("social", List.of(people.getId()), List.of(knows.getId()))).get();
    System.out.println("graph " + graph.getName() + ": " + graph.getNumVertices() + " vertices, "
        + graph.getNumEdges() + " edges");
    // The first vertex property is taken as the name property; the person frame has name as its
    // only column besides id.
    Property name = graph.getVertexProperties().get(0);
    System.out.println("name of vertex 2: "
        + core.getPropertyValue(session, graph.getId(), name.getId(), EntityType.VERTEX, 2).get().getValue());

    PgqlResultSetProxy result = core.queryPgql(session, graph.getId(), "SELECT v AS vertex FROM MATCH (v)").get();
    System.out.println(result.getColumnNames() + ": " + result.getNumResults() + " rows");
    result.rows().forEach(row -> System.out.println(row));

    core.destroySession(session).get();
    System.out.println("session destroyed");
  }

  /** A frame of the given columns (name, type, values, ...), built from rows sent to a builder. */
  private static FrameMetaData frame(Core core, SessionContext session, String name, Object... columns)
      throws Exception {
    LinkedHashMap<String, PropertyType> types = new LinkedHashMap<>();
    Map<String, Iterable<?>> rows = new LinkedHashMap<>();
    // Walks the varargs three at a time as name, type, values; e.g. the person call yields id to
    // INTEGER with [1, 2, 3] and name to STRING with [ann, bob, cy]. A count not divisible by
    // three throws ArrayIndexOutOfBoundsException, and an item of the wrong kind throws
    // ClassCastException.
    for (int i = 0; i < columns.length; i += 3) {
      types.put((String) columns[i], (PropertyType) columns[i + 1]);
      rows.put((String) columns[i], (List<?>) columns[i + 2]);
    }
    PgxId builder = core.createFrameBuilder(session, new EntityProviderConfig(name, "rows", null, types)).get();
    core.addRowsToFrameBuilder(session, builder, rows).get();
    return core.buildFrame(session, builder, name).get();
  }
}
