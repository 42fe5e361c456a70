package oracle.pgx.config.mllib;

/**
 * Which stored model to load: the repository, the model store in it and the model's name there.
 */
public class ModelLoadingConfiguration {

  private ModelRepositoryConfiguration repository;
  private String modelStoreName;
  private String modelName;

  private ModelLoadingConfiguration() {
  }

  public ModelLoadingConfiguration(ModelRepositoryConfiguration repository, String modelStoreName, String modelName) {
    this.repository = repository;
    this.modelStoreName = modelStoreName;
    this.modelName = modelName;
  }

  public ModelRepositoryConfiguration getRepository() {
    return repository;
  }

  public String getModelStoreName() {
    return modelStoreName;
  }

  public String getModelName() {
    return modelName;
  }
}
