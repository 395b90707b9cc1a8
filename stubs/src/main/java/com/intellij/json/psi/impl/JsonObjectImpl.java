// Stand-in for the platform's JsonObjectImpl: an object and its properties.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

public class JsonObjectImpl extends JsonElementImpl implements JsonObject {
  public JsonObjectImpl(ASTNode node) {
    super(node);
  }

  @Override
  public List<JsonProperty> getPropertyList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JsonProperty.class);
  }
}
