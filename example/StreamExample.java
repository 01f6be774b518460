/*
 * Sends a vertex table through PgxConnection to a tuple port and reads it back from the same
 * connection, as the echo stand-in in stubs/ returns it.
 *
 * Run with: java -cp "target/graph-table-stream-1.0.jar:target/lib/*" example/StreamExample.java HOST PORT
 */

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.spark.connection.PgxConnection;
import oracle.pgx.spark.table.GraphTableEot;

public class StreamExample {

  public static void main(String[] args) throws Exception {
    GraphTableScheme scheme = GraphTableScheme.fromJson("{\"tableType\":\"VERTEX_TABLE\",\"vertexIdType\":\"LONG\","
        + "\"hasLabel\":true,\"propertySchemes\":[{\"type\":\"STRING\"},{\"type\":\"INTEGER\"},{\"type\":\"DATE\"}]}");
    String[][] rows = {
        {"1", "person", "Ada", "36", "1851-12-10 09:00:00"},
        {"2", "person", "Alan", "41", "1953-06-23 12:30:00"},
        {"3", "city", "Zürich", "0", "1900-01-01 00:00:00"},
    };

    try (PgxConnection connection = new PgxConnection(new DataListener(args[0], Integer.parseInt(args[1])))) {
      connection.connect();
      connection.writeScheme(scheme);
      for (String[] row : rows) {
        GraphVertexTableTuple tuple = new GraphVertexTableTuple();
        tuple.set(row, scheme);
        connection.writeTuple(tuple);
      }
      connection.writeEot(new GraphTableEot(7));
      connection.flush();

      System.out.println("scheme: " + connection.readScheme());
      for (int i = 0; i < rows.length; ++i) {
        GraphTableTuple tuple = connection.readTuple();
        System.out.println(tuple + " label: " + tuple.getLabel() + " properties: " + tuple.getProperties());
      }
      System.out.println("end of table: " + connection.readEot().id);
    }
  }
}
