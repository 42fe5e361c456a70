package oracle.pgx.config;

/**
 * Where and in which format a graph is stored, and its name.
 */
public class GraphConfig {

  private String name;
  private String format;
  private String uri;

  private GraphConfig() {
  }

  public GraphConfig(String name, String format, String uri) {
    this.name = name;
    this.format = format;
    this.uri = uri;
  }

  public String getName() {
    return name;
  }

  public String getFormat() {
    return format;
  }

  public String getUri() {
    return uri;
  }
}
