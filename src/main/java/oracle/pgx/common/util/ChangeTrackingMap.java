package oracle.pgx.common.util;

/**
 * The entries of a change set, keyed (for instance vertices or edges by id): each holds its key,
 * its latest value and whether it was added, updated or removed.
 */
public class ChangeTrackingMap<K, V> {

  /** What happened to an entry. */
  public enum ChangeType {
    ADDED,
    UPDATED,
    REMOVED
  }

  /**
   * One change: the key, its latest value (null when removed) and the change type.
   */
  public static class ChangeSetEntry<K, V> {

    private K key;
    private V value;
    private ChangeType type;

    private ChangeSetEntry() {
    }

    public ChangeSetEntry(K key, V value, ChangeType type) {
      this.key = key;
      this.value = value;
      this.type = type;
    }

    public K getKey() {
      return key;
    }

    public V getValue() {
      return value;
    }

    public ChangeType getType() {
      return type;
    }

    @Override
    public String toString() {
      return type + " " + key + "=" + value;
    }
  }
}
