/*
 * Tests for graph table tuples built from text columns by a JSON scheme, and for the ways they
 * leave and re-enter Java. The helpers vertex() and edge() build the fixtures; each test takes
 * fresh ones and compares results through assertSameTuple. The tests cover parsing and its errors,
 * the ByteBuffer encoding (toByteArray and createTuple), the DataOutput form (flat and unflat),
 * conversion between beans and tuples through reflected getters and setters, and the compareTo
 * order.
 */
package oracle.pgx.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import oracle.pgx.api.GraphTableScheme.Type;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;

import org.junit.jupiter.api.Test;

class GraphTableTupleTest {

  /**
   * Columns of a row for this scheme come in the order id, label, then the seven properties in the
   * order listed here, one of each basic type.
   */
  static final String VERTEX_SCHEME = "{\"tableType\":\"VERTEX_TABLE\",\"vertexIdType\":\"LONG\",\"hasLabel\":true,"
      + "\"propertySchemes\":[{\"type\":\"BOOLEAN\"},{\"type\":\"INTEGER\"},{\"type\":\"LONG\"},{\"type\":\"FLOAT\"},"
      + "{\"type\":\"DOUBLE\"},{\"type\":\"STRING\"},{\"type\":\"DATE\"}]}";
  /**
   * Edge rows give two id columns before the label; the VERTEX and EDGE property columns are
   * expected to come back as Integer values (3 and 4 in edge()).
   */
  static final String EDGE_SCHEME = "{\"tableType\":\"EDGE_TABLE\",\"vertexIdType\":\"STRING\",\"hasLabel\":true,"
      + "\"propertySchemes\":[{\"type\":\"STRING\"},{\"type\":\"DOUBLE\"},{\"type\":\"VERTEX\"},{\"type\":\"EDGE\"}]}";

  /**
   * Parses the scheme again on each call, so a failing set throws straight out of this helper,
   * which refusesRowsThatDoNotFitTheScheme relies on.
   */
  static GraphTableTuple parse(GraphTableTuple tuple, String scheme, String... columns) throws IOException {
    tuple.set(columns, GraphTableScheme.fromJson(scheme));
    return tuple;
  }

  /**
   * The id " 7 " has surrounding spaces and is still expected to parse to 7L; "TRUE" is expected
   * to give true, and "1.5" a float because the fourth property is FLOAT.
   */
  static GraphTableTuple vertex() throws IOException {
    return parse(new GraphVertexTableTuple(), VERTEX_SCHEME,
        " 7 ", "person", "TRUE", "1", "2", "1.5", "2.5", "Zoë", "2020-01-02 03:04:05");
  }

  static GraphTableTuple edge() throws IOException {
    // The spaces around " a " are expected to be dropped, giving the source id "a"; "b" is the
    // destination and "knows" the label, since setIds consumes two columns.
    return parse(new GraphEdgeTableTuple(), EDGE_SCHEME, " a ", "b", "knows", "héllo", "0.5", "3", "4");
  }

  /**
   * Only a vertex is asked for getId, because an edge tuple throws NotImplementedException there;
   * an edge is compared by its source and destination ids instead.
   */
  static void assertSameTuple(GraphTableTuple expected, GraphTableTuple actual) {
    assertEquals(expected.getType(), actual.getType());
    if (expected.getType() == Type.VERTEX_TABLE) {
      assertEquals(expected.getId(), actual.getId());
    } else {
      assertEquals(expected.getSrcId(), actual.getSrcId());
      assertEquals(expected.getDstId(), actual.getDstId());
    }
    assertEquals(expected.getLabel(), actual.getLabel());
    assertEquals(expected.getProperties(), actual.getProperties());
  }

  @Test
  void parsesTextColumnsByScheme() throws IOException {
    GraphTableTuple vertex = vertex();
    assertEquals(7L, vertex.getId());
    assertEquals("person", vertex.getLabel());
    // The date is built in the system default zone because parseDate reads the text with
    // SimpleDateFormat in that zone, so the test holds in any zone.
    Date date = Date.from(LocalDateTime.of(2020, 1, 2, 3, 4, 5).atZone(ZoneId.systemDefault()).toInstant());
    assertEquals(List.of(true, 1, 2L, 1.5f, 2.5, "Zoë", date), vertex.getProperties());

    GraphTableTuple edge = edge();
    assertEquals("a", edge.getSrcId());
    assertEquals("b", edge.getDstId());
    assertEquals("knows", edge.getLabel());
    assertEquals(List.of("héllo", 0.5, 3, 4), edge.getProperties());
  }

  @Test
  void refusesRowsThatDoNotFitTheScheme() {
    // After two ids and a label only one property column ("x") is left, while the scheme has four,
    // so the expected message carries 4 and 1.
    PgxSparkRuntimeException count = assertThrows(PgxSparkRuntimeException.class,
        () -> parse(new GraphEdgeTableTuple(), EDGE_SCHEME, "a", "b", "knows", "x"));
    assertEquals(ErrorMessages.getMessage("PROPERTY_COUNT_MISMATCH", "", 4, 1), count.getMessage());

    // "2020/01/02" does not fit yyyy-MM-dd HH:mm:ss, so parseDate throws GmParseException; the
    // test expects it as the cause, with the bad text in the message.
    PgxSparkRuntimeException date = assertThrows(PgxSparkRuntimeException.class,
        () -> parse(new GraphVertexTableTuple(), VERTEX_SCHEME, "7", "l", "true", "1", "2", "1", "2", "s", "2020/01/02"));
    assertInstanceOf(GmParseException.class, date.getCause());
    assertTrue(date.getMessage().contains("2020/01/02"));
  }

  @Test
  void encodesToBytesAndBack() throws IOException {
    for (GraphTableTuple tuple : List.of(vertex(), edge())) {
      // 256 bytes is room enough for either fixture; toByteArray returns the bytes written, which
      // must equal the buffer's position.
      ByteBuffer buffer = ByteBuffer.allocate(256);
      int size = tuple.toByteArray(buffer);
      assertEquals(size, buffer.position());
      // The flip makes the written bytes readable from the start; createTuple is then expected to
      // consume exactly size bytes, no more and no fewer.
      buffer.flip();
      assertSameTuple(tuple, GraphTableTuple.createTuple(buffer));
      assertEquals(size, buffer.position());
    }

    // An encoded edge starts with the EDGE_TABLE tag byte, so a vertex tuple refuses it, naming
    // the expected type and the tag byte found.
    ByteBuffer edgeRecord = ByteBuffer.allocate(256);
    edge().toByteArray(edgeRecord);
    edgeRecord.flip();
    PgxSparkRuntimeException e = assertThrows(PgxSparkRuntimeException.class,
        () -> new GraphVertexTableTuple().set(edgeRecord));
    assertEquals(ErrorMessages.getMessage("SPARK_LOADER_TUPLE_TYPE_MISMATCH", Type.VERTEX_TABLE, Type.EDGE_TABLE.value),
        e.getMessage());
  }

  @Test
  void flattensToDataStreamAndBack() throws IOException {
    for (GraphTableTuple tuple : List.of(vertex(), edge())) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      tuple.flat(new DataOutputStream(bytes));
      // The reading tuple is made from the same class as the written one and is given the matching
      // scheme; available() being 0 afterwards shows unflat read every byte that flat wrote.
      GraphTableTuple read = tuple.getType() == Type.VERTEX_TABLE ? new GraphVertexTableTuple() : new GraphEdgeTableTuple();
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      read.unflat(input, GraphTableScheme.fromJson(tuple.getType() == Type.VERTEX_TABLE ? VERTEX_SCHEME : EDGE_SCHEME));
      assertSameTuple(tuple, read);
      assertEquals(0, input.available());
    }
  }

  /**
   * A bean with Long ids, so ids set through reflection come back as Long and compare equal to 7L
   * and 8L.
   */
  public static class Row {
    private Long id;
    private Long dst;
    private String name;
    private String label;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getDst() { return dst; }
    public void setDst(Long dst) { this.dst = dst; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
  }

  /**
   * Has only a one-argument constructor, so getRow cannot make an instance by class.
   */
  public static class NoDefaultConstructor {
    public NoDefaultConstructor(int unused) {
    }
  }

  /**
   * Takes the first public method with the name; each setter name on Row is unique, and an unknown
   * name throws from orElseThrow.
   */
  static Method setter(String name) {
    return Arrays.stream(Row.class.getMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
  }

  @Test
  void convertsBeansToTuplesAndBack() throws Exception {
    Row row = new Row();
    row.setId(7L);
    row.setDst(8L);
    row.setName("Zoë");

    GraphTableScheme vertexScheme = GraphTableScheme.fromJson(
        "{\"tableType\":\"VERTEX_TABLE\",\"vertexIdType\":\"LONG\",\"hasLabel\":true,\"propertySchemes\":[{\"type\":\"STRING\"}]}");
    // Getters are given in scheme order: the id getter first, then one getter per property.
    GraphTableTuple vertex = GraphTableTuple.getTuple(
        row, new Method[] {Row.class.getMethod("getId"), Row.class.getMethod("getName")}, vertexScheme);
    assertEquals(7L, vertex.getId());
    assertEquals(List.of("Zoë"), vertex.getProperties());
    vertex.setLabel("person");
    // With a class given and no factory, getRow makes the Row itself; the label goes through its
    // own setter, apart from the property setters.
    Row vertexRow = vertex.getRow(Row.class, null, null,
        new Method[] {setter("setId"), setter("setName")}, setter("setLabel"), vertexScheme);
    assertEquals(7L, vertexRow.getId());
    assertEquals("Zoë", vertexRow.getName());
    assertEquals("person", vertexRow.getLabel());

    GraphTableScheme edgeScheme = GraphTableScheme.fromJson(
        "{\"tableType\":\"EDGE_TABLE\",\"vertexIdType\":\"LONG\",\"hasLabel\":false,\"propertySchemes\":[{\"type\":\"STRING\"}]}");
    GraphTableTuple edge = GraphTableTuple.getTuple(row,
        new Method[] {Row.class.getMethod("getId"), Row.class.getMethod("getDst"), Row.class.getMethod("getName")}, edgeScheme);
    assertEquals(7L, edge.getSrcId());
    assertEquals(8L, edge.getDstId());
    Supplier<Row> factory = Row::new;
    // Here no class is given, so the Row comes from invoking get on the Supplier; with hasLabel
    // false and no label setter, the label stays null.
    Row edgeRow = edge.getRow(null, factory, Supplier.class.getMethod("get"),
        new Method[] {setter("setId"), setter("setDst"), setter("setName")}, null, edgeScheme);
    assertEquals(7L, edgeRow.getId());
    assertEquals(8L, edgeRow.getDst());
    assertEquals("Zoë", edgeRow.getName());
    assertNull(edgeRow.getLabel());

    Method getName = Row.class.getMethod("getName");
    GraphTableScheme stringIds = GraphTableScheme.fromJson(
        "{\"tableType\":\"VERTEX_TABLE\",\"vertexIdType\":\"STRING\",\"hasLabel\":false,\"propertySchemes\":[]}");
    // With STRING ids the String from getName becomes the id; the edge case reuses getName for
    // both ids and checks only the destination.
    assertEquals("Zoë", GraphTableTuple.getTuple(row, new Method[] {getName}, stringIds).getId());
    assertEquals("Zoë", GraphTableTuple.getTuple(row, new Method[] {getName, getName}, GraphTableScheme.fromJson(EDGE_SCHEME)).getDstId());

    // A class with no no-argument constructor makes getRow throw InstantiationException with the
    // message that names that class.
    InstantiationException e = assertThrows(InstantiationException.class,
        () -> vertex.getRow(NoDefaultConstructor.class, null, null, new Method[0], null, vertexScheme));
    assertEquals(ErrorMessages.getMessage("SPARK_LOADER_NO_DEFAULT_CONSTRUCTOR_DEFINED",
        NoDefaultConstructor.class.getName()), e.getMessage());
  }

  /**
   * Builds a vertex with a long id and its properties in the given order, for the ordering test.
   */
  static GraphVertexTableTuple vertexWith(long id, Serializable... properties) {
    GraphVertexTableTuple tuple = new GraphVertexTableTuple();
    tuple.setId(id);
    for (Serializable property : properties) {
      tuple.addProperty(property);
    }
    return tuple;
  }

  /**
   * Ids decide first: 1 sorts before 2 even though "z" is after "x". With equal ids, fewer
   * properties sort first, then the property values ("a" before "x").
   */
  @Test
  void ordersByIdThenProperties() {
    GraphVertexTableTuple tuple = vertexWith(2L, "x");
    assertTrue(vertexWith(1L, "z").compareTo(tuple) < 0);
    assertEquals(0, vertexWith(2L, "x").compareTo(tuple));
    assertTrue(vertexWith(2L).compareTo(tuple) < 0);
    assertTrue(vertexWith(2L, "a").compareTo(tuple) < 0);
    assertTrue(tuple.compareTo(vertexWith(2L, "a")) > 0);
    assertEquals(0, vertexWith(2L).compareTo(vertexWith(2L)));
  }
}
