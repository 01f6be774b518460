package oracle.pgx.api;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.config.GraphPropertyConfig;

/**
 * GraphTableScheme describes a graph table: its type, the type of the vertex ids, whether a label
 * column is present and the property schemes in column order. It travels as JSON, e.g.
 * {"tableType":"VERTEX_TABLE","vertexIdType":"LONG","hasLabel":true,"propertySchemes":[{"type":"INTEGER"}]}
 */
public class GraphTableScheme {

  private static final ObjectMapper MAPPER = new ObjectMapper()
      .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
      .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

  /**
   * Type of a graph table. The value is the tag byte that starts an encoded tuple.
   */
  public enum Type {
    VERTEX_TABLE((byte) 0),
    EDGE_TABLE((byte) 1);

    public final byte value;

    Type(byte value) {
      this.value = value;
    }
  }

  private Type tableType;
  private IdType vertexIdType;
  private boolean hasLabel;
  private List<GraphPropertyConfig> propertySchemes;

  public Type getTableType() {
    return tableType;
  }

  public IdType getVertexIdType() {
    return vertexIdType;
  }

  public boolean getHasLabel() {
    return hasLabel;
  }

  public List<GraphPropertyConfig> getPropertySchemes() {
    return propertySchemes;
  }

  /**
   * Parse a scheme from its JSON text
   *
   * @param json JSON text as given by toString
   * @return the scheme
   * @throws IOException if the text is not a scheme
   */
  public static GraphTableScheme fromJson(String json) throws IOException {
    return MAPPER.readValue(json, GraphTableScheme.class);
  }

  @Override
  public String toString() {
    try {
      return MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new PgxSparkRuntimeException(e.getMessage(), e);
    }
  }
}
