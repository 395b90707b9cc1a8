/*
 * Dialog for copying a PHP class that asks for the new class name and the target namespace and
 * directory. The constructor pre-fills the name, derives the file extension from the source file,
 * and builds a namespace panel disposed together with the dialog. On OK, doAction checks the class
 * name, then the namespace, then builds a PhpFileCreationInfo for the target file. Any failure
 * shows an error and leaves the dialog open. Callers read getCreationInfo after the dialog closes;
 * it stays null until a successful OK.
 */
package com.jetbrains.php.refactoring.copy;

import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.EditorTextField;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.move.dnd.PhpMoveClassesDragAndDropDialog;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel;

import java.util.Collections;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCopyClassDialog extends RefactoringDialog {
  private final EditorTextField myNameField;
  private final PhpPsrNamespacePanel myDirectoryChoosePanel;

  private final String myExtension;

  private PhpFileCreationInfo myCreationInfo;

  protected PhpCopyClassDialog(final @NotNull Project project,
                               final @NotNull PhpClass classToCopy,
                               final @NotNull String suggestedNamespace,
                               final @NotNull VirtualFile target) {
    super(project, false);

    myNameField = new EditorTextField("");
    myNameField.setText(classToCopy.getName());
    // Selecting the pre-filled name lets typing replace it at once.
    myNameField.selectAll();

    final PsiFile containingFile = classToCopy.getContainingFile();
    final String name = containingFile.getName();
    // The extension starts at the first dot, so "Foo.class.php" keeps ".class.php"; a file name
    // without a dot falls back to the PHP file type's default extension.
    final int dotIndex = name.indexOf('.');
    myExtension = dotIndex < 0 ? "." + PhpFileType.INSTANCE.getDefaultExtension() : name.substring(dotIndex);

    setTitle(PhpBundle.message("refactoring.copy.class.name"));
    myDirectoryChoosePanel = PhpMoveClassesDragAndDropDialog
      .getNamespacePanel(project,
                         Collections.singleton(containingFile), suggestedNamespace, target, PhpBundle.message("copy.to.namespace"),
                         JBUI.insets(0));
    // Ties the panel's lifetime to the dialog so it is disposed when the dialog closes.
    Disposer.register(getDisposable(), myDirectoryChoosePanel);

    setRefactorButtonText(CommonBundle.getOkButtonText());
    // Must run after the fields are assigned, because it builds the UI through createCenterPanel,
    // which reads myNameField and myDirectoryChoosePanel.
    init();
  }

  @Override
  protected boolean hasPreviewButton() {
    return false;
  }

  /**
   * Null until doAction passes all checks; set only just before the dialog closes with OK.
   */
  public @Nullable PhpFileCreationInfo getCreationInfo() {
    return myCreationInfo;
  }

  @Override
  protected void doAction() {
    final String className = getClassName();
    if (!PhpNameUtil.isValidClassName(className)) {
      showErrorMessage(PhpBundle.message("validation.class.not.valid.name", className));
      return;
    }
    final String newNamespaceName = PhpLangUtil.toPresentableFQN(getNamespaceName());
    // An empty namespace means the global one and is not validated.
    if (StringUtil.isNotEmpty(newNamespaceName) &&
        !PhpNameUtil.isValidNamespaceFullName(newNamespaceName, PhpLanguageLevel.current(myProject))) {
      showErrorMessage(PhpBundle.message("refactoring.common.validation.namespace.name", newNamespaceName));
      return;
    }

    try {
      // Fails with PhpFilePathValidationException when the selected directory and file name cannot
      // form a valid target; the message is shown and the dialog stays open.
      myCreationInfo = createNewFileConfig();
    }
    catch (PhpFilePathValidationException e) {
      showErrorMessage(e.getMessage());
      return;
    }

    // Reached only after every check passed and myCreationInfo was set.
    closeOKAction();
  }

  public @NotNull String getNamespaceName() {
    return myDirectoryChoosePanel.getNamespaceName();
  }

  private @NotNull PhpFileCreationInfo createNewFileConfig() throws PhpFilePathValidationException {
    // Example: class name "Bar" with extension ".php" gives "Bar.php" in the selected directory.
    final String copiedFileName = getClassName() + myExtension;
    return PhpFileCreationInfo.generateConfiguration(myProject, myDirectoryChoosePanel.getSelectedDirectory(), copiedFileName, false);
  }

  private void showErrorMessage(@NlsContexts.DialogMessage String message) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }


  @Override
  protected JComponent createCenterPanel() {
    final FormBuilder builder = FormBuilder.createFormBuilder()
      .addLabeledComponent(PhpBundle.message("label.new.name"), myNameField, true)
      .addComponent(myDirectoryChoosePanel);
    return builder.getPanel();
  }

  public @NotNull String getClassName() {
    // Returned untrimmed; doAction validates this raw text.
    return myNameField.getText();
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myNameField;
  }

  @Override
  protected @Nullable String getHelpId() {
    return "refactoring.copy.classes";
  }
}
