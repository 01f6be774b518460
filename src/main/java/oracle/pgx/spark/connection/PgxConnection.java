package oracle.pgx.spark.connection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.spark.table.GraphTableEot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PgxConnection is a stream connection for GraphTableTuple. It accepts the
 * host address and port number of stream tuple service and reads / writes
 * scheme and tuple objects via the connection.
 *
 * The serialization of a scheme object assumes that a scheme string includes
 * characters only in the default encoding of Java. (not assume Unicode char)
 *
 * The packet format for a scheme object is like this:
 * +----(4bytes)----+---------...---------+
 * |  scheme length |     scheme body     |
 * +----------------+--------+-------...--+
 *
 * The packet format for a tuple object is like this:
 * +----(8bytes)----+----(4bytes)----+---------...---------+
 * |   TUPLE_ID     |   tuple length |    tuple body       |
 * +----------------+----------------+--------+-------...--+
 */
public class PgxConnection implements Serializable, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(PgxConnection.class);

    private DataListener portDescriptor;
    private transient Socket socket;
    private transient InputStream inputStream;
    private transient OutputStream outputStream;
    private transient ObjectOutputStream objectOutputStream;
    private transient ObjectInputStream objectInputStream;

    private transient ByteBuffer byteBuffer;
    private int byteBufferSize = 4096;
    private static transient int byteBufferMaxSize = 4194304;

    private static final transient  int SOCK_TIME_OUT = 30000; // milliseconds

    /**
     * constructor for a connection to a peer
     *
     * @param portDescriptor pgx data listener
     */
    public PgxConnection(final DataListener portDescriptor) {
        this.portDescriptor = portDescriptor;
        byteBuffer = ByteBuffer.allocate(byteBufferSize);
    }

    /**
     * connects to the peer
     *
     * @throws IOException if a network error occurs
     */
    public void connect() throws IOException {

        socket = new Socket(portDescriptor.getAddress(), portDescriptor.getPort());
        setSoTimeout(SOCK_TIME_OUT);
        byteBuffer = ByteBuffer.allocate(byteBufferSize);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        objectOutputStream = new ObjectOutputStream(outputStream);
        objectOutputStream.flush();
        objectInputStream = new ObjectInputStream(inputStream);
    }

    public void quietlyClose() {
        AutoCloseableHelper.closeAll(objectInputStream, objectOutputStream, inputStream, outputStream, socket);
    }

    /**
     * closes the connection
     *
     * @throws IOException if a network error occurs
     */
    @Override
    public void close() throws IOException {
        quietlyClose();
    }

    /**
     * read a serializable object from input stream connected to the peer.
     * this method is not recommended but used for small size of information
     * only
     *
     * @return the object
     * @throws IOException            if a network error occurs
     * @throws ClassNotFoundException if the class cannot be resolved in the JVM
     */
    @Deprecated
    public Serializable readObject() throws IOException, ClassNotFoundException {
        return (Serializable) objectInputStream.readObject();
    }

    /**
     * write a serializable object to output stream connected to the peer
     * this method is not recommended but used for small size of information
     * only
     *
     * @param obj object to write
     * @throws IOException if a network error occurs
     */
    @Deprecated
    public void writeObject(final Serializable obj) throws IOException {
        objectOutputStream.writeObject(obj);
    }

    /**
     * read a GraphTableTuple object from input stream connected to the peer
     *
     * @return the tuple object
     * @throws IOException            if a network error occurs
     */
    public GraphTableTuple readTuple() throws IOException {

        int numRetry = 1;
        int waitMilliSec = socket.getSoTimeout();
        int size;
        int nRead;
        while (true) {
            try {
                long serialVersion = objectInputStream.readLong();
                if (serialVersion == GraphTableEot.serialVersionUID) {
                    throw new EOFException();
                } else if (serialVersion != GraphTableTuple.serialVersionUID) {
                    throw new IOException("unexpected tuple header: " + serialVersion);
                }
            } catch (SocketTimeoutException e) {
                try {
                    Thread.sleep(waitMilliSec);
                } catch (InterruptedException ie) {
                    // ignore
                }
                if (numRetry > 5) {
                    // reached the max num of retry
                    throw new EOFException();
                }
                ++numRetry;
                waitMilliSec *= 2;
                continue;
            }
            break;
        }

        size = objectInputStream.readInt();
        while (size > byteBufferSize) {
            if (byteBufferSize >= byteBufferMaxSize) {
                throw new PgxSparkRuntimeException("tuple size is too big: >=" + byteBufferSize);
            }
            doubleByteBuffer();
        }

        byteBuffer.clear();

        nRead = 0;
        while (nRead < size) {
            try {
                int n;
                if ((n = objectInputStream.read(byteBuffer.array(), nRead, size - nRead)) < 0) {
                    throw new EOFException();
                }
                nRead += n;

            } catch (SocketTimeoutException e) {
                try {
                    Thread.sleep(waitMilliSec);
                } catch (InterruptedException ie) {
                    // ignore
                }
                if (numRetry > 5) {
                    // reached the max num of retry
                    throw new EOFException();
                }
                ++numRetry;
                waitMilliSec *= 2;
            }
        }
        return GraphTableTuple.createTuple(byteBuffer);
    }

    /**
     * write a GraphTableTuple object to output stream connected to the peer
     *
     * @param tuple tuple object to write
     * @throws IOException if a network error occurs
     */
    public void writeTuple(final GraphTableTuple tuple) throws IOException {

        byteBuffer.clear();

        try {
            // serialize first so that a buffer overflow does not leave a stray header in the stream
            int size = tuple.toByteArray(byteBuffer);
            objectOutputStream.writeLong(GraphTableTuple.serialVersionUID);
            objectOutputStream.writeInt(size);
            objectOutputStream.write(byteBuffer.array(), 0, size);
        } catch (BufferOverflowException e) {
            if (byteBufferSize >= byteBufferMaxSize) {
                throw new PgxSparkRuntimeException("tuple size is too big: >=" + byteBufferSize);
            }
            doubleByteBuffer();
            writeTuple(tuple);
        }
    }

    /**
     * read a GraphTableScheme object from input stream
     *
     * @return scheme object read from the input stream
     */
    public GraphTableScheme readScheme() throws  IOException {
        objectInputStream.readInt();

        String schemeString = objectInputStream.readUTF();
        return GraphTableScheme.fromJson(schemeString);
    }

    /**
     * write a GraphTableScheme object to the output stream
     *
     * @param scheme scheme object to write
     */
    public void writeScheme(final GraphTableScheme scheme) throws IOException {
        String schemeString = scheme.toString();
        objectOutputStream.writeInt(schemeString.length());
        objectOutputStream.writeUTF(schemeString);
    }

    /**
     * read a GraphTableEot object from input stream connected to the peer
     *
     * @return the EOT object
     * @throws IOException                 if a network error occurs
     * @throws PgxSparkRuntimeException    if an unexpected tuple object is received
     */
    public GraphTableEot readEot() throws IOException {
        long serialVersion = objectInputStream.readLong();
        if (serialVersion != GraphTableEot.serialVersionUID) {
            throw new PgxSparkRuntimeException("Unexpected EOT object has been received");
        }
        return new GraphTableEot(objectInputStream.readInt());
    }

    /**
     * write a GraphTableEot object to output stream connected to the peer
     *
     * @param eot object to write
     * @throws IOException if a network error occurs
     */
    public void writeEot(final GraphTableEot eot) throws IOException {
        objectOutputStream.writeLong(GraphTableEot.serialVersionUID);
        objectOutputStream.writeInt(eot.id);
    }

    public void flush() throws IOException {
        objectOutputStream.flush();
        outputStream.flush();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
        socket.setKeepAlive(true);
    }

    private void doubleByteBuffer() {
        byteBufferSize *= 2;
        byteBuffer = ByteBuffer.allocate(byteBufferSize);
    }

}
