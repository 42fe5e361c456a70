package oracle.pgx.config;

import java.util.LinkedHashMap;

import oracle.pgx.common.types.PropertyType;

/**
 * Where and in which format the data of one vertex or edge provider (or a frame) is stored, and
 * its name; for a frame also its columns (name to type, in order).
 */
public class EntityProviderConfig {

  private String name;
  private String format;
  private String uri;
  private LinkedHashMap<String, PropertyType> columns;

  private EntityProviderConfig() {
  }

  public EntityProviderConfig(String name, String format, String uri, LinkedHashMap<String, PropertyType> columns) {
    this.name = name;
    this.format = format;
    this.uri = uri;
    this.columns = columns;
  }

  public String getName() {
    return name;
  }

  public String getFormat() {
    return format;
  }

  public String getUri() {
    return uri;
  }

  public LinkedHashMap<String, PropertyType> getColumns() {
    return columns;
  }
}
