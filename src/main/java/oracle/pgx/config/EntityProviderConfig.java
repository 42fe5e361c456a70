package oracle.pgx.config;

/**
 * Where and in which format the data of one vertex or edge provider (or a frame) is stored, and
 * its name.
 */
public class EntityProviderConfig {

  private String name;
  private String format;
  private String uri;

  private EntityProviderConfig() {
  }

  public EntityProviderConfig(String name, String format, String uri) {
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
