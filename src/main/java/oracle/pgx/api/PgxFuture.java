package oracle.pgx.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * The result of an operation that completes later, obeying the CompletableFuture API; every
 * derived stage is a PgxFuture too.
 */
public class PgxFuture<T> extends CompletableFuture<T> {

  public static <U> PgxFuture<U> completedFuture(U value) {
    PgxFuture<U> future = new PgxFuture<>();
    future.complete(value);
    return future;
  }

  public static <U> PgxFuture<U> exceptionallyCompletedFuture(Throwable cause) {
    PgxFuture<U> future = new PgxFuture<>();
    future.completeExceptionally(cause);
    return future;
  }

  /**
   * Completes when all the given futures have, failing with the first failure among them.
   */
  public static PgxFuture<Void> allOf(List<? extends CompletableFuture> futures) {
    PgxFuture<Void> future = new PgxFuture<>();
    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).whenComplete((v, e) -> {
      if (e == null) {
        future.complete(null);
      } else {
        future.completeExceptionally(e);
      }
    });
    return future;
  }

  @Override
  public <U> CompletableFuture<U> newIncompleteFuture() {
    return new PgxFuture<>();
  }

  @Override
  public <U> PgxFuture<U> thenApply(Function<? super T, ? extends U> fn) {
    return (PgxFuture<U>) super.thenApply(fn);
  }

  @Override
  public <U> PgxFuture<U> thenCompose(Function<? super T, ? extends CompletionStage<U>> fn) {
    return (PgxFuture<U>) super.thenCompose(fn);
  }

  @Override
  public <U> PgxFuture<U> handle(BiFunction<? super T, Throwable, ? extends U> fn) {
    return (PgxFuture<U>) super.handle(fn);
  }
}
