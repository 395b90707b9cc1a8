// Stand-in for the platform's PostfixTemplateEditor: the settings' editor of a user's postfix template.
package com.intellij.codeInsight.template.postfix.templates.editable;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface PostfixTemplateEditor extends Disposable {
  /** The template the editor's fields describe, under this id and name. */
  PostfixTemplate createTemplate(String templateId, String templateName);

  JComponent getComponent();
}
