/*
 * Adds the inferred label to the feature and vertex importance maps of an explanation.
 */
package oracle.pgx.api.internal.mllib;

import java.util.Map;

/**
 * Explains one supervised inference, together with the label it inferred.
 */
public class SupervisedGnnExplanationMetaData extends GnnExplanationMetaData {

  /**
   * Typed as Object, so any label type fits.
   */
  private Object label;

  /**
   * Leaves both maps and the label null.
   */
  private SupervisedGnnExplanationMetaData() {
  }

  public SupervisedGnnExplanationMetaData(Map<String, Double> featureImportances,
      Map<String, Double> vertexImportances, Object label) {
    super(featureImportances, vertexImportances);
    this.label = label;
  }

  public Object getLabel() {
    return label;
  }
}
