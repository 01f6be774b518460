package oracle.pgx.common.types;

/**
 * Type of a vertex id. The ordinal is written in front of each id in the ByteBuffer format.
 */
public enum IdType {
  INTEGER,
  LONG,
  STRING,
}
