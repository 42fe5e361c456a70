package oracle.pgx.common.util;

/**
 * Tells whether a client and a server API version work together.
 */
public final class Versions {

  private Versions() {
  }

  /**
   * Versions are major.minor.patch, with an optional +plugins suffix. They are compatible when
   * the majors are equal and the server's minor is at least the client's; with plugin checks
   * enabled the suffixes must be equal too. An unknown (null) version is not refused.
   */
  public static boolean isCompatible(String clientApi, String serverApi, boolean enablePluginVersionChecks) {
    if (clientApi == null || serverApi == null) {
      return true;
    }
    String[] client = clientApi.split("\\+", 2);
    String[] server = serverApi.split("\\+", 2);
    String[] clientParts = client[0].split("\\.");
    String[] serverParts = server[0].split("\\.");
    if (!clientParts[0].equals(serverParts[0])) {
      return false;
    }
    if (minor(serverParts) < minor(clientParts)) {
      return false;
    }
    return !enablePluginVersionChecks || suffix(client).equals(suffix(server));
  }

  private static int minor(String[] parts) {
    return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
  }

  private static String suffix(String[] version) {
    return version.length > 1 ? version[1] : "";
  }
}
