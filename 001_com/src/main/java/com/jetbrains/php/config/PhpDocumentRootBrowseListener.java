package com.jetbrains.php.config;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import javax.swing.JTextField;

/**
 * Browses for the document root: a relative path in the field is a path under the project folder, so the chooser starts
 * there.
 */
final class PhpDocumentRootBrowseListener extends ComponentWithBrowseButton.BrowseFolderActionListener<JTextField> {
  PhpDocumentRootBrowseListener(PhpProjectConfigurableForm form, TextFieldWithBrowseButton field, Project project,
                                FileChooserDescriptor descriptor, TextComponentAccessor<? super JTextField> accessor) {
    super(field, project, descriptor, accessor);
  }

  @Override
  protected String getComponentText() {
    // A relative path in the field is expanded against the project first, so the chooser opens at
    // the real folder.
    return PhpProjectConfigurableForm.doExpandPath(super.getComponentText(), myProject);
  }
}
