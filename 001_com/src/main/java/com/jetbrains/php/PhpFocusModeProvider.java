/*
 * Builds focus mode zones for a PHP file by walking its whole PSI tree and taking the text range
 * of each qualifying declaration.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.daemon.impl.focusMode.FocusModeProvider;
import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpFocusModeProvider implements FocusModeProvider {
  @NotNull
  public List<? extends Segment> calcFocusZones(@NotNull PsiFile psiFile) {
    // Post-order traversal emits children before parents, so a method's range comes before its
    // class's range and that before its namespace's; the list can therefore hold nested,
    // overlapping ranges.
    return SyntaxTraverser.psiTraverser(psiFile).postOrderDfsTraversal().filter(PhpFocusModeProvider::applicable).
            map(PsiElement::getTextRange).toList();
  }

  // named classes, non-closure functions outside PHPDoc, and namespaces form focus zones
  private static boolean applicable(PsiElement e) {
    // Because && binds tighter than ||, the test reads as three separate alternatives joined by
    // ||.
    return e instanceof PhpClass && !((PhpClass) e).isAnonymous() || e instanceof Function && !((Function) e).isClosure() && !(e instanceof PhpDocMethod) || e instanceof PhpNamespace;
  }
}
