// Stand-in for the platform's ExternalDocumentationProvider: a documentation provider whose documentation is fetched from
// the web addresses its getUrlFor gives.
package com.intellij.lang.documentation;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.List;

public interface ExternalDocumentationProvider {
  /** The documentation fetched from the addresses, as HTML. */
  String fetchExternalDocumentation(Project project, PsiElement element, List<String> docUrls, boolean onHover);

  boolean hasDocumentationFor(PsiElement element, PsiElement originalElement);

  boolean canPromptToConfigureDocumentation(PsiElement element);

  void promptToConfigureDocumentation(PsiElement element);
}
