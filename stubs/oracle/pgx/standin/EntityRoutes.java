// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

final class EntityRoutes {

  private EntityRoutes() {
  }

  static void register(StandInServer server) {
  }
}
