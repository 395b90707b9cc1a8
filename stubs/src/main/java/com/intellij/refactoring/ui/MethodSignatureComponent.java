// Stand-in for the platform's MethodSignatureComponent: a read-only field previewing the signature a refactoring will
// write, in an editor of the language's file type.
package com.intellij.refactoring.ui;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextField;

public class MethodSignatureComponent extends EditorTextField {
  private final FileType myFileType;

  public MethodSignatureComponent(String signature, Project project, FileType fileType) {
    super(signature, project, fileType);
    myFileType = fileType;
  }

  public void setSignature(String signature) {
    setText(signature);
  }

  /** The name of the file the preview's text would be in. */
  protected String getFileName() {
    return "dummy." + myFileType.getDefaultExtension();
  }

  /** The editor showing the preview. */
  protected EditorEx createEditor() {
    return new EditorImpl(getDocument(), getProject());
  }
}
