// Stand-in for the platform's ListWithElements: a list (arguments, parameters, array elements) and its elements.
package com.intellij.openapi.editor.actions.lists

import com.intellij.psi.PsiElement

class ListWithElements(val list: PsiElement, val elements: List<PsiElement>)
