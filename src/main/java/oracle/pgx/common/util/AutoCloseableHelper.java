package oracle.pgx.common.util;

/**
 * Closes resources quietly.
 */
public class AutoCloseableHelper {

  /**
   * Close each resource that is not null, going on past a failure
   *
   * @param closeables resources to close
   */
  public static void closeAll(AutoCloseable... closeables) {
    for (AutoCloseable closeable : closeables) {
      if (closeable != null) {
        try {
          closeable.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }
}
