// Stand-in for the platform's JsonObject: a JSON object and its properties in order.
package com.intellij.json.psi;

import java.util.List;

public interface JsonObject extends JsonValue {
  List<JsonProperty> getPropertyList();

  /** The first property of that name, or null. */
  default JsonProperty findProperty(String name) {
    for (JsonProperty property : getPropertyList()) {
      if (name.equals(property.getName())) return property;
    }
    return null;
  }
}
