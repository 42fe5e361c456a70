package oracle.pgx.api.internal.mllib;

import java.util.Map;

/**
 * Explains one inference: how much each input feature and each neighbouring vertex (by id)
 * weighed in it.
 */
public class GnnExplanationMetaData {

  private Map<String, Double> featureImportances;
  private Map<String, Double> vertexImportances;

  protected GnnExplanationMetaData() {
  }

  public GnnExplanationMetaData(Map<String, Double> featureImportances, Map<String, Double> vertexImportances) {
    this.featureImportances = featureImportances;
    this.vertexImportances = vertexImportances;
  }

  public Map<String, Double> getFeatureImportances() {
    return featureImportances;
  }

  public Map<String, Double> getVertexImportances() {
    return vertexImportances;
  }
}
