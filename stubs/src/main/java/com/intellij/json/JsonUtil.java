// Stand-in for the platform's JsonUtil: the top-level object of a JSON file and typed property values.
package com.intellij.json;

import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;

public final class JsonUtil {
  private JsonUtil() {
  }

  public static JsonObject getTopLevelObject(JsonFile jsonFile) {
    JsonValue value = jsonFile == null ? null : jsonFile.getTopLevelValue();
    return value instanceof JsonObject ? (JsonObject)value : null;
  }

  /** The value of the object's property of that name, if it is of that class. */
  public static <T extends JsonValue> T getPropertyValueOfType(JsonObject object, String name, Class<T> type) {
    JsonProperty property = object == null ? null : object.findProperty(name);
    JsonValue value = property == null ? null : property.getValue();
    return type.isInstance(value) ? type.cast(value) : null;
  }
}
