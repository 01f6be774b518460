/*
 * Tests PgxConnection against a loopback echo server started once for the class, so each byte a
 * connection writes comes back to that same connection. Each table is written as scheme, tuples
 * and end-of-table marker, flushed, then read back in the same order; the read order must match
 * the write order. Further tests check that a connection sent through Java serialization still
 * streams, and that a read of the wrong kind fails.
 */
package oracle.pgx.spark.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.spark.table.GraphTableEot;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgxConnectionTest {

  static ServerSocket echo;

  /** Sends back every byte that a connection sends, as the graph server's tuple port would not. */
  @BeforeAll
  static void startEcho() throws IOException {
    // Port 0 lets the system pick a free port, which connection() reads back through getLocalPort.
    echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    // accept throws once stopEcho closes the socket, and the return ends this loop.
    Thread acceptor = new Thread(() -> {
      while (true) {
        try {
          Socket socket = echo.accept();
          // Each client gets its own thread, since transferTo blocks until that client closes its
          // side.
          new Thread(() -> {
            try (socket) {
              socket.getInputStream().transferTo(socket.getOutputStream());
            } catch (IOException e) {
              // the client went away
            }
          }).start();
        } catch (IOException e) {
          return;
        }
      }
    });
    // As a daemon, the acceptor does not keep the JVM alive after the tests end.
    acceptor.setDaemon(true);
    acceptor.start();
  }

  @AfterAll
  static void stopEcho() throws IOException {
    echo.close();
  }

  static PgxConnection connection() {
    return new PgxConnection(new DataListener(InetAddress.getLoopbackAddress().getHostAddress(), echo.getLocalPort()));
  }

  /**
   * The flush comes before any read because the echo can only return bytes that have been sent;
   * the 10000-character edge property checks that a long string comes back whole. The try block
   * closes the connection passed in.
   */
  static void assertEchoesTable(PgxConnection connection) throws IOException {
    GraphTableScheme scheme = GraphTableScheme.fromJson("{\"tableType\":\"VERTEX_TABLE\",\"vertexIdType\":\"INTEGER\","
        + "\"hasLabel\":true,\"propertySchemes\":[{\"type\":\"STRING\"},{\"type\":\"LONG\"}]}");
    GraphVertexTableTuple vertex = new GraphVertexTableTuple();
    vertex.set(new String[] {"4", "city", "Zürich", "400000"}, scheme);
    GraphEdgeTableTuple edge = new GraphEdgeTableTuple();
    edge.setSrcId(4);
    edge.setDstId(5);
    edge.addProperty("x".repeat(10000));

    try (connection) {
      connection.connect();
      connection.writeScheme(scheme);
      connection.writeTuple(vertex);
      connection.writeTuple(edge);
      connection.writeEot(new GraphTableEot(3));
      connection.flush();

      assertEquals(scheme.toString(), connection.readScheme().toString());
      GraphTableTuple readVertex = connection.readTuple();
      // The scheme's id type is INTEGER, so the id read back is compared with the int 4.
      assertEquals(4, readVertex.getId());
      assertEquals("city", readVertex.getLabel());
      assertEquals(vertex.getProperties(), readVertex.getProperties());
      GraphTableTuple readEdge = connection.readTuple();
      assertEquals(4, readEdge.getSrcId());
      assertEquals(5, readEdge.getDstId());
      assertEquals(edge.getProperties(), readEdge.getProperties());
      assertEquals(3, connection.readEot().id);
    }
  }

  @Test
  void streamsATableThroughThePort() throws IOException {
    assertEchoesTable(connection());
  }

  @Test
  void aShippedConnectionStreamsLikeANewOne() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
      output.writeObject(connection());
    }
    try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      assertEchoesTable((PgxConnection) input.readObject());
    }
  }

  @Test
  void refusesTheWrongHeader() throws IOException {
    GraphVertexTableTuple vertex = new GraphVertexTableTuple();
    vertex.setId(1L);
    try (PgxConnection connection = connection()) {
      connection.connect();
      connection.writeTuple(vertex);
      connection.flush();
      // A tuple comes back where an end-of-table marker is asked for, and the test expects
      // PgxSparkRuntimeException.
      assertThrows(PgxSparkRuntimeException.class, connection::readEot);
    }
    try (PgxConnection connection = connection()) {
      connection.connect();
      connection.writeEot(new GraphTableEot(1));
      connection.flush();
      // Only the marker comes back here, and a tuple read is expected to throw EOFException
      // instead.
      assertThrows(EOFException.class, connection::readTuple);
    }
  }
}
