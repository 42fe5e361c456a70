package oracle.pgx.api.internal;

import java.util.List;

import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.PropertyType;

/**
 * Describes a frame held by the server: its id and name, its columns in order and its row count.
 */
public class FrameMetaData {

  private PgxId id;
  private String name;
  private List<String> columnNames;
  private List<PropertyType> columnTypes;
  private long numRows;

  private FrameMetaData() {
  }

  public FrameMetaData(PgxId id, String name, List<String> columnNames, List<PropertyType> columnTypes,
      long numRows) {
    this.id = id;
    this.name = name;
    this.columnNames = columnNames;
    this.columnTypes = columnTypes;
    this.numRows = numRows;
  }

  public PgxId getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public List<String> getColumnNames() {
    return columnNames;
  }

  public List<PropertyType> getColumnTypes() {
    return columnTypes;
  }

  public long getNumRows() {
    return numRows;
  }
}
