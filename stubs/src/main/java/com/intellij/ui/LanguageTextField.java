// Stand-in for the platform's LanguageTextField: an editor text field whose text is code of a language (here the text
// field of EditorTextField, typed by the language's file type).
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public class LanguageTextField extends EditorTextField {
  public LanguageTextField(Language language, Project project, String value) {
    super(value, project, language == null ? null : language.getAssociatedFileType());
  }
}
