package oracle.pgx.api.internal.characteristic;

import java.util.Set;

/**
 * Named traits of an analysis run that the server may weigh when it schedules the run.
 */
public class WorkloadCharacteristicSet {

  private Set<String> characteristics;

  private WorkloadCharacteristicSet() {
  }
}
