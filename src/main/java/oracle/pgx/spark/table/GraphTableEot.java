package oracle.pgx.spark.table;

import java.io.Serializable;

/**
 * The end-of-table marker of a tuple stream. Its serialVersionUID is the header that PgxConnection
 * writes in front of it.
 */
public class GraphTableEot implements Serializable {

  public static final long serialVersionUID = -687991492884005033L;

  public final int id;

  public GraphTableEot(int id) {
    this.id = id;
  }
}
