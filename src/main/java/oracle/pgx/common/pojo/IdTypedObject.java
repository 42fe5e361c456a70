package oracle.pgx.common.pojo;

import java.io.IOException;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.internal.IdTypeUtils;
import oracle.pgx.common.util.JsonUtil;

/**
 * A vertex or edge, or a raw id, as JSON text together with the type of its id.
 */
public class IdTypedObject {

  public IdType idType;
  public String jsonValue;

  private IdTypedObject() {
  }

  public IdTypedObject(Object object) throws IOException {
    idType = IdTypeUtils.getElementIdType(object);
    jsonValue = JsonUtil.toJson(object);
  }
}
