// Stand-in for the platform's JsonStringLiteralImpl: a string; its value is the text between the quotes, unescaped.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;

public class JsonStringLiteralImpl extends JsonLiteralImpl implements JsonStringLiteral {
  public JsonStringLiteralImpl(ASTNode node) {
    super(node);
  }

  @Override
  public String getValue() {
    String text = getText();
    String content = text.length() >= 2 && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text.substring(1);
    return StringUtil.unescapeStringCharacters(content);
  }
}
