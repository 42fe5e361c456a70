package oracle.pgx.api;

import java.util.function.Supplier;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.message.BasicHeader;

/**
 * The Authorization header of every request, "Bearer" and the token the source gives when the
 * request is sent, so that a renewed token is used at once.
 */
class MutableAuthHeader implements Header {

  private final Supplier<String> tokenSource;

  MutableAuthHeader(Supplier<String> tokenSource) {
    this.tokenSource = tokenSource;
  }

  @Override
  public String getName() {
    return "Authorization";
  }

  @Override
  public String getValue() {
    return "Bearer " + tokenSource.get();
  }

  @Override
  public HeaderElement[] getElements() {
    return new BasicHeader(getName(), getValue()).getElements();
  }
}
