// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

final class MlRoutes {

  private MlRoutes() {
  }

  static void register(StandInServer server) {
  }
}
