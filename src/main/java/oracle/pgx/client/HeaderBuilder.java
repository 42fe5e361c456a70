/*
 * Collects header name-value pairs in insertion order, keeping duplicates, and hands back the list
 * it built.
 */
package oracle.pgx.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Collects the extra headers of one request, in order.
 */
public class HeaderBuilder {

  private final List<NameValuePair> headers = new ArrayList<>();

  /**
   * Shortcut that gives a list with exactly one pair.
   */
  public static List<NameValuePair> singleHeader(String name, String value) {
    return new HeaderBuilder().addHeader(name, value).build();
  }

  public HeaderBuilder addHeader(String name, String value) {
    return addHeader(new BasicNameValuePair(name, value));
  }

  public HeaderBuilder addHeader(NameValuePair header) {
    headers.add(header);
    return this;
  }

  /**
   * Returns the builder's own list, not a copy, so headers added afterwards appear in it too.
   */
  public List<NameValuePair> build() {
    return headers;
  }
}
