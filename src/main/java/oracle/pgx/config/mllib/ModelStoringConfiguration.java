package oracle.pgx.config.mllib;

/**
 * Where to store a model: the repository, the model store in it, the name there and a description.
 */
public class ModelStoringConfiguration {

  private ModelRepositoryConfiguration repository;
  private String modelStoreName;
  private String modelName;
  private String description;

  private ModelStoringConfiguration() {
  }

  public ModelStoringConfiguration(ModelRepositoryConfiguration repository, String modelStoreName, String modelName,
      String description) {
    this.repository = repository;
    this.modelStoreName = modelStoreName;
    this.modelName = modelName;
    this.description = description;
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
