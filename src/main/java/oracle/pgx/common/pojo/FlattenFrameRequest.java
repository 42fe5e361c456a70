package oracle.pgx.common.pojo;

/**
 * Flattens vector columns of a frame.
 */
public class FlattenFrameRequest extends UnsafeHttpMethodRequest {

  public boolean inPlace;
  public String[] columns;
}
