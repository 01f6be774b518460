package oracle.pgx.common;

/**
 * Thrown when a text value does not parse.
 */
public class GmParseException extends Exception {

  public GmParseException(String message) {
    super(message);
  }
}
