package oracle.pgx.api.internal.mllib;

/**
 * What every model shares: the name the server registers it under, its kind, the training
 * settings the caller chose and, once fitted, the training loss.
 */
public class ModelMetadata {

  private String modelName;
  private String modelType;
  private int embeddingDim;
  private int numEpochs;
  private double learningRate;
  private Double trainingLoss;

  protected ModelMetadata() {
  }

  protected ModelMetadata(String modelType, int embeddingDim, int numEpochs, double learningRate) {
    this.modelType = modelType;
    this.embeddingDim = embeddingDim;
    this.numEpochs = numEpochs;
    this.learningRate = learningRate;
  }

  /** The name the server gave the model; null until the model is created. */
  public String getModelName() {
    return modelName;
  }

  public String getModelType() {
    return modelType;
  }

  public int getEmbeddingDim() {
    return embeddingDim;
  }

  public int getNumEpochs() {
    return numEpochs;
  }

  public double getLearningRate() {
    return learningRate;
  }

  /** The loss of the last fit; null while the model is untrained. */
  public Double getTrainingLoss() {
    return trainingLoss;
  }
}
