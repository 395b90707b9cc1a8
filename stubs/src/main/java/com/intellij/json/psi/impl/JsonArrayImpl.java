// Stand-in for the platform's JsonArrayImpl: an array and its values.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

public class JsonArrayImpl extends JsonElementImpl implements JsonArray {
  public JsonArrayImpl(ASTNode node) {
    super(node);
  }

  @Override
  public List<JsonValue> getValueList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JsonValue.class);
  }
}
