// Stand-in for the JavaScript plug-in's call expression element: `require('module')` or `import('module')`.
package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSCallExpression;

public class JSCallExpressionImpl extends ASTWrapperPsiElement implements JSCallExpression {
  public JSCallExpressionImpl(ASTNode node) {
    super(node);
  }
}
