// Stand-in for the platform's JSON literals: a number, true, false or null.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonLiteral;
import com.intellij.lang.ASTNode;

public class JsonLiteralImpl extends JsonElementImpl implements JsonLiteral {
  public JsonLiteralImpl(ASTNode node) {
    super(node);
  }
}
