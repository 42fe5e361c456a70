package oracle.pgx.common.mutations;

/**
 * How to split a graph into partitions. Partitioning is not available remotely, so it carries no
 * settings.
 */
public class PartitionizingStrategy {
}
