package oracle.pgx.api;

import java.io.Serializable;

/**
 * The host name and port of a graph server's tuple port.
 */
public class DataListener implements Serializable {

  private final String address;
  private final int port;

  public DataListener(String address, int port) {
    this.address = address;
    this.port = port;
  }

  public String getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }
}
