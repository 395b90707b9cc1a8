/*
 * Runs PHP annotation that stays available while indexes are being built (the DumbAware marker),
 * by passing each element to a fresh PhpDumbAwareAnnotatorVisitor that writes into the holder.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.daemon.impl.HighlightRangeExtension;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;

import org.jetbrains.annotations.NotNull;

public final class PhpDumbAwareAnnotator implements Annotator, HighlightRangeExtension, DumbAware {
  @Override
  public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
    // meta files are not annotated
    if (PhpParameterBasedTypeProvider.isMeta(holder.getCurrentAnnotationSession().getFile())) return;

    // A new visitor is made for every element, so no visitor state carries over between calls;
    // accept dispatches to the visitor method that matches the element's type.
    PhpDumbAwareAnnotatorVisitor visitor = new PhpDumbAwareAnnotatorVisitor(holder);
    element.accept(visitor);
  }

  @Override
  public boolean isForceHighlightParents(@NotNull PsiFile file) {
    // Returning true asks the platform to also annotate the parents of a changed range, but only
    // in PHP files.
    return file instanceof PhpFile;
  }
}
