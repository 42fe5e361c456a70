package oracle.pgx.loaders.location;

/**
 * Where the data of a vertex or edge provider (or a frame) is stored and in which format.
 */
public class EntityProviderLocation {

  private String format;
  private String uri;

  private EntityProviderLocation() {
  }

  public EntityProviderLocation(String format, String uri) {
    this.format = format;
    this.uri = uri;
  }

  public String getFormat() {
    return format;
  }

  public String getUri() {
    return uri;
  }
}
