// Stand-in for the platform's InjectedLanguageManager: the fragments of other languages inside a file. The host
// injects no languages, so it keeps no fragments to drop.
package com.intellij.lang.injection;

import com.intellij.injected.editor.DocumentWindow;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;

import java.util.List;

public final class InjectedLanguageManager {
  private static final InjectedLanguageManager INSTANCE = new InjectedLanguageManager();

  private InjectedLanguageManager() {
  }

  /**
   * One instance serves every project here; the platform keeps one per project, as a project
   * service.
   */
  public static InjectedLanguageManager getInstance(Project project) {
    return INSTANCE;
  }

  /** Forgets the injected fragments found in the file. */
  public void dropFileCaches(PsiFile file) {
  }

  /** The element of the host file an injected fragment lives in; with no injections an element has none. */
  public PsiLanguageInjectionHost getInjectionHost(PsiElement element) {
    return null;
  }

  /** The parts of an injected document that belong to its host (prefixes, suffixes); with no injections there are none. */
  public List<TextRange> getNonEditableFragments(DocumentWindow window) {
    return List.of();
  }

  /** The injected files in the host element, each with its range in the host; null when there are none (the host injects none). */
  public List<com.intellij.openapi.util.Pair<PsiElement, TextRange>> getInjectedPsiFiles(PsiElement host) {
    return null;
  }

  /** Whether the file is a fragment injected into another; with no injections none is. */
  public boolean isInjectedFragment(PsiFile file) {
    return false;
  }

  /** Whether the injected file is made of several host pieces with code between them; with no injections none is. */
  public boolean isFrankensteinInjection(PsiFile file) {
    return false;
  }

  /** The range in the host file of a range in an injected element; with no injections an element is in its own file, so the range is the same. */
  public TextRange injectedToHost(PsiElement injectedContext, TextRange injectedTextRange) {
    return injectedTextRange;
  }

  /** The offset in the host file of an offset in an injected element; with no injections the same offset. */
  public int injectedToHost(PsiElement injectedContext, int injectedOffset) {
    return injectedOffset;
  }

  /** The file the element is in, or the host file of an injected one; with no injections, the element's own file. */
  public PsiFile getTopLevelFile(PsiElement element) {
    return element == null ? null : element.getContainingFile();
  }
}
