package oracle.pgx.api.exceptions;

/**
 * Unchecked exception for failures in reading, writing or converting graph tables.
 */
public class PgxSparkRuntimeException extends RuntimeException {

  public PgxSparkRuntimeException(String message) {
    super(message);
  }

  public PgxSparkRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
