package oracle.pgx.common.pojo;

/**
 * Prints rows of a frame as text.
 */
public class FramePrintingRequest extends UnsafeHttpMethodRequest {

  public long numResults;
  public long from;
  public boolean truncate;
  public String lineSeparator;
}
