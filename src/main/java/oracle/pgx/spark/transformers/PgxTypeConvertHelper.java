/*
 * Maps a Java class to a PGX type enum, with one method for property types and one for ID types; a
 * boxed class and its primitive map alike (Integer.class and int.class both give INTEGER), and any
 * unlisted class throws UnsupportedOperationException.
 */
package oracle.pgx.spark.transformers;

import java.util.Date;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

public class PgxTypeConvertHelper {

    /**
     * Class equality is exact, so a subclass such as java.sql.Date does not match Date.class and
     * throws.
     */
    public static <T> PropertyType classTypeToPgxPropertyType(Class<T> dataType) {
        if (dataType.equals(Boolean.class) || dataType.equals(boolean.class)) {
            return PropertyType.BOOLEAN;
        } else if (dataType.equals(Integer.class) || dataType.equals(int.class)) {
            return PropertyType.INTEGER;
        } else if (dataType.equals(Long.class) || dataType.equals(long.class)) {
            return PropertyType.LONG;
        } else if (dataType.equals(Float.class) || dataType.equals(float.class)) {
            return PropertyType.FLOAT;
        } else if (dataType.equals(Double.class) || dataType.equals(double.class)) {
            return PropertyType.DOUBLE;
        } else if (dataType.equals(String.class)) {
            return PropertyType.STRING;
        } else if (dataType.equals(Date.class)) {
            return PropertyType.DATE;
        } else {
            throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + dataType.getName());
        }
    }

    /**
     * Narrower than the property mapping: boolean, float, double and Date classes throw here even
     * though they are valid property types.
     */
    public static <T> IdType classTypeToPgxIdType(Class<T> dataType) {
        if (dataType.equals(Integer.class) || dataType.equals(int.class)) {
            return IdType.INTEGER;
        } else if (dataType.equals(Long.class) || dataType.equals(long.class)) {
            return IdType.LONG;
        }  else if (dataType.equals(String.class)) {
            return IdType.STRING;
        }  else {
            throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + dataType.getName());
        }
    }

}
