package oracle.pgx.config;

/**
 * Settings fixed for the whole JVM, read once from system properties: pgx.release (default true)
 * and pgx.enable_plugin_version_checks (default true).
 */
public final class StaticConfig {

  private static final StaticConfig INSTANCE = new StaticConfig(
      Boolean.parseBoolean(System.getProperty("pgx.release", "true")),
      Boolean.parseBoolean(System.getProperty("pgx.enable_plugin_version_checks", "true")));

  private final boolean release;
  private final boolean enablePluginVersionChecks;

  private StaticConfig(boolean release, boolean enablePluginVersionChecks) {
    this.release = release;
    this.enablePluginVersionChecks = enablePluginVersionChecks;
  }

  public static StaticConfig get() {
    return INSTANCE;
  }

  public boolean isRelease() {
    return release;
  }

  public boolean isEnablePluginVersionChecks() {
    return enablePluginVersionChecks;
  }
}
