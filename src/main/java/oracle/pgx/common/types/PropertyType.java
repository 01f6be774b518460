package oracle.pgx.common.types;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.pgx.common.GmParseException;

/**
 * Type of a property. The ordinal is written in front of each property in the ByteBuffer format.
 */
public enum PropertyType {
  BOOLEAN,
  INTEGER,
  LONG,
  FLOAT,
  DOUBLE,
  STRING,
  DATE,
  VERTEX,
  EDGE,
  RO_STRING_SET,
  LONG_SET,
  SPARSE;

  /**
   * Parse a date of the pattern yyyy-MM-dd HH:mm:ss in the default time zone
   *
   * @param text the date text
   * @return the date
   * @throws GmParseException if the text does not parse
   */
  public static Date parseDate(String text) throws GmParseException {
    try {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    } catch (ParseException e) {
      throw new GmParseException(e.getMessage());
    }
  }
}
