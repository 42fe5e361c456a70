package oracle.pgx.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records changes to keyed entries (for instance vertices or edges by id) as one change set: each
 * key holds its latest value and whether it was added, updated or removed. The change set lists
 * the keys in the order they were first changed.
 */
public class ChangeTrackingMap<K, V> {

  /** What happened to an entry. */
  public enum ChangeType {
    ADDED,
    UPDATED,
    REMOVED
  }

  private final Map<K, ChangeSetEntry<K, V>> entries = new LinkedHashMap<>();

  /** Records a new entry, replacing any earlier change of the key. */
  public void add(K key, V value) {
    entries.put(key, new ChangeSetEntry<>(key, value, ChangeType.ADDED));
  }

  /** Records a changed value; an entry added in this change set stays added. */
  public void update(K key, V value) {
    ChangeSetEntry<K, V> entry = entries.get(key);
    if (entry != null && entry.type == ChangeType.ADDED) {
      entry.value = value;
    } else {
      entries.put(key, new ChangeSetEntry<>(key, value, ChangeType.UPDATED));
    }
  }

  /** Records a removal; an entry added in this change set is simply forgotten. */
  public void remove(K key) {
    ChangeSetEntry<K, V> entry = entries.get(key);
    if (entry != null && entry.type == ChangeType.ADDED) {
      entries.remove(key);
    } else {
      entries.put(key, new ChangeSetEntry<>(key, null, ChangeType.REMOVED));
    }
  }

  /** The recorded value of the key; null if it is unknown or removed. */
  public V get(K key) {
    ChangeSetEntry<K, V> entry = entries.get(key);
    return entry == null ? null : entry.value;
  }

  /** The changes so far, one entry per key. */
  public List<ChangeSetEntry<K, V>> getChangeSet() {
    return new ArrayList<>(entries.values());
  }

  public int size() {
    return entries.size();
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
