// Stand-in for the platform's JsonValue: a JSON value (object, array, literal, bare word).
package com.intellij.json.psi;

public interface JsonValue extends JsonElement {
}
