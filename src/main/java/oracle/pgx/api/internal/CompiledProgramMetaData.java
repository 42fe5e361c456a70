package oracle.pgx.api.internal;

import java.util.List;

/**
 * Describes a compiled analysis: the id to run it by, its name and its signature.
 */
public class CompiledProgramMetaData {

  private String id;
  private String name;
  private List<String> parameterTypes;
  private String returnType;

  private CompiledProgramMetaData() {
  }

  public CompiledProgramMetaData(String id, String name, List<String> parameterTypes, String returnType) {
    this.id = id;
    this.name = name;
    this.parameterTypes = parameterTypes;
    this.returnType = returnType;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public List<String> getParameterTypes() {
    return parameterTypes;
  }

  public String getReturnType() {
    return returnType;
  }
}
