/*
 * Keeps, per project, the time the XML file was generated, as a GMT timestamp string under
 * REBEL_XML_GENERATED_AT in the project storage obtained through JDeveloperStorageAdapter. The
 * setter formats a Date with the pattern yyyy-MMM-dd HH:mm:ss, and the getter parses it back with
 * the same pattern. The getter returns null when the key is absent or when the text fails to
 * parse, and only the parse failure is logged.
 */
package com.talnolio.jrebel.ide.jdev.preferences;

import com.talnolio.jrebel.ide.jdev.storage.JDeveloperStorageAdapter;
import com.talnolio.jrebel.ide.jdev.storage.PropertyStorageBackedStorage;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import oracle.javatools.data.PropertyStorage;

public class RebelProjectProperties
{
  private final PropertyStorageBackedStorage storage;
  public static final String REBEL_XML_GENERATED_AT = "REBEL_XML_GENERATED_AT";
  private static final JRebelConsole consoleLog = JRebelConsole.getInstance();

  public RebelProjectProperties(PropertyStorageBackedStorage storage)
  {
    this.storage = storage;
  }

  public static RebelProjectProperties getInstance(PropertyStorage storage) {
    return new RebelProjectProperties(JDeveloperStorageAdapter.getProjectPreferencesStorage(storage));
  }

  public void setRebelXmlGenerateAt(Date date) {
    // The pattern stops at seconds, so the Date read back can be up to 999 ms earlier than the one
    // stored.
    this.storage.setString("REBEL_XML_GENERATED_AT", getSimpleDateFormat().format(date));
  }

  public Date getRebelXmlGenerateAt() {
    String value = this.storage.getString("REBEL_XML_GENERATED_AT");
    if (value != null) {
      try {
        SimpleDateFormat dateFormatGmt = getSimpleDateFormat();
        return dateFormatGmt.parse(value);
      } catch (ParseException e) {
        // A parse failure is reported and then treated the same as a missing value.
        consoleLog.error(
          "Error parsing date value: " + value);
        return null;
      }
    }
    return null;
  }

  /**
   * Creates a fresh formatter on each call; SimpleDateFormat holds mutable state, so one shared
   * instance would need synchronising.
   */
  private SimpleDateFormat getSimpleDateFormat() {
    SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormatGmt;
  }
}
