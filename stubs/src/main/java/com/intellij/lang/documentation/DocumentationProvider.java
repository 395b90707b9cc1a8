// Stand-in for the platform's DocumentationProvider extension: the quick documentation of an element; each
// method answers null (or nothing) when the provider has nothing to say.
package com.intellij.lang.documentation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocCommentBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.List;
import java.util.function.Consumer;

public interface DocumentationProvider {
  /** The one-line information shown while hovering over a reference. */
  default String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
    return null;
  }

  default List<String> getUrlFor(PsiElement element, PsiElement originalElement) {
    return null;
  }

  /** The documentation of the element as HTML. */
  default String generateDoc(PsiElement element, PsiElement originalElement) {
    return null;
  }

  /** The documentation of a doc comment shown in place of the comment. */
  default String generateRenderedDoc(PsiDocCommentBase comment) {
    return null;
  }

  /** Hands every doc comment of the file that can be shown rendered to the sink. */
  default void collectDocComments(PsiFile file, Consumer<? super PsiDocCommentBase> sink) {
  }

  /** The element whose documentation a completion item (its lookup object) shows. */
  default PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element) {
    return null;
  }

  default PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
    return null;
  }

  default PsiElement getCustomDocumentationElement(Editor editor, PsiFile file, PsiElement contextElement, int targetOffset) {
    return null;
  }
}
