// Stand-in for the platform's ExtractMethodHelper: replaces the duplicates of extracted code with calls of the new method.
// The platform asks about each duplicate in the editor; this host has no such question and replaces them all.
package com.intellij.refactoring.extractMethod;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.function.Consumer;

public final class ExtractMethodHelper {
  private ExtractMethodHelper() {
  }

  public static void processDuplicates(PsiElement callElement, PsiElement generatedMethod, List<PsiElement> scope,
                                       SimpleDuplicatesFinder finder, Editor editor, Consumer<? super Pair<SimpleMatch, PsiElement>> replacer) {
    finder.setReplacement(callElement);
    replaceDuplicates(callElement, editor, replacer, finder.findDuplicates(scope, generatedMethod));
  }

  public static void replaceDuplicates(PsiElement callElement, Editor editor, Consumer<? super Pair<SimpleMatch, PsiElement>> replacer,
                                       List<SimpleMatch> duplicates) {
    for (SimpleMatch match : duplicates) {
      if (match.getStartElement().isValid() && match.getEndElement().isValid()) replacer.accept(Pair.create(match, callElement));
    }
  }
}
