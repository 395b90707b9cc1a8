// Stand-in for the platform's JsonProperty: a "name": value pair of a JSON object.
package com.intellij.json.psi;

import com.intellij.psi.PsiNamedElement;

public interface JsonProperty extends JsonElement, PsiNamedElement {
  @Override
  String getName();

  /** The name as written (a string literal, or a bare word in a dialect). */
  JsonValue getNameElement();

  /** The value, or null if the property has none yet. */
  JsonValue getValue();
}
