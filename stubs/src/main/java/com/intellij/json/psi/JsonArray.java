// Stand-in for the platform's JsonArray: a JSON array and its values in order.
package com.intellij.json.psi;

import java.util.List;

public interface JsonArray extends JsonValue {
  List<JsonValue> getValueList();
}
