// Stand-in for the platform's JsonLiteral: a JSON string, number, boolean or null.
package com.intellij.json.psi;

public interface JsonLiteral extends JsonValue {
}
