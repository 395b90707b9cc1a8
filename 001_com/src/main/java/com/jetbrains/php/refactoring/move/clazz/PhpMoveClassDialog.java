/*
 * Collects the target namespace, an optional target directory and two search options for moving
 * one PHP class, then builds `PhpMoveClassSettings` and runs a `PhpMoveClassProcessor`. When the
 * class shares its scope block with another class or function, an extra checkbox lets the user
 * keep it in its current file. When the class is alone there, extraction into a new file is always
 * chosen. The two search checkboxes start from `PhpRefactoringSettings` and are written back there
 * each time the action runs. The stored dialog size is kept separately for each of the two
 * layouts.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveClassDialog extends RefactoringDialog {
  private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.move.PhpMoveClassDialog#";

  private final PhpPsrNamespacePanel myDirectoryChoosePanel;
  private final JCheckBox myExtractClassIntoSeparateFile;
  private JCheckBox myCbSearchInComments;
  private JCheckBox myCbSearchTextOccurrences;
  private final PhpClass myClass;
  /**
   * True when the class's scope block also holds another class or function; this decides both
   * whether the extract checkbox is shown and whether extraction is optional.
   */
  private final boolean myIsScopeContainsMultipleClasses;
  private final String myDimensionServiceKey;

  protected PhpMoveClassDialog(@NotNull Project project, @NotNull PhpClass clazz, boolean canBeParent) {
    super(project, canBeParent);

    myClass = clazz;
    myIsScopeContainsMultipleClasses = isScopeHolderContainsMultipleClasses(clazz);
    // "0" marks the shared-scope layout with the extra checkbox and "1" the plain one, so each
    // layout remembers its own size.
    myDimensionServiceKey = DIMENSION_SERVICE_KEY_BASE + (myIsScopeContainsMultipleClasses ? "0" : "1");

    setTitle(PhpMoveClassDelegate.getRefactoringNameText());

    myExtractClassIntoSeparateFile = new NonFocusableCheckBox(PhpBundle.message("refactoring.move.class.new.file"));

    myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, myClass.getNamespaceName(),
                                                      myClass.getContainingFile(), JBUI.insets(2)) {
      @Override
      public void customizePanel() {
        // The checkbox starts selected, and the listener keeps the directory field enabled only
        // while extraction is chosen, since otherwise the class stays in its current file.
        if (myIsScopeContainsMultipleClasses) {
          myExtractClassIntoSeparateFile.setSelected(true);
          myExtractClassIntoSeparateFile.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
              myDirectoryField.setEnabled(myExtractClassIntoSeparateFile.isSelected());
            }
          });
          myDirectoryPanel.add(myExtractClassIntoSeparateFile, BorderLayout.NORTH);
        }
      }

      @Override
      public @NotNull @Nls String getNamespaceLabelText() {
        return PhpBundle.message("refactoring.move.class.title", myClass.getName());
      }
    };
    Disposer.register(getDisposable(), myDirectoryChoosePanel);
    // `init` builds the content through `createCenterPanel`, which adds `myDirectoryChoosePanel`,
    // so it has to come after the panel is created.
    init();
  }

  /**
   * Looks at the direct statements of the first `GroupStatement` under the scope used for use
   * operators and returns true at the first class or function other than `clazz`. If no group
   * statement is found, it returns false. Example: a block with class A and function f gives true
   * for A, while a block with only A gives false.
   */
  public static boolean isScopeHolderContainsMultipleClasses(@NotNull PhpClass clazz) {
    final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
    PhpPsiElement child = PsiTreeUtil.findChildOfType(scopeHolder, GroupStatement.class);
    child = child == null ? null : child.getFirstPsiChild();
    while (child != null) {
      if (child != clazz && (child instanceof PhpClass || child instanceof Function)) {
        return true;
      }
      child = child.getNextPsiSibling();
    }
    return false;
  }


  protected void doAction() {
    rememberSettings();
    final String newNamespaceName = PhpLangUtil.toPresentableFQN(myDirectoryChoosePanel.getNamespaceName());
    // Staying in the same file under an unchanged namespace leaves nothing to move, so the dialog
    // is cancelled, which also records the cancellation. Example: App\Models to App\Models.
    if (myIsScopeContainsMultipleClasses && !myExtractClassIntoSeparateFile.isSelected()) {
      if (PhpLangUtil.equalsNamespaceNames(newNamespaceName, PhpLangUtil.toName(myClass.getNamespaceName()))) {
        doCancelAction();
        return;
      }
    }

    // Choosing either search option forces a preview of the found usages before the move is
    // applied.
    if (isSearchInComments() || isSearchInTextOccurrences()) {
      setPreviewResults(true);
    }

    // An empty name skips this check; only a non-empty name is validated against the project's
    // current language level.
    if (StringUtil.isNotEmpty(newNamespaceName) && !PhpNameUtil.isValidNamespaceFullName(newNamespaceName, PhpLanguageLevel.current(myProject))) {
      String message = PhpBundle.message("refactoring.common.validation.namespace.name", newNamespaceName);
      showErrorMessage(message);
      return;
    }

    // The class element may have become invalid while the dialog was open, so the move stops with
    // an error instead of running on it.
    if (!myClass.isValid()) {
      showErrorMessage(PhpBundle.message("refactoring.common.validation.class.psi", myClass.getNameCS()));
      return;
    }

    try {
      boolean extractClass = isExtractClassOptionEnabled();
      // Even with extraction on, `createNewFileConfig` may return null when no new file is needed.
      final PhpFileCreationInfo newFileConfiguration = extractClass ? createNewFileConfig() : null;

      final PhpMoveClassSettings settings = new PhpMoveClassSettings(myClass, newNamespaceName, newFileConfiguration, myIsScopeContainsMultipleClasses, extractClass);
      invokeRefactoring(new PhpMoveClassProcessor(myProject, settings, isSearchInComments(), isSearchInTextOccurrences()));
    }
    catch (PhpFilePathValidationException e) {
      showErrorMessage(e.getMessage());
    }
  }

  @Override
  public void doCancelAction() {
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringCancelled(myProject, PhpMoveClassDelegate.MOVE_CLASS_ID);

    super.doCancelAction();
  }

  private void rememberSettings() {
    // The settings are saved before any validation, so the checkbox choices persist even when the
    // move is later rejected or cancelled.
    PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS = isSearchInComments();
    PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES = isSearchInTextOccurrences();
  }

  @Nullable
  private PhpFileCreationInfo createNewFileConfig() throws PhpFilePathValidationException {
    final PsiDirectory file = myClass.getContainingFile().getContainingDirectory();
    String directory = myDirectoryChoosePanel.getSelectedDirectory();

    if (!myIsScopeContainsMultipleClasses && FileUtil.pathsEqual(file.getVirtualFile().getPath(), directory)) {
      return null;
    }

    String fileName = myClass.getName() + "." + PhpFileType.INSTANCE.getDefaultExtension();
    return PhpFileCreationInfo.generateConfiguration(myProject, directory, fileName);
  }

  private void showErrorMessage(@NlsContexts.DialogMessage String message) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }

  private boolean isExtractClassOptionEnabled() {
    // Extraction is mandatory when the class is alone in its scope; only in the shared case does
    // it follow the checkbox.
    return !myIsScopeContainsMultipleClasses || myExtractClassIntoSeparateFile.isSelected();
  }

  @Override
  protected JComponent createCenterPanel() {
    final JPanel panel = new JPanel(new GridBagLayout());
    final GridBagConstraints gbConstraints = new GridBagConstraints();

    gbConstraints.insets = new Insets(0, 0, 8, 0);
    gbConstraints.gridwidth = 2;
    gbConstraints.gridx = 0;
    gbConstraints.weightx = 1;
    gbConstraints.weighty = 1;
    gbConstraints.fill = GridBagConstraints.BOTH;
    panel.add(myDirectoryChoosePanel, gbConstraints);

    gbConstraints.insets = new Insets(0, 0, 4, 0);
    gbConstraints.gridwidth = 1;
    gbConstraints.gridx = 0;
    gbConstraints.weightx = 1;
    gbConstraints.weighty = 0;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;

    myCbSearchInComments = new NonFocusableCheckBox();
    myCbSearchInComments.setText(RefactoringBundle.getSearchInCommentsAndStringsText());
    myCbSearchInComments.setSelected(PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS);
    panel.add(myCbSearchInComments, gbConstraints);

    gbConstraints.insets = new Insets(0, 0, 4, 0);
    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gbConstraints.gridx = 1;
    gbConstraints.weightx = 1;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;

    myCbSearchTextOccurrences = new NonFocusableCheckBox();
    myCbSearchTextOccurrences.setText(RefactoringBundle.getSearchForTextOccurrencesText());
    myCbSearchTextOccurrences.setSelected(PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES);
    panel.add(myCbSearchTextOccurrences, gbConstraints);

    return panel;
  }

  /**
   * Reads checkboxes created in `createCenterPanel`, so it is only usable after `init` has run.
   */
  public boolean isSearchInComments() {
    return myCbSearchInComments.isSelected();
  }

  public boolean isSearchInTextOccurrences() {
    return myCbSearchTextOccurrences.isSelected();
  }

  public JComponent getPreferredFocusedComponent() {
    return myDirectoryChoosePanel.getPreferredFocusedComponent();
  }

  protected String getDimensionServiceKey() {
    return myDimensionServiceKey;
  }

  @Override
  protected @Nullable String getHelpId() {
    return "refactoring.moveClass";
  }
}
