package oracle.pgx.common.pojo;

/**
 * Turns a frame builder into a frame.
 */
public class BuildFrameRequest extends UnsafeHttpMethodRequest {

  public String frameName;
}
