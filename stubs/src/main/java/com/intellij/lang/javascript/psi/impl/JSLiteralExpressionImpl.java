// Stand-in for the JavaScript plug-in's literal expression element: a string literal; the module literal of an import
// declaration or of a require/import call refers to the module it names, through each registered module reference
// contributor that applies (the heaviest first).
package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lang.javascript.frameworks.modules.JSResolvableModuleReferenceContributor;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.psi.PsiReference;

import java.util.Comparator;

public class JSLiteralExpressionImpl extends ASTWrapperPsiElement implements JSLiteralExpression {
  public JSLiteralExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public boolean isStringLiteral() {
    char quote = getText().charAt(0);
    return quote == '"' || quote == '\'';
  }

  @Override
  public PsiReference getReference() {
    PsiReference[] references = getReferences();
    return references.length == 0 ? null : references[0];
  }

  @Override
  public PsiReference[] getReferences() {
    ASTNode parent = getNode().getTreeParent();
    if (parent == null || parent.getElementType() != JavascriptParserDefinition.IMPORT_DECLARATION &&
                          parent.getElementType() != JavascriptParserDefinition.CALL_EXPRESSION) {
      return PsiReference.EMPTY_ARRAY;
    }
    return JSResolvableModuleReferenceContributor.EP_NAME.getExtensionList().stream()
      .filter(contributor -> contributor.isApplicable(this))
      .sorted(Comparator.comparingInt(JSResolvableModuleReferenceContributor::getDefaultWeight).reversed())
      .map(contributor -> new JSModuleBaseReference(this, contributor))
      .toArray(PsiReference[]::new);
  }
}
