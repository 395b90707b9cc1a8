// Stand-in for the platform's JsonElementVisitor: a PSI visitor with a method per kind of JSON element.
package com.intellij.json.psi;

import com.intellij.psi.PsiElementVisitor;

public class JsonElementVisitor extends PsiElementVisitor {
  public void visitElement(JsonElement element) {
    super.visitElement(element);
  }

  public void visitValue(JsonValue value) {
    visitElement(value);
  }

  public void visitObject(JsonObject object) {
    visitValue(object);
  }

  public void visitProperty(JsonProperty property) {
    visitElement(property);
  }
}
