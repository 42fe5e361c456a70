package oracle.pgx.common.pojo;

/**
 * Asks whether a collection holds an element.
 */
public class ContainsElementRequest extends UnsafeHttpMethodRequest {

  public Object element;
  public boolean wrapped;
}
