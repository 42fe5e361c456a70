package oracle.pgx.example;

import oracle.pgx.api.ClientApiProvider;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.config.ClientConfig;

/**
 * The README's example: connects to the server at the given base URL, opens a session, makes a
 * few calls, prints what came back and closes the session.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    ClientConfig config = new ClientConfig(args.length > 0 ? args[0] : "http://127.0.0.1:7007");
    Core core = new ClientApiProvider().createCore(config, new PgxRealmClient("example-token")).get();
    SessionContext session = core.createSession("example", null, null, null).get();
    System.out.println("session: " + session.getSessionId());

    core.updateExecutionEnvironment(session, PoolType.ANALYSIS_POOL, ExecutionEnvironmentField.NUM_THREADS, 4).get();
    System.out.println("analysis threads: "
        + core.getExecutionEnvironment(session, PoolType.ANALYSIS_POOL, ExecutionEnvironmentField.NUM_THREADS).get());

    core.destroySession(session).get();
    System.out.println("session destroyed");
  }
}
