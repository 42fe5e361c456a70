package oracle.pgx.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds request URLs: each %s of the URL is filled, in order, with the next argument, URL
 * encoded; the rest of the URL is taken as it is.
 */
public final class PgxUrlEncoder {

  private PgxUrlEncoder() {
  }

  public static String encodeUrl(String url, Object... args) {
    StringBuilder result = new StringBuilder();
    int from = 0;
    for (Object arg : args) {
      int at = url.indexOf("%s", from);
      if (at < 0) {
        break;
      }
      result.append(url, from, at).append(URLEncoder.encode(String.valueOf(arg), StandardCharsets.UTF_8));
      from = at + 2;
    }
    return result.append(url.substring(from)).toString();
  }
}
