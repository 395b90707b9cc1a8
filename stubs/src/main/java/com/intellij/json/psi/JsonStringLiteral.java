// Stand-in for the platform's JsonStringLiteral: a JSON string and its unquoted, unescaped value.
package com.intellij.json.psi;

public interface JsonStringLiteral extends JsonLiteral {
  String getValue();
}
