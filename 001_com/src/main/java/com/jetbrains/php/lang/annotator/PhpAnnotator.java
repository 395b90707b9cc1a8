/*
 * Annotator that reports PHP problems by running a PhpAnnotatorVisitor over each element it is
 * given, skipping files that PhpParameterBasedTypeProvider treats as meta files. For PHP files it
 * also forces parent elements to be highlighted.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.daemon.impl.HighlightRangeExtension;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ultimate.PluginVerifier;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Annotator for PHP language. Specific error messages are implemented in {@link PhpAnnotatorVisitor}.
 */
public final class PhpAnnotator implements Annotator, HighlightRangeExtension {
  {
    // Instance initializer, so the plugin check runs each time an annotator is constructed.
    PluginVerifier.verifyUltimatePlugin();
  }

  @Override
  public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
    // Meta files get no annotations at all; the check uses the session's file, not the element.
    if (PhpParameterBasedTypeProvider.isMeta(holder.getCurrentAnnotationSession().getFile())) {
      return;
    }
    element.accept(new PhpAnnotatorVisitor(holder));
  }

  @Override
  public boolean isForceHighlightParents(@NotNull PsiFile psiFile) {
    return psiFile instanceof PhpFile;
  }
}
