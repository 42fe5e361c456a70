package oracle.pgx.config.mllib;

/**
 * Where to store a model: the model store, the name in it and a description.
 */
public class ModelStoringConfiguration {

  private String modelStoreName;
  private String modelName;
  private String description;

  private ModelStoringConfiguration() {
  }

  public ModelStoringConfiguration(String modelStoreName, String modelName, String description) {
    this.modelStoreName = modelStoreName;
    this.modelName = modelName;
    this.description = description;
  }

  public String getModelStoreName() {
    return modelStoreName;
  }

  public String getModelName() {
    return modelName;
  }

  public String getDescription() {
    return description;
  }
}
