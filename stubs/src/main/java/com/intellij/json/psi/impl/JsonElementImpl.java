// Stand-in for the platform's JsonElementImpl: the base of the JSON PSI elements; a JSON visitor is told of the kind.
package com.intellij.json.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

public class JsonElementImpl extends ASTWrapperPsiElement implements JsonElement {
  public JsonElementImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    // Arrays and literals reach only visitValue here, unlike the platform.
    if (!(visitor instanceof JsonElementVisitor jsonVisitor)) super.accept(visitor);
    else if (this instanceof JsonObject object) jsonVisitor.visitObject(object);
    else if (this instanceof JsonProperty property) jsonVisitor.visitProperty(property);
    else if (this instanceof JsonValue value) jsonVisitor.visitValue(value);
    else jsonVisitor.visitElement(this);
  }
}
