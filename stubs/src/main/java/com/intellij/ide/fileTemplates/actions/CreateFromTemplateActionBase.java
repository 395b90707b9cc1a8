// Stand-in for the platform's CreateFromTemplateActionBase: after a file is made from a template, its live template
// variables are filled in the editor. The host shows no editor, so the file is left as the template made it.
package com.intellij.ide.fileTemplates.actions;

import com.intellij.psi.PsiFile;

public final class CreateFromTemplateActionBase {
  private CreateFromTemplateActionBase() {
  }

  public static void startLiveTemplate(PsiFile file) {
    // no editor shows the file: its template variables keep the values the template gave them
  }
}
