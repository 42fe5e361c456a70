package oracle.pgx.config.mllib;

/**
 * Which stored model to load: the model store and the model's name in it.
 */
public class ModelLoadingConfiguration {

  private String modelStoreName;
  private String modelName;

  private ModelLoadingConfiguration() {
  }

  public ModelLoadingConfiguration(String modelStoreName, String modelName) {
    this.modelStoreName = modelStoreName;
    this.modelName = modelName;
  }

  public String getModelStoreName() {
    return modelStoreName;
  }

  public String getModelName() {
    return modelName;
  }
}
