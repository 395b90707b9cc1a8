// Stand-in for the platform's PostfixTemplateProvider: a language's postfix templates (registered under
// codeInsight.template.postfixTemplateProvider), the symbols that end a key, and the user's templates read and written.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateEditor;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jdom.Element;

import java.util.Set;

public interface PostfixTemplateProvider {
  String getId();

  String getPresentableName();

  Set<PostfixTemplate> getTemplates();

  boolean isTerminalSymbol(char currentChar);

  void preExpand(PsiFile file, Editor editor);

  void afterExpand(PsiFile file, Editor editor);

  PsiFile preCheck(PsiFile copyFile, Editor realEditor, int currentOffset);

  PostfixTemplateEditor createEditor(PostfixTemplate templateToEdit);

  PostfixTemplate readExternalTemplate(String id, String name, Element template);

  void writeExternalTemplate(PostfixTemplate template, Element parentElement);
}
