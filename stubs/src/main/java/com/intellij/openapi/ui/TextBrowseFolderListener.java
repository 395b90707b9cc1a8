// Stand-in for the platform's TextBrowseFolderListener: the browse button's action of a text field with a browse button: a
// file chooser opens at the field's path and the chosen file's path goes into the field.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextBrowseFolderListener implements ActionListener {
  private final FileChooserDescriptor myDescriptor;
  private final Project myProject;
  private TextFieldWithBrowseButton myField;

  public TextBrowseFolderListener(@NotNull FileChooserDescriptor descriptor, @Nullable Project project) {
    myDescriptor = descriptor;
    myProject = project;
  }

  void setOwnerComponent(@NotNull TextFieldWithBrowseButton field) {
    myField = field;
  }

  protected void onFileChosen(@NotNull VirtualFile chosenFile) {
    // Sets the path with '/' separators; the platform writes it in the system's own form.
    myField.setText(chosenFile.getPath());
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    String path = myField.getText().trim();
    VirtualFile initial = path.isEmpty() ? null : LocalFileSystem.getInstance().findFileByPath(path);
    VirtualFile file = FileChooser.chooseFile(myDescriptor, myField, myProject, initial);
    if (file != null) onFileChosen(file);
  }
}
