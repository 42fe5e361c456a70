package oracle.pgx.common.marshalers;

import java.io.IOException;

/**
 * Turns a response body into the value a future completes with.
 */
public interface Marshaler<T> {

  T unmarshal(String json) throws IOException;
}
