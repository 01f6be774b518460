package oracle.pgx.api;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.GraphTableScheme.Type;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphPropertyConfig;

/**
 * GraphTableTuple represents a single tuple from a graph table.
 *
 */
public abstract class GraphTableTuple implements Serializable, Comparable<GraphTableTuple> {

  public static final long serialVersionUID = -648992233749558348L;

  /**
   * The ordinal of each constant is written as the label flag byte in the ByteBuffer format:
   * NOT_EXIST is 0 and EXIST is 1. Reordering the constants changes how stored tuples are read.
   */
  private enum LabelExist {

    /**
     * Field NOT_EXIST of the LabelExist type represents if label does not exits
     *
     **/
    NOT_EXIST,

    /**
     * Field EXIST of the LabelExist type represents if label exits
     *
     **/
    EXIST,
  }

  /**
   * Return the type of the table that this tuple is a item of
   *
   * @return type of the tuple
   */
  public abstract Type getType();

  /**
   * Return the internal key of this tuple
   *
   * @return the internal key
   */
  public abstract long getKey();

  /**
   * Set the internal key to the tuple
   *
   * @param key internal key
   */
  public abstract void setKey(long key);

  /**
   * Return the external id of this tuple
   *
   * @return the external id
   */
  public abstract Comparable getId();

  /**
   * Return the external source id of this tuple
   *
   * @return external source id
   */
  public abstract Comparable getSrcId();

  /**
   * Return the external destination id of this tuple
   *
   * @return the external destination id
   */
  public abstract Comparable getDstId();


  /**
   * Serialize the identifiers to a DataOutputStream
   *
   * @param output output stream
   * @throws IOException IOException
   */
  public abstract void writeIds(DataOutput output) throws IOException;

  /**
   * Serialize the identifiers to a ByteByffer
   *
   * @param output output stream
   */
  public abstract void writeIds(ByteBuffer output);

  /**
   * Deserialize the identifiers from a DataInputStream
   *
   * @param input input stream
   * @param scheme graph table scheme
   * @throws IOException IOException
   */
  public abstract void readIds(DataInput input, GraphTableScheme scheme) throws IOException;

  /**
   * Deserialize the identifiers from a  ByteBuffer
   *
   * @param input input stream
   */
  public abstract void readIds(ByteBuffer input);

  /**
   * Parse the columns and convert them to internal representation
   *
   * @param columns an array of string columns
   * @param scheme graph table scheme
   * @return the index of the column right after the identifiers
   */
  public abstract int setIds(String[] columns, GraphTableScheme scheme);

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Convert strings into graph table tuple
   * @param columns an array of string columns
   * @param scheme graph table scheme
   */
  public void set(String[] columns, GraphTableScheme scheme) {
    // Column layout: id columns first, then one label column if the scheme has labels, then
    // exactly one column per property scheme in scheme order.
    try {
      int startIdx = setIds(columns, scheme);
      if (scheme.getHasLabel()) {
        setLabel(columns[startIdx++]);
      }
      // A property count that differs from the scheme raises GmParseException, which is rethrown
      // unchecked.
      setProperties(parseProperties(Arrays.copyOfRange(columns, startIdx, columns.length), scheme));
    } catch (GmParseException e) {
      throw new PgxSparkRuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Convert a byte array to a graph table tuple
   *
   * @param byteBuffer a ByteBuffer containing an encoded tuple
   * @return a graph table tuple
   */
  protected GraphTableTuple set(ByteBuffer byteBuffer) {
    // The first byte is the table type tag written by toByteArray, so a vertex tuple refuses an
    // edge record and the reverse.
    byte tupleType = byteBuffer.get();
    if (tupleType != getType().value) {
      throw new PgxSparkRuntimeException(
          ErrorMessages.getMessage("SPARK_LOADER_TUPLE_TYPE_MISMATCH", getType(), tupleType));
    }

    // readProperty appends through addProperty, so old properties must be dropped first or they
    // would precede the decoded ones.
    clear();

    // Order must mirror toByteArray: ids, label flag with optional label, then the property count
    // and the typed properties.
    this.readIds(byteBuffer);
    this.readLabel(byteBuffer);
    this.readProperty(byteBuffer);

    return this;
  }

  /**
   * Flat the graph table tuple into a DataOutputStream
   * @param output stream to write out to
   * @throws IOException exception from underlying method calls
   */
  public void flat(DataOutputStream output) throws IOException {
    // This stream format has no type tags, label flag or property count. unflat rebuilds the tuple
    // only from the scheme, so ids, label presence and property order must agree with the scheme
    // used to read it.
    this.writeIds(output);
    this.writeLabel(output);

    if (properties != null) {
      for (Serializable obj : properties) {
        if (obj instanceof Boolean) {
          output.writeBoolean((boolean) obj);
        } else if (obj instanceof Integer) {
          output.writeInt((Integer) obj);
        } else if (obj instanceof Long) {
          output.writeLong((Long) obj);
        } else if (obj instanceof Float) {
          output.writeFloat((Float) obj);
        } else if (obj instanceof Double) {
          output.writeDouble((Double) obj);
        } else if (obj instanceof Date) {
          output.writeLong(((Date) obj).getTime());
        } else if (obj instanceof String) {
          // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
          output.writeUTF((String) obj);
        } else {
          throw new UnsupportedOperationException(
              ErrorMessages.getMessage("UNSUPPORTED_SOLUTION_TYPE", obj.getClass()));
        }
      }
    }
  }

  /**
   * Unflat the graph table tuple from a DataInputStream
   * @param input a DataInputStream containing an encoded tuple
   * @param scheme a graph table scheme
   *
   * @throws IOException IOException
   */
  public void unflat(DataInputStream input, GraphTableScheme scheme) throws IOException {
    // Values are appended to the current properties, so call this on a new or cleared tuple.
    this.readIds(input, scheme);
    this.readLabel(input, scheme);

    for (GraphPropertyConfig property : scheme.getPropertySchemes()) {
      switch (property.getType()) {
        case BOOLEAN:
          this.addProperty(input.readBoolean());
          break;
        case INTEGER:
        case VERTEX:
        case EDGE:
          // flat writes VERTEX and EDGE values as the Integers that parseProperties makes of them.
          this.addProperty(input.readInt());
          break;
        case LONG:
          this.addProperty(input.readLong());
          break;
        case FLOAT:
          this.addProperty(input.readFloat());
          break;
        case DOUBLE:
          this.addProperty(input.readDouble());
          break;
        case STRING:
          this.addProperty(input.readUTF());
          break;
        case DATE:
          // Dates travel as epoch milliseconds, as written by flat.
          this.addProperty(new Date(input.readLong()));
          break;
        default:
          throw new UnsupportedOperationException(
              ErrorMessages.getMessage("UNSUPPORTED_SOLUTION_TYPE", property.getType()));
      }
    }
  }

  /**
   * Convert the internal representation of the tuple into byte array.
   *
   * @return number of written bytes
   */
  public int toByteArray(ByteBuffer byteBuffer) {
    // Record layout: 1 type byte, ids, 1 label flag byte with optional label, a 2-byte property
    // count, then per property a 4-byte type ordinal and its value. A vertex with a Long id, no
    // label and one Integer property takes 1+12+1+2+8 = 24 bytes. The buffer needs that much room
    // left.
    int mark = byteBuffer.position();

    byteBuffer.put(getType().value);
    this.writeIds(byteBuffer);
    this.writeLabel(byteBuffer);
    this.writeProperty(byteBuffer);

    return byteBuffer.position() - mark;
  }

  private String label;
  private ArrayList<Serializable> properties;

  /** Clear the tuple. */
  public void clear() {
    // Only the properties are emptied; the label and ids keep their values and the list instance
    // is reused.
    if (properties != null) {
      properties.clear();
    }
  }

  /**
   * Adds property to the properties in this solution item to the property.
   *
   * @param property the property to add
   * @return this item for method chaining
   */
  public GraphTableTuple addProperty(Object property) {
    if (properties == null) {
      properties = new ArrayList<>();
    }
    // Values must be Serializable, or the cast throws ClassCastException.
    properties.add((Serializable) property);
    return this;
  }

  /**
   * Sets properties in this solution item to the properties.
   *
   * @param properties the list of properties
   */
  public void setProperties(ArrayList<Serializable> properties) {
    // The given list is stored as is, so the caller and this tuple share it.
    this.properties = properties;
  }

  /**
   * Returns the properties in this solution item.
   *
   * @return the properties
   */
  public List<Serializable> getProperties() {
    // Returns null when no properties were ever set or added.
    return properties;
  }

  /**
   * Num of property
   * @return num of property
   */
  public int getNumProperties() {
    return properties == null ? 0 : properties.size();
  }

  /**
   * VERTEX and EDGE values are parsed as Integer. Set and sparse types are rejected. Number
   * parsing throws NumberFormatException on bad text. Boolean.parseBoolean yields false for
   * anything other than "true" in any case. Property text is not trimmed, unlike ids.
   */
  private ArrayList<Serializable> parseProperties(String[] properties, GraphTableScheme scheme)
      throws GmParseException {
    int i = 0;
    if (properties.length != scheme.getPropertySchemes().size()) {
      throw new GmParseException(
          ErrorMessages.getMessage("PROPERTY_COUNT_MISMATCH", "", scheme.getPropertySchemes().size(), properties.length));
    }
    ArrayList<Serializable> props = new ArrayList<>(scheme.getPropertySchemes().size());
    for (GraphPropertyConfig conf : scheme.getPropertySchemes()) {
      final PropertyType type = conf.getType();
      Serializable prop = null;
      switch (type) {
        case BOOLEAN:
          prop = Boolean.parseBoolean(properties[i]);
          break;
        case INTEGER:
          prop = Integer.parseInt(properties[i]);
          break;
        case LONG:
          prop = Long.parseLong(properties[i]);
          break;
        case FLOAT:
          prop = Float.parseFloat(properties[i]);
          break;
        case DOUBLE:
          prop = Double.parseDouble(properties[i]);
          break;
        case STRING:
          prop = properties[i];
          break;
        case DATE:
          prop = PropertyType.parseDate(properties[i]);
          break;
        case VERTEX:
          prop = Integer.parseInt(properties[i]);
          break;
        case EDGE:
          prop = Integer.parseInt(properties[i]);
          break;
        case RO_STRING_SET:
        case LONG_SET:
        case SPARSE:
          throw new UnsupportedOperationException(
              ErrorMessages.getMessage("UNSUPPORTED_SOLUTION_TYPE", type));
      }
      ++i;
      props.add(prop);
    }
    return props;
  }


  /**
   * Returns the bytes written: 1 for a null label, or 1 + 4 + UTF-8 length otherwise.
   */
  private int writeLabel(ByteBuffer byteBuffer) {
    int mark = byteBuffer.position();
    if (getLabel() == null) {
      byteBuffer.put((byte) LabelExist.NOT_EXIST.ordinal());
    } else {
      byteBuffer.put((byte) LabelExist.EXIST.ordinal());
      putString(byteBuffer, getLabel());
    }

    return byteBuffer.position() - mark;
  }

  /**
   * No presence flag is written. The reader decides from scheme.getHasLabel, so a label must be
   * present exactly when the scheme says so.
   */
  private void writeLabel(DataOutput output) throws IOException {
    if (getLabel() != null) {
      output.writeUTF(getLabel());
    }
  }

  private void readLabel(ByteBuffer input) {
    // A flag byte other than 0 or 1 fails with ArrayIndexOutOfBoundsException.
    LabelExist exist = LabelExist.values()[input.get()];
    if (exist == LabelExist.EXIST) {
      setLabel(getString(input));
    }
  }

  private void readLabel(DataInput input, GraphTableScheme scheme) throws IOException {
    if (scheme.getHasLabel()) {
      setLabel(input.readUTF());
    }
  }

  private void readProperty(ByteBuffer byteBuffer) {
    short numProps = byteBuffer.getShort();
    for (int i = 0; i < numProps; ++i) {
      // Each property is tagged with its PropertyType ordinal, so reordering that enum changes the
      // meaning of stored data.
      PropertyType propType = PropertyType.values()[byteBuffer.getInt()];
      switch (propType) {
        case BOOLEAN:
          // Any positive byte reads as true; the writer only emits 1 or 0.
          this.addProperty(byteBuffer.get() > 0);
          break;
        case INTEGER:
          this.addProperty(byteBuffer.getInt());
          break;
        case LONG:
          this.addProperty(byteBuffer.getLong());
          break;
        case FLOAT:
          this.addProperty(byteBuffer.getFloat());
          break;
        case DOUBLE:
          this.addProperty(byteBuffer.getDouble());
          break;
        case STRING:
          this.addProperty(getString(byteBuffer));
          break;
        case DATE:
          this.addProperty(new Date(byteBuffer.getLong()));
          break;
        default:
          throw new UnsupportedOperationException(
              ErrorMessages.getMessage("UNSUPPORTED_SOLUTION_TYPE", propType));
      }
    }
  }

  private int writeProperty(ByteBuffer byteBuffer) {
    int mark = byteBuffer.position();
    if (properties == null) {
      byteBuffer.putShort((short) 0);
    } else {
      // The count is stored in two bytes and read back with getShort.
      byteBuffer.putShort((short) properties.size());

      for (Serializable obj : properties) {
        if (obj instanceof Boolean) {
          byteBuffer.putInt(PropertyType.BOOLEAN.ordinal());
          byteBuffer.put(obj.equals(true) ? (byte) 1 : (byte) 0);
        } else if (obj instanceof Integer) {
          byteBuffer.putInt(PropertyType.INTEGER.ordinal());
          byteBuffer.putInt((Integer) obj);
        } else if (obj instanceof Long) {
          byteBuffer.putInt(PropertyType.LONG.ordinal());
          byteBuffer.putLong((Long) obj);
        } else if (obj instanceof Float) {
          byteBuffer.putInt(PropertyType.FLOAT.ordinal());
          byteBuffer.putFloat((Float) obj);
        } else if (obj instanceof Double) {
          byteBuffer.putInt(PropertyType.DOUBLE.ordinal());
          byteBuffer.putDouble((Double) obj);
        } else if (obj instanceof Date) {
          byteBuffer.putInt(PropertyType.DATE.ordinal());
          byteBuffer.putLong(((Date) obj).getTime());
        } else if (obj instanceof String) {
          byteBuffer.putInt(PropertyType.STRING.ordinal());
          putString(byteBuffer, (String) obj);
        } else {
          throw new UnsupportedOperationException(
              ErrorMessages.getMessage("UNSUPPORTED_SOLUTION_TYPE", obj.getClass()));
        }
      }
    }

    return byteBuffer.position() - mark;
  }

  /**
   * The length prefix counts UTF-8 bytes, not characters. "héllo" has 5 characters but 6 bytes, so
   * it takes 4 + 6 = 10 bytes.
   */
  protected static void putString(ByteBuffer byteBuffer, String str) {
    byte[] bArray = str.getBytes(StandardCharsets.UTF_8);
    byteBuffer.putInt(bArray.length);
    byteBuffer.put(bArray);
  }

  /**
   * Throws BufferUnderflowException if fewer than the announced bytes remain.
   */
  protected static String getString(ByteBuffer byteBuffer) {
    int length = byteBuffer.getInt();
    byte[] array = new byte[length];
    byteBuffer.get(array);
    return new String(array, StandardCharsets.UTF_8);
  }

  /**
   * Create a graph table tuple from a byte array
   * @param buffer byte array
   * @return a graph table tuple
   */
  public static GraphTableTuple createTuple(ByteBuffer buffer) {
    // The type byte is only peeked: reset rewinds so that set() can read and check it again. This
    // replaces any earlier mark on the buffer.
    buffer.mark();
    byte typeByte = buffer.get();

    buffer.reset();
    if (typeByte == Type.VERTEX_TABLE.value) {
      return new GraphVertexTableTuple().set(buffer);
    }
    if (typeByte == Type.EDGE_TABLE.value) {
      return new GraphEdgeTableTuple().set(buffer);
    }
    // An unknown type byte gives null, not an exception.
    return null;
  }

  /**
   * Create a tuple from a row. Make sure that the method invocation results are in the same order of
   * scheme
   *
   * @param row a bean
   * @param getMethods public getter methods to invoke
   * @param tableScheme graph table scheme
   * @param <T> any type except the primitive type
   * @return a graph table tuple
   * @throws IllegalAccessException IllegalAccessException
   * @throws InvocationTargetException InvocationTargetException
   */
  public static <T> GraphTableTuple getTuple(T row, Method[] getMethods, GraphTableScheme tableScheme)
      throws IllegalAccessException, InvocationTargetException {
    // Getter order must be the id (vertex) or source and destination (edge), then the properties
    // in scheme order. No label is read here.
    GraphTableTuple tuple;
    int propertyStartIndex;
    if (tableScheme.getTableType() == Type.VERTEX_TABLE) {
      propertyStartIndex = 1;
      tuple = GraphVertexTableTuple.getTuple(row, getMethods);
    } else {
      propertyStartIndex = 2;
      tuple = GraphEdgeTableTuple.getTuple(row, getMethods);
    }

    for (int i = propertyStartIndex; i < getMethods.length; ++i) {
      tuple.addProperty(getMethods[i].invoke(row));
    }
    return tuple;
  }

  /**
   * Covert a graph table tuple to a bean object
   *
   * @param beanClass a class of the bean
   * @param rowFactory factory to create the java bean
   * @param newInstanceMethod factory method
   * @param setMethods public setter methods to invoke
   * @param setLabel method to set label
   * @param tableScheme graph table scheme
   * @param <T> any type except the primitive type
   * @return a POJO object
   * @throws InstantiationException InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   * @throws InvocationTargetException InvocationTargetException
   */
  public <T> T getRow(Class<T> beanClass, Object rowFactory, Method newInstanceMethod,
                      Method[] setMethods, Method setLabel,
                      GraphTableScheme tableScheme) throws InstantiationException, IllegalAccessException,
      InvocationTargetException {
    // Setter order matches getTuple. The properties list must hold at least setMethods.length
    // minus the id setters, or this fails with NPE or IndexOutOfBoundsException.
    T instance;
    int pStartIndex;

    if (rowFactory != null) {
      // The factory method is invoked with no arguments on rowFactory; beanClass is not used on
      // this path.
      instance = (T) newInstanceMethod.invoke(rowFactory);
    } else {
      try {
        instance = beanClass.newInstance();
      } catch (InstantiationException e) {
        throw new InstantiationException(
            ErrorMessages.getMessage("SPARK_LOADER_NO_DEFAULT_CONSTRUCTOR_DEFINED", beanClass.getName()));
      }
    }

    if (tableScheme.getTableType() == Type.VERTEX_TABLE) {
      pStartIndex = 1;
      setMethods[0].invoke(instance, getId());
    } else {
      pStartIndex = 2;
      setMethods[0].invoke(instance, getSrcId());
      setMethods[1].invoke(instance, getDstId());
    }

    // The label goes through its own setter, not through setMethods.
    if (tableScheme.getHasLabel()) {
      setLabel.invoke(instance, getLabel());
    }

    for (int i = pStartIndex; i < setMethods.length; ++i) {
      setMethods[i].invoke(instance, this.properties.get(i - pStartIndex));
    }

    return instance;
  }

  @Override
  public int compareTo(GraphTableTuple tuple) {
    // Fewer properties order first; equal counts order by the first property that differs. Two
    // tuples without properties are equal, whether or not their property lists were created.
    if (getNumProperties() > 0 && getNumProperties() == tuple.getNumProperties()) {
      Iterator<Serializable> targetProperties = tuple.getProperties().iterator();
      for (Serializable property : getProperties()) {
        Serializable targetProperty = targetProperties.next();
        if (!property.equals(targetProperty)) {
          return ((Comparable) property).compareTo(targetProperty);
        }
      }
      return 0;
    } else {
      return Integer.compare(getNumProperties(), tuple.getNumProperties());
    }
  }
}
