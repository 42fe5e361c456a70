/*
 * Immutable pair of the URI where a remote future can be polled and that future's UUID, filled
 * from the x-future-id header by RemoteUtils.
 */
package oracle.pgx.client;

import java.net.URI;

public final class RemoteResponse {

  private final URI remoteFutureLocation;
  private final String futureUuid;

  public RemoteResponse(final URI remoteFutureLocation,
                        final String futureUuid) {
    this.remoteFutureLocation = remoteFutureLocation;
    this.futureUuid = futureUuid;
  }

  public URI getRemoteFutureLocation() {
    return this.remoteFutureLocation;
  }

  public String getFutureUuid() {
    return this.futureUuid;
  }
}
