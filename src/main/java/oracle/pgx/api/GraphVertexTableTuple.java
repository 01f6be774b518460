/*
 * Holds a vertex tuple whose one identifier is a Long, Integer or String, and supplies the id half
 * of the base class's text parsing, stream encoding and byte buffer encoding, while the base
 * handles label and properties. In the byte buffer form the id is preceded by an int tag, so it
 * can be read back without a scheme. The stream form writes the bare value, so reading it needs
 * the scheme's vertex id type. Tuples order by id first and fall back to the base property
 * ordering when ids are equal.
 */
package oracle.pgx.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import oracle.pgx.api.GraphTableScheme.Type;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;

import org.apache.commons.lang3.NotImplementedException;

/**
 * A single tuple from a vertex table.
 */
public class GraphVertexTableTuple extends GraphTableTuple implements Serializable {

  /**
   * The vertex id, filled by setId, setIds, readIds or getTuple; its runtime class picks the
   * encoding in both writeIds methods.
   */
  public Comparable id;

  @Override
  public long getKey() {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public void setKey(long key) {
    throw new NotImplementedException("not implemented");
  }

  public void setId(Comparable id) {
    this.id = id;
  }

  @Override
  public Comparable getId() {
    return this.id;
  }

  @Override
  public Comparable getSrcId() {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public Comparable getDstId() {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public Type getType() {
    return Type.VERTEX_TABLE;
  }

  @Override
  public void writeIds(DataOutput output) throws IOException {
    // No type tag is written here, so readIds(DataInput, scheme) decodes by the scheme's vertex id
    // type, which must match this id's runtime class for the stream to stay aligned.
    if (id instanceof Long) {
      output.writeLong((Long) id);
    } else if (id instanceof Integer) {
      output.writeInt((Integer) id);
    } else if (id instanceof String) {
      output.writeUTF((String) id);
    } else {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", id.getClass()));
    }
  }

  @Override
  public void readIds(DataInput input, GraphTableScheme scheme) throws IOException {
    IdType keyType = scheme.getVertexIdType();
    switch (keyType) {
      case INTEGER:
        this.id = input.readInt();
        break;
      case LONG:
        this.id = input.readLong();
        break;
      case STRING:
        this.id = input.readUTF();
        break;
      default:
        throw new PgxSparkRuntimeException(
            ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", scheme.getVertexIdType()));
    }
  }

  public void writeIds(ByteBuffer output) {
    if (id instanceof Long) {
      // The tag is the IdType ordinal as a 4-byte int; a Long id takes 4 + 8 = 12 bytes, and a
      // String id takes 4 + 4 + its UTF-8 byte length.
      output.putInt(IdType.LONG.ordinal());
      output.putLong((Long)id);
    } else if (id instanceof Integer) {
      output.putInt(IdType.INTEGER.ordinal());
      output.putInt((Integer)id);
    } else if (id instanceof String) {
      output.putInt(IdType.STRING.ordinal());
      putString(output, (String)id);
    } else {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", id.getClass()));
    }
  }

  public void readIds(ByteBuffer input) {
    // The tag indexes IdType.values(), so the reader depends on the same enum order the writer
    // used.
    IdType idType = IdType.values()[input.getInt()];
    switch (idType) {
      case INTEGER:
        this.id = input.getInt();
        break;
      case LONG:
        this.id = input.getLong();
        break;
      case STRING:
        this.id = getString(input);
        break;
      default:
        throw new PgxSparkRuntimeException(
            ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", idType));
    }
  }

  @Override
  public int setIds(String[] columns, GraphTableScheme scheme) {
    IdType idType = scheme.getVertexIdType();
    switch (idType) {
      case INTEGER:
        // The id is always in the first column and is trimmed first, so " 42" parses as 42.
        this.id = Integer.parseInt(columns[0].trim());
        break;
      case LONG:
        this.id = Long.parseLong(columns[0].trim());
        break;
      case STRING:
        this.id = columns[0].trim();
        break;
      default:
        throw new PgxSparkRuntimeException(
            ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", idType));
    }
    // One column is consumed, so the base set reads the label, if the scheme has one, from column
    // 1 and the properties after it.
    return 1;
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
  static <T> GraphVertexTableTuple getTuple(T row, Method[] getMethods)
      throws IllegalAccessException, InvocationTargetException {
    GraphVertexTableTuple tuple = new GraphVertexTableTuple();
    // The first getter returns the id, a Long, Integer or String as the scheme's id type says.
    // Properties are added by the caller from getter index 1.
    tuple.setId((Comparable) getMethods[0].invoke(row));

    return tuple;
  }

   @Override
   public int compareTo(GraphTableTuple tuple) {
    // Equal ids defer to the base ordering by property count and then by the first differing
    // property.
    if (getId().equals(tuple.getId())) {
      return super.compareTo(tuple);
    } else {
      return getId().compareTo(tuple.getId());
    }
   }

  @Override
  public String toString() {
    return "Vertex[id: " + getId() + "]";
  }
}
