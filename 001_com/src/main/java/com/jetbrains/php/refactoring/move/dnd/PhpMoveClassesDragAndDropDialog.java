/*
 * Shows a dialog for PHP files and directories dropped onto a folder, asks for a target namespace
 * and directory, and turns the answers into a move processor. The constructor builds the namespace
 * panel and then calls init(), which builds the layout and the two search checkboxes. doAction
 * saves the checkbox states, checks the namespace name, and hands the settings to createProcessor.
 * createProcessor maps each extracted class to a destination namespace and file path. The path is
 * the target directory plus the class's place inside any dropped directory, and non-PHP files
 * found along the way get their own new-file configuration.
 */
package com.jetbrains.php.refactoring.move.dnd;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassSettings;
import com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceDialog;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.ui.PhpPsrDirectoryComboBox;
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Move dialog whose settings are turned into a PhpMoveClassesDragAndDropProcessor and run through
 * invokeRefactoring.
 */
public final class PhpMoveClassesDragAndDropDialog extends RefactoringDialog {
  private final PhpPsrNamespacePanel myDirectoryChoosePanel;
  /**
   * Both checkboxes are created in createCenterPanel, so they stay null until init() has run;
   * doAction and rememberSettings depend on that.
   */
  private JCheckBox myCbSearchInComments;
  private JCheckBox myCbSearchTextOccurrences;
  /**
   * The dropped items as passed in, mixing directories and single files; createProcessor walks
   * them in iteration order.
   */
  private final Collection<PsiFileSystemItem> myElementsToMove;

  PhpMoveClassesDragAndDropDialog(@NotNull Project project,
                                         @NotNull Collection<PsiFileSystemItem> elementsToMove,
                                         @NotNull String suggestedNamespace,
                                         @NotNull VirtualFile target) {
    super(project, false);
    myElementsToMove = elementsToMove;
    setTitle(PhpBundle.message("refactoring.move.classes.dnd.name"));

    // A dropped directory marks the selection as containing a namespace, and a PhpFile marks it as
    // containing classes.
    boolean hasNamespace = ContainerUtil.find(myElementsToMove, psiFileSystemItem -> psiFileSystemItem.isDirectory()) != null;
    boolean hasClasses = ContainerUtil.find(myElementsToMove, PhpFile.class::isInstance) != null;
    // Selects the label variant: 2 when both kinds were dropped, 1 for directories only, and 0
    // otherwise, including a selection with neither kind.
    int choice = hasNamespace && hasClasses ? 2 : hasNamespace ? 1 : 0;
    String namespaceLabelText = PhpBundle.message("refactoring.move.classes.dnd.title", choice);
    myDirectoryChoosePanel = getNamespacePanel(project, elementsToMove, suggestedNamespace, target, namespaceLabelText, JBUI.insets(2));
    // Ties the panel's lifetime to the dialog's disposable, so it is released when the dialog
    // closes.
    Disposer.register(getDisposable(), myDirectoryChoosePanel);

    // Must follow the panel assignment, because init() builds the center panel, which adds
    // myDirectoryChoosePanel.
    init();
  }

  /**
   * Builds a namespace panel whose directory chooser always offers the drop target, using the
   * first dropped item as the source location and the given label text.
   */
  @NotNull
  public static PhpPsrNamespacePanel getNamespacePanel(@NotNull Project prj,
                                                                                           @NotNull Collection<PsiFileSystemItem> elementsToMove,
                                                                                           @NotNull String suggestedNamespace,
                                                                                           @NotNull VirtualFile target,
                                                                                           @Nls String namespaceLabelText,
                                                                                           @NotNull JBInsets insets) {
    return new PhpPsrNamespacePanel(prj, suggestedNamespace, ContainerUtil.getFirstItem(elementsToMove),
                                    insets) {
      @Override
      protected @NotNull JComponent createDirectoryPanel(@NotNull Project project, @NotNull PsiFileSystemItem fileOrDir) {
        // A dropped file contributes its containing directory; the assert rejects a file with no
        // parent directory.
        PsiDirectory directory = fileOrDir instanceof PsiDirectory ? (PsiDirectory)fileOrDir : ((PsiFile)fileOrDir).getContainingDirectory();
        assert directory != null;

        myDirectoryField = new PhpPsrDirectoryComboBox(project) {
          @Override
          public @NotNull List<String> suggestDirectories(@NotNull String namespace, @NotNull VirtualFile directory) {
            // Ignores both arguments, so the only suggestion is the drop target's presentable URL,
            // whatever namespace is typed.
            return Collections.singletonList(target.getPresentableUrl());
          }
        };
        myDirectoryField.init(directory.getVirtualFile(), suggestedNamespace);
        // Refreshes the suggestions for the panel's current namespace right after the field is
        // initialised on the source directory.
        myDirectoryField.updateDirectories(getNamespaceName());
        JPanel subPanel = new JPanel(new BorderLayout());
        JLabel label = new JBLabel(PhpBundle.message("refactoring.common.ui.target.directory.label"));
        label.setLabelFor(myDirectoryField);
        subPanel.add(label, BorderLayout.NORTH);
        subPanel.add(myDirectoryField, BorderLayout.CENTER);

        // Small hint label placed under the directory field.
        JBLabel completionLabel = new JBLabel(PhpBundle.message("refactoring.common.ui.target.directory.edit"),
                                              UIUtil.ComponentStyle.MINI);
        subPanel.add(completionLabel, BorderLayout.SOUTH);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(subPanel, BorderLayout.CENTER);

        return panel;
      }

      @Override
      public @NotNull String getNamespaceLabelText() {
        return namespaceLabelText;
      }
    };
  }

  @Override
  protected void doAction() {
    rememberSettings();
    // Either text search turns on preview, so the matches it finds are shown before the move is
    // applied.
    if (myCbSearchInComments.isSelected() || myCbSearchTextOccurrences.isSelected()) {
      setPreviewResults(true);
    }

    // An empty name skips validation and passes through as the target namespace; any other name
    // must be valid for the project's PHP language level.
    String newNamespaceName = PhpLangUtil.toPresentableFQN(myDirectoryChoosePanel.getNamespaceName());
    if (StringUtil.isNotEmpty(newNamespaceName) &&
        !PhpNameUtil.isValidNamespaceFullName(newNamespaceName, PhpLanguageLevel.current(myProject))) {
      showErrorMessage(PhpBundle.message("refactoring.common.validation.namespace.name", newNamespaceName));
      return;
    }
    // Building file configurations can throw PhpFilePathValidationException; its message is shown
    // and the dialog stays open.
    try {
      invokeRefactoring(createProcessor(myProject, myElementsToMove, newNamespaceName, myDirectoryChoosePanel.getSelectedDirectory(),
        myCbSearchInComments.isSelected(), myCbSearchTextOccurrences.isSelected()));
    }
    catch (PhpFilePathValidationException e) {
      showErrorMessage(e.getMessage());
    }
  }

  /**
   * Converts dropped items into per-class move settings and new-file configurations, then wraps
   * them in a processor that searches the whole project scope.
   */
  public static PhpMoveClassesDragAndDropProcessor createProcessor(Project project, Collection<PsiFileSystemItem> elementsToMove, String newNamespaceName, String targetDir, boolean searchInComments, boolean searchInTextOccurrences)
    throws PhpFilePathValidationException {
    Map<String, PhpMoveClassSettings> classFqnToSettings = new HashMap<>();
    // Holds non-PHP files found under dropped directories, each keyed to the configuration for its
    // new location.
    Map<@NotNull PsiFile, @NotNull PhpFileCreationInfo> nonPhpFilesToMove = new HashMap<>(); //file inside of directory namespace to config

    List<PhpClass> classesToMove = new ArrayList<>();
    List<PsiDirectory> sourceDirs = new ArrayList<>();
    for (PsiFileSystemItem elementToMove : elementsToMove) {
      List<PsiFile> nonPhpFilesToMoveFromCurrentSelection = new ArrayList<>();
      // extractClasses also fills nonPhpFilesToMoveFromCurrentSelection, which is read further
      // down for the same element.
      for (PhpClass clazz : PhpMoveClassesDragAndDropHandlerDelegate.extractClasses(elementToMove, nonPhpFilesToMoveFromCurrentSelection)) {
        String relativePath = "";
        // A dropped file keeps an empty relative path and lands directly in targetDir; a class
        // inside a dropped directory keeps its sub-path, which starts with "/".
        if (elementToMove instanceof PsiDirectory) {
          relativePath = "/" + PhpMoveClassesDragAndDropHandlerDelegate.getRelativePath(elementToMove, clazz);
        }

        // The new file is named after the class, so moving class Foo creates Foo plus the default
        // PHP extension.
        String fileName = clazz.getName() + "." + PhpFileType.INSTANCE.getDefaultExtension();
        PhpFileCreationInfo newFileConfiguration = createNewFileConfig(project, fileName, targetDir, relativePath);

        String destinationNamespace = calculateDestinationNamespace(newNamespaceName, relativePath);

        // Settings are keyed by FQN, so a repeated FQN overwrites the earlier entry while
        // classesToMove still lists both classes.
        classFqnToSettings.put(clazz.getFQN(),
                               new PhpMoveClassSettings(clazz, destinationNamespace, newFileConfiguration, false, true));
        classesToMove.add(clazz);
      }

      if (elementToMove instanceof PsiDirectory) {
        // Dropped directories are collected as sources and passed to the processor.
        sourceDirs.add((PsiDirectory) elementToMove);
      }

      for (PsiFile file : nonPhpFilesToMoveFromCurrentSelection) {
        // The path is measured from the dropped element's parent directory to the file's own
        // directory and prefixed with "/" so it can be appended to targetDir.
        String relativePath = "/" + PhpMoveNamespaceDialog.getRelativePath(elementToMove.getVirtualFile().getParent(),
                                                                           file.getVirtualFile().getParent().getPath());
        nonPhpFilesToMove.put(file, createNewFileConfig(project, file.getName(), targetDir, relativePath));
      }
    }

    return new PhpMoveClassesDragAndDropProcessor(project, sourceDirs, classesToMove, classFqnToSettings, nonPhpFilesToMove,
                                                  GlobalSearchScope.projectScope(project), searchInComments, searchInTextOccurrences);
  }

  /**
   * Appends the relative path to the chosen namespace with slashes turned into backslashes. For
   * example, "App\Models" with "/Sub/Deep" gives "App\Models\Sub\Deep", and an empty path returns
   * the namespace unchanged.
   */
  private static @NotNull String calculateDestinationNamespace(String newNamespaceName, String relativePath) {
    String destinationNamespace = relativePath.isEmpty() ? newNamespaceName : newNamespaceName + relativePath.replace("/", "\\");
    // When the chosen namespace counts as global, the joined name is normalised with
    // toPresentableFQN.
    if (PhpLangUtil.isGlobalNamespaceName(newNamespaceName)) {
      destinationNamespace = PhpLangUtil.toPresentableFQN(destinationNamespace);
    }
    return destinationNamespace;
  }

  /**
   * Writes to the shared settings instance, and createCenterPanel reads those values the next time
   * the dialog opens.
   */
  private void rememberSettings() {
    PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS = myCbSearchInComments.isSelected();
    PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES = myCbSearchTextOccurrences.isSelected();
  }

  private static PhpFileCreationInfo createNewFileConfig(Project project, String fileName, String targetDir, String relativeDir) throws PhpFilePathValidationException {
    // A plain string join, so relativeDir must be empty or start with "/". For example,
    // "/proj/src" with "/Sub" gives "/proj/src/Sub".
    String directory = targetDir + relativeDir;
    return PhpFileCreationInfo.generateConfiguration(project, directory, fileName);
  }

  private void showErrorMessage(@NlsContexts.DialogMessage String message) {
    // Uses the dialog title and help id, so errors appear under this refactoring's name.
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }

  /**
   * Uses a grid: the namespace panel spans both columns and takes all extra height, and the two
   * checkboxes share the row below.
   */
  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbConstraints = new GridBagConstraints();

    gbConstraints.insets = JBUI.insetsBottom(8);
    gbConstraints.gridwidth = 2;
    gbConstraints.gridx = 0;
    gbConstraints.weightx = 1;
    gbConstraints.weighty = 1;
    gbConstraints.fill = GridBagConstraints.BOTH;

    panel.add(myDirectoryChoosePanel, gbConstraints);

    gbConstraints.insets = JBUI.insetsBottom(4);
    gbConstraints.gridwidth = 1;
    gbConstraints.gridx = 0;
    gbConstraints.weightx = 1;
    // Weighty of 0 keeps the checkbox row at its natural height while the namespace panel grows.
    gbConstraints.weighty = 0;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    myCbSearchInComments = new NonFocusableCheckBox();
    myCbSearchInComments.setText(RefactoringBundle.getSearchInCommentsAndStringsText());
    // Each checkbox starts from the value rememberSettings stored last time.
    myCbSearchInComments.setSelected(PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS);
    panel.add(myCbSearchInComments, gbConstraints);

    gbConstraints.insets = JBUI.insetsBottom(4);
    // REMAINDER makes the second checkbox the last cell in its row.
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

  public JComponent getPreferredFocusedComponent() {
    // Focus goes to whichever component the namespace panel picks.
    return myDirectoryChoosePanel.getPreferredFocusedComponent();
  }

  @Override
  protected @Nullable String getHelpId() {
    // Help topic id, also passed along with error messages by showErrorMessage.
    return "refactoring.moveclass.dnd";
  }
}
