// Stand-in for the JavaScript plug-in's resolve result helper: the results for the elements a module name resolves to.
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.ResolveResult;

import java.util.List;
import java.util.Objects;

public final class JSResolveResult {
  private JSResolveResult() {
  }

  /** A result for each element (an element that is not there gives none). */
  public static ResolveResult[] toResolveResults(List<? extends PsiElement> elements) {
    return PsiElementResolveResult.createResults(elements.stream().filter(Objects::nonNull).toList());
  }
}
