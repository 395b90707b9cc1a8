// Stand-in for the platform's IdentifierHighlightingComputer: finds where an element is used in a file (the ranges of the references to
// it, and of its declaration when asked).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class IdentifierHighlightingComputer {
  private IdentifierHighlightingComputer() {
  }

  @NotNull
  public static Collection<TextRange> getUsages(@NotNull PsiElement target, @NotNull PsiFile file, boolean withDeclarations) {
    List<TextRange> ranges = new ArrayList<>();
    file.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        for (PsiReference reference : element.getReferences()) {
          // Only references that elements give themselves are checked here; the platform runs
          // ReferencesSearch over the file, which also finds references that searchers contribute.
          if (reference.isReferenceTo(target)) {
            ranges.add(reference.getRangeInElement().shiftRight(element.getTextRange().getStartOffset()));
          }
        }
        super.visitElement(element);
      }
    });
    if (withDeclarations && target.getContainingFile() == file) {
      PsiElement identifier = target instanceof PsiNameIdentifierOwner ? ((PsiNameIdentifierOwner)target).getNameIdentifier() : null;
      ranges.add((identifier != null ? identifier : target).getTextRange());
    }
    return ranges;
  }
}
