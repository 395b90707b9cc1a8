// Stand-in for the platform's PlatformPatterns: patterns of PSI elements by class or by node type.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ProcessingContext;

public class PlatformPatterns extends StandardPatterns {
  /** Any PSI element. */
  public static PsiElementPattern.Capture<PsiElement> psiElement() {
    return psiElement(PsiElement.class);
  }

  public static <T extends PsiElement> PsiElementPattern.Capture<T> psiElement(Class<T> aClass) {
    return new PsiElementPattern.Capture<>(aClass);
  }

  public static PsiElementPattern.Capture<PsiElement> psiElement(IElementType type) {
    return new PsiElementPattern.Capture<>(new InitialPatternCondition<>(PsiElement.class) {
      @Override
      public boolean accepts(Object o, ProcessingContext context) {
        return o instanceof PsiElement && ((PsiElement)o).getNode() != null && ((PsiElement)o).getNode().getElementType() == type;
      }
    });
  }

  public static VirtualFilePattern virtualFile() {
    return new VirtualFilePattern();
  }

  public static ElementTypePattern elementType() {
    return new ElementTypePattern();
  }
}
