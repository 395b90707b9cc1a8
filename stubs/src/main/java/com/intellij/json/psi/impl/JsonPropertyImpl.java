// Stand-in for the platform's JsonPropertyImpl: a "name": value pair; renaming it writes a new name string.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonElementGenerator;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

public class JsonPropertyImpl extends JsonElementImpl implements JsonProperty {
  public JsonPropertyImpl(ASTNode node) {
    super(node);
  }

  @Override
  public String getName() {
    JsonValue name = getNameElement();
    return name instanceof JsonStringLiteral literal ? literal.getValue() : name == null ? "" : name.getText();
  }

  @Override
  public JsonValue getNameElement() {
    return PsiTreeUtil.getChildOfType(this, JsonValue.class);
  }

  @Override
  public JsonValue getValue() {
    List<JsonValue> values = PsiTreeUtil.getChildrenOfTypeAsList(this, JsonValue.class);
    return values.size() > 1 ? values.get(1) : null;
  }

  @Override
  public PsiElement setName(String name) {
    getNameElement().replace(new JsonElementGenerator(getProject()).createStringLiteral(name));
    return this;
  }
}
