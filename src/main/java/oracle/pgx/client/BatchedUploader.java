package oracle.pgx.client;

import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Predicate;

import oracle.pgx.api.PgxFuture;

/**
 * Uploads a list in consecutive batches, one request at a time. A batch the server refuses with an
 * IllegalArgumentException that isTooLarge accepts is sent again at half the size, and the smaller
 * size is kept for the rest of the list. If even a single entry is too large, that error fails the
 * upload, as does any other error.
 */
public final class BatchedUploader {

  private BatchedUploader() {
  }

  /**
   * Example: 2500 entries with batch size 1000 are sent as 1000, 1000 and 500; if the first batch
   * is too large, as 500, 500, 500, 500 and 500.
   *
   * @return a future completed once every batch was accepted
   */
  public static <E> PgxFuture<Void> uploadBatched(int batchSize, List<E> entries, Predicate<Throwable> isTooLarge,
      Function<List<E>, ? extends PgxFuture<Void>> uploadBatch) {
    return uploadFrom(0, Math.max(batchSize, 1), entries, isTooLarge, uploadBatch);
  }

  private static <E> PgxFuture<Void> uploadFrom(int start, int batchSize, List<E> entries,
      Predicate<Throwable> isTooLarge, Function<List<E>, ? extends PgxFuture<Void>> uploadBatch) {
    if (start >= entries.size()) {
      return PgxFuture.completedFuture(null);
    }
    int end = Math.min(start + batchSize, entries.size());
    List<E> batch = entries.subList(start, end);
    return uploadBatch.apply(batch).handle((v, error) -> {
      if (error == null) {
        return uploadFrom(end, batchSize, entries, isTooLarge, uploadBatch);
      }
      Throwable cause = unwrap(error);
      if (cause instanceof IllegalArgumentException && isTooLarge.test(cause) && batch.size() > 1) {
        return uploadFrom(start, batch.size() / 2, entries, isTooLarge, uploadBatch);
      }
      return PgxFuture.<Void>exceptionallyCompletedFuture(cause);
    }).thenCompose(next -> next);
  }

  private static Throwable unwrap(Throwable error) {
    Throwable cause = error;
    while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
      cause = cause.getCause();
    }
    return cause;
  }
}
