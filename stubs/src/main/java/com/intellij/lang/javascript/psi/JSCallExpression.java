// Stand-in for the JavaScript plug-in's call expression: here a call of require or import with a literal argument.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSCallExpression extends PsiElement {
}
