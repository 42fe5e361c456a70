// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.pojo.CreateSessionRequest;

/**
 * What the stand-in keeps for one session: the create request, the execution environment values,
 * and named tables (id or name to object) that the routes fill and read.
 */
public final class Session {

  public final String id;
  public final CreateSessionRequest request;
  /** Values per "poolType/field" key, as the client sent them. */
  public final Map<String, Object> executionEnvironment = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Object>> tables = new ConcurrentHashMap<>();

  Session(String id, CreateSessionRequest request) {
    this.id = id;
    this.request = request;
  }

  public Map<String, Object> table(String name) {
    return tables.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
  }

  /** The object kept under key in the table; NotFoundException if there is none. */
  @SuppressWarnings("unchecked")
  public <T> T get(String table, Object key) {
    Object value = key == null ? null : table(table).get(key.toString());
    if (value == null) {
      throw new NotFoundException(table + " not found: " + key);
    }
    return (T) value;
  }
}
