// Stand-in for the platform's OuterLanguageElement: a piece of a template file that belongs to the template language
// and stands as one element in the tree of its data language (HTML).
package com.intellij.psi.templateLanguages;

import com.intellij.psi.PsiElement;

public interface OuterLanguageElement extends PsiElement {
}
