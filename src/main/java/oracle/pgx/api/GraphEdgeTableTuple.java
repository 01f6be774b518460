package oracle.pgx.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

import oracle.pgx.api.GraphTableScheme.Type;

import org.apache.commons.lang3.NotImplementedException;

/**
 * A single tuple from an edge table.
 */
public class GraphEdgeTableTuple extends GraphTableTuple implements Serializable {

  /**
   * The source and destination are vertex ids: each is written, read and parsed just as a vertex
   * tuple handles its id, source first.
   */
  public Comparable srcId;
  public Comparable dstId;
  private long key;

  @Override
  public long getKey() {
    return key;
  }

  @Override
  public void setKey(long key) {
    this.key = key;
  }

  @Override
  public Comparable getId() {
    // An edge has a source and a destination id; the single id applies only to vertices.
    throw new NotImplementedException("not implemented");
  }

  public void setSrcId(Comparable srcId) {
    this.srcId = srcId;
  }

  @Override
  public Comparable getSrcId() {
    return srcId;
  }

  public void setDstId(Comparable dstId) {
    this.dstId = dstId;
  }

  @Override
  public Comparable getDstId() {
    return dstId;
  }

  @Override
  public Type getType() {
    return Type.EDGE_TABLE;
  }

  private static GraphVertexTableTuple vertex(Comparable id) {
    GraphVertexTableTuple vertex = new GraphVertexTableTuple();
    vertex.setId(id);
    return vertex;
  }

  @Override
  public void writeIds(DataOutput output) throws IOException {
    vertex(srcId).writeIds(output);
    vertex(dstId).writeIds(output);
  }

  @Override
  public void readIds(DataInput input, GraphTableScheme scheme) throws IOException {
    GraphVertexTableTuple vertex = new GraphVertexTableTuple();
    vertex.readIds(input, scheme);
    this.srcId = vertex.getId();
    vertex.readIds(input, scheme);
    this.dstId = vertex.getId();
  }

  public void writeIds(ByteBuffer output) {
    vertex(srcId).writeIds(output);
    vertex(dstId).writeIds(output);
  }

  public void readIds(ByteBuffer input) {
    GraphVertexTableTuple vertex = new GraphVertexTableTuple();
    vertex.readIds(input);
    this.srcId = vertex.getId();
    vertex.readIds(input);
    this.dstId = vertex.getId();
  }

  @Override
  public int setIds(String[] columns, GraphTableScheme scheme) {
    GraphVertexTableTuple vertex = new GraphVertexTableTuple();
    vertex.setIds(columns, scheme);
    this.srcId = vertex.getId();
    vertex.setIds(Arrays.copyOfRange(columns, 1, columns.length), scheme);
    this.dstId = vertex.getId();
    // Two id columns are consumed, so a label, if present, is column 2.
    return 2;
  }

  /**
   * Get a graph table tuple from a row. Make sure that the method invocation results are in the same order of
   * scheme
   *
   * @param row a bean
   * @param getMethods public getter methods to invoke
   * @return a graph table tuple
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  static <T> GraphEdgeTableTuple getTuple(T row, Method[] getMethods)
      throws IllegalAccessException, InvocationTargetException {
    GraphEdgeTableTuple tuple = new GraphEdgeTableTuple();
    // As for a vertex id, the first two getters return the source and destination ids. Properties
    // are added by the caller from getter index 2.
    tuple.setSrcId((Comparable) getMethods[0].invoke(row));
    tuple.setDstId((Comparable) getMethods[1].invoke(row));

    return tuple;
  }
}
