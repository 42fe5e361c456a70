package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The client's messages, by key, from the ErrorMessages resource bundle.
 */
public final class ErrorMessages {

  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("oracle.pgx.common.util.ErrorMessages");

  private ErrorMessages() {
  }

  public static String getMessage(String key, Object... args) {
    return MessageFormat.format(MESSAGES.getString(key), args);
  }
}
