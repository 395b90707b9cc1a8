// Stand-in for the platform's TemplateManager: starts live templates in editors and knows the one running in an editor.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateManagerImpl;
import com.intellij.codeInsight.template.impl.TemplateState;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public abstract class TemplateManager {
  public static TemplateManager getInstance(Project project) {
    // A new manager on each call; the platform gives one per project.
    return new TemplateManagerImpl(project);
  }

  public abstract void startTemplate(Editor editor, Template template, TemplateEditingListener listener);

  public void startTemplate(Editor editor, Template template) {
    startTemplate(editor, template, null);
  }

  /** The template running in the editor, or null. */
  public Template getActiveTemplate(Editor editor) {
    TemplateState state = TemplateManagerImpl.getTemplateState(editor);
    return state == null ? null : state.getTemplate();
  }
}
