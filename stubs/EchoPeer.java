/*
 * A plain stand-in for the graph server's tuple port, which is not part of this library. It listens
 * on the given port of this machine and sends back every byte that each connection sends it, so a
 * table that a PgxConnection writes comes back to that connection to be read.
 *
 * Run with: java stubs/EchoPeer.java PORT
 */

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoPeer {

  public static void main(String[] args) throws IOException {
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
      System.out.println("echoing on port " + server.getLocalPort());
      while (true) {
        Socket socket = server.accept();
        new Thread(() -> {
          try (socket) {
            socket.getInputStream().transferTo(socket.getOutputStream());
          } catch (IOException e) {
            System.err.println("connection ended: " + e.getMessage());
          }
        }).start();
      }
    }
  }
}
