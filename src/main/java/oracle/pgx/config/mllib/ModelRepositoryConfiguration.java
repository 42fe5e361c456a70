package oracle.pgx.config.mllib;

/**
 * The repository that holds model stores, by its location.
 */
public class ModelRepositoryConfiguration {

  private String uri;

  private ModelRepositoryConfiguration() {
  }

  public ModelRepositoryConfiguration(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }
}
