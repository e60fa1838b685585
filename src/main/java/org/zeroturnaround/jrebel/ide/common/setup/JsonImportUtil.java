/*
 * Reads typed values from a parsed setup JSON object. Absent keys give null or a caller default,
 * and a present value of the wrong type raises ImportException naming the key, the expected and
 * actual type, and the value.
 */
package org.zeroturnaround.jrebel.ide.common.setup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

public class JsonImportUtil {

  @Nullable
  public static String getString(@NotNull JSONObject json, @NotNull String key) throws ImportException {
    Object object = json.get(key);
    // A missing key and an explicit JSON null both return null; a number such as 5 under the key
    // throws.
    if (object != null && !(object instanceof String)) {
      throw new ImportException(String.format(
          "Failed to parse String with key %s - expected %s, was %s with value '%s'", key, String.class, object.getClass(), object)
      );
    }

    return (String)object;
  }

  public static Boolean getBoolean(@NotNull JSONObject json, @NotNull String key, Boolean defaultValue) throws ImportException {
    Object object = json.get(key);
    // Missing keys and JSON null return defaultValue, which may itself be null because the type is
    // boxed.
    if (object == null) {
      return defaultValue;
    }

    if (object instanceof Boolean) {
      return (Boolean)object;
    } else {
      throw new ImportException(String.format(
          "Failed to parse boolean with key %s - expected %s, was %s with value '%s'", key, Boolean.class, object.getClass(), object)
      );
    }
  }

}
