/*
 * Read-only access to a record's fields by name, converted to strings, numbers, dates, raw bytes
 * or objects. getMemo and getDecimal have overloads that add a default value or a scale.
 */
package DrateFen.Tools;

import java.math.BigDecimal;
import java.util.Date;

public interface Record {
  public String getMemo(String fieldName, String defaultValue);

  public String getMemo(String fieldName);

  public byte[] getBytes(String fieldName);

  public String getString(String fieldName);

  public String getStringRaw(String fieldName);

  public String getDigitString(String fieldName);

  public int getInt(String fieldName);

  public long getLong(String fieldName);

  public Object getObject(String fieldName);

  public BigDecimal getDecimal(String fieldName);

  public BigDecimal getDecimal(String fieldName, int scale);

  public double getDouble(String fieldName);

  public boolean getBoolean(String fieldName);

  public Date getDate(String fieldName);

  public Date getTime(String fieldName);
}
