package oracle.pgx.config;

import oracle.pgx.common.types.PropertyType;

/**
 * The scheme of one property column of a graph table.
 */
public class GraphPropertyConfig {

  private PropertyType type;

  public PropertyType getType() {
    return type;
  }
}
