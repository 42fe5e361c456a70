package oracle.pgx.common.pojo;

/**
 * Takes the first or last rows of a frame.
 */
public class FrameExtractionRequest extends UnsafeHttpMethodRequest {

  public long numRows;
  public boolean inPlace;
}
