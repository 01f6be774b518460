/*
 * Checks how Java classes map to PGX types: primitives and their boxed classes map alike, and a
 * class with no mapping throws UnsupportedOperationException.
 */
package oracle.pgx.spark.transformers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.junit.jupiter.api.Test;

class PgxTypeConvertHelperTest {

  @Test
  void mapsJavaClassesToPgxTypes() {
    assertEquals(PropertyType.BOOLEAN, PgxTypeConvertHelper.classTypeToPgxPropertyType(boolean.class));
    assertEquals(PropertyType.DOUBLE, PgxTypeConvertHelper.classTypeToPgxPropertyType(Double.class));
    assertEquals(PropertyType.DATE, PgxTypeConvertHelper.classTypeToPgxPropertyType(Date.class));
    assertEquals(IdType.LONG, PgxTypeConvertHelper.classTypeToPgxIdType(long.class));
    assertEquals(IdType.STRING, PgxTypeConvertHelper.classTypeToPgxIdType(String.class));

    // Object has no property type, and Double, though a property type, is not an id type.
    assertThrows(UnsupportedOperationException.class, () -> PgxTypeConvertHelper.classTypeToPgxPropertyType(Object.class));
    assertThrows(UnsupportedOperationException.class, () -> PgxTypeConvertHelper.classTypeToPgxIdType(Double.class));
  }
}
