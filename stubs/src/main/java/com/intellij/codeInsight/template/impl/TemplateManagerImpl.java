// Stand-in for the platform's TemplateManagerImpl: starts a template as a TemplateState kept in the editor.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingListener;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public class TemplateManagerImpl extends TemplateManager {
  private final Project myProject;

  public TemplateManagerImpl(Project project) {
    myProject = project;
  }

  @Override
  public void startTemplate(Editor editor, Template template, TemplateEditingListener listener) {
    TemplateState running = getTemplateState(editor);
    if (running != null) running.gotoEnd(true);
    new TemplateState(myProject, editor).start(template, listener);
  }

  public static TemplateState getTemplateState(Editor editor) {
    return editor.getUserData(TemplateState.TEMPLATE_STATE_KEY);
  }
}
