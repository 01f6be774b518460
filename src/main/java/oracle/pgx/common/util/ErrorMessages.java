package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Error message texts, from the resource oracle/pgx/common/util/ErrorMessages.properties.
 */
public class ErrorMessages {

  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle(ErrorMessages.class.getName());

  /**
   * Return the text for a key with the arguments in their places
   *
   * @param key message key
   * @param args arguments for {0}, {1}, ...
   * @return the message
   */
  public static String getMessage(String key, Object... args) {
    return MessageFormat.format(MESSAGES.getString(key), args);
  }
}
