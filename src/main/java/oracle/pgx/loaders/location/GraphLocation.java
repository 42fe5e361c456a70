package oracle.pgx.loaders.location;

/**
 * Where a graph is stored and in which format.
 */
public class GraphLocation {

  private String format;
  private String uri;

  private GraphLocation() {
  }

  public GraphLocation(String format, String uri) {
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
