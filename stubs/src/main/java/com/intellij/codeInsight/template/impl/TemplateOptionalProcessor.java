// Stand-in for the platform's TemplateOptionalProcessor (extension "com.intellij.liveTemplateOptionalProcessor"): an
// option of live templates that works on the text a template has just put into the document.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Template;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface TemplateOptionalProcessor {
  ExtensionPointName<TemplateOptionalProcessor> EP_NAME = ExtensionPointName.create("com.intellij.liveTemplateOptionalProcessor");

  void processText(Project project, Template template, Document document, RangeMarker templateRange, Editor editor);

  String getOptionName();

  boolean isEnabled(Template template);
}
