/*
 * Runs the dialog for moving a PHP namespace. The user picks a new namespace name and target
 * directory in a PSR panel and sets two search options. On OK the dialog checks the name and
 * gathers every declaration of the namespace from the PHP index. It then builds a map from old
 * file paths to file creation info for their new locations. Child namespace declarations are found
 * under a modal progress, and when other declarations or children exist a second dialog lets the
 * user confirm their suggested directories. The result is stored as settings, and
 * createMoveProcessor turns them into a processor once the dialog has closed with OK.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveNamespaceDialog extends RefactoringDialog {
  private static final Logger LOG = Logger.getInstance(PhpMoveNamespaceDialog.class);

  private static final @NonNls String HELP_ID = "refactoring.move.namespace";
  private static final @NonNls String DIMENSION_SERVICE_KEY = "#com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceDialog#";

  private JPanel myMainPanel;
  private final PhpPsrNamespacePanel myDirectoryChoosePanel;
  private JCheckBox myCbSearchInComments;
  private JCheckBox myCbSearchTextOccurrences;

  private final PhpNamespace myNamespace;
  /**
   * Stays null until doAction finishes successfully, for example after Cancel or a dismissed
   * related-namespaces dialog, in which case createMoveProcessor returns null.
   */
  private PhpMoveNamespaceSettings mySettings = null;

  protected PhpMoveNamespaceDialog(@NotNull Project project, @NotNull PhpNamespace namespace, boolean canBeParent) {
    super(project, canBeParent);
    myNamespace = namespace;
    // The panel starts with the current namespace name and is tied to the namespace's containing
    // file; the anonymous subclass only replaces the namespace label text.
    myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, getNamespaceFullName(), myNamespace.getContainingFile(), JBUI.insets(2)) {
      @Override
      public @NotNull @Nls String getNamespaceLabelText() {
        return PhpBundle.message("refactoring.move.namespace.new.namespace");
      }
    };
    // Registering the panel with the dialog's disposable disposes it together with the dialog.
    Disposer.register(getDisposable(), myDirectoryChoosePanel);
    setTitle(PhpBundle.message("refactoring.move.namespace.title", myNamespace.getName()));
    // init() builds the UI through createCenterPanel, which adds myDirectoryChoosePanel, so it
    // must run after that field is assigned.
    init();
  }

  private String getNamespaceFullName() {
    return PhpLangUtil.toName(myNamespace.getFQN());
  }

  @Override
  protected void doAction() {
    // Settings are saved before any early return, so the checkbox choices persist even when the
    // move turns out unchanged or invalid.
    rememberSettings();
    final String newNamespaceName = myDirectoryChoosePanel.getNamespaceName();

    String oldNamespaceFqn = myNamespace.getFQN();
    // Only the namespace name is compared, so when the name is unchanged the dialog ends as a
    // cancel even if a different directory was picked.
    if (PhpLangUtil.equalsNamespaceNames(newNamespaceName, PhpLangUtil.toPresentableFQN(oldNamespaceFqn))) {
      doCancelAction();
      return;
    }

    // Whenever a search outside code is enabled, the refactoring is forced into preview mode.
    if (isSearchInComments() || isSearchInTextOccurrences()) {
      setPreviewResults(true);
    }

    // On a validation error the message is shown in a popup and the dialog stays open.
    ValidationInfo error = findValidationError();
    if (error != null) {
      showErrorMessage(error.message);
      return;
    }

    try {
      // A namespace can be declared in several files, so all declarations with the same FQN are
      // moved together.
      Collection<PhpNamespace> declarations = PhpIndex.getInstance(myProject).getNamespacesByName(myNamespace.getFQN());

      VirtualFile oldFile = myNamespace.getContainingFile().getVirtualFile();
      String newDirectory = myDirectoryChoosePanel.getSelectedDirectory();
      Map<String, PhpFileCreationInfo> pathMappings = createMoveFilePathMappings(oldFile, newDirectory, newNamespaceName, declarations);
      // A null map means the related-namespaces dialog was dismissed; the dialog then stays open
      // and mySettings stays unset.
      if (pathMappings != null) {
        mySettings = new PhpMoveNamespaceSettings(newNamespaceName, declarations, pathMappings);
        // Exit code 0 is DialogWrapper's OK exit code.
        close(0);
      }
    }
    catch (PhpFilePathValidationException e) {
      // Raised by PhpFileCreationInfo.generateConfiguration when a target path is not acceptable;
      // the dialog stays open.
      showErrorMessage(e.getMessage());
    }
  }

  public @Nullable BaseRefactoringProcessor createMoveProcessor() {
    if (mySettings != null) {
      return new PhpMoveNamespaceProcessor(
        myProject, mySettings.getDeclarations(), mySettings.getNewNamespace(),
        mySettings.getPathMappings(), isSearchInComments(), isSearchInTextOccurrences()
      );
    }
    return null;
  }

  /**
   * The main file gets an entry only when its directory changes. For example, /src/A/Foo.php with
   * newDirectory /src/A adds nothing, while /src/B adds the key /src/A/Foo.php. Entries for
   * related declarations are merged afterwards, so one with the same key replaces the main entry.
   * Returns null only when the related dialog was dismissed.
   */
  protected @Nullable Map<String, PhpFileCreationInfo> createMoveFilePathMappings(@NotNull VirtualFile oldFile,
                                                                                  @NotNull String newDirectory,
                                                                                  @NotNull String newNamespaceName,
                                                                                  @NotNull Collection<PhpNamespace> namespaces)
    throws PhpFilePathValidationException {

    final String oldDirectory = PathUtil.getParentPath(oldFile.getPath());
    final Map<String, PhpFileCreationInfo> pathMapper = new HashMap<>();

    // FileUtil.namesEqual compares the paths using the file system's case sensitivity.
    if (!FileUtil.namesEqual(oldDirectory, newDirectory)) {
      PhpFileCreationInfo fileConfiguration = PhpFileCreationInfo.generateConfiguration(myProject, newDirectory, oldFile.getName());
      pathMapper.put(oldFile.getPath(), fileConfiguration);
    }

    Map<String, PhpFileCreationInfo> moveData = collectMoveRelatedNamespaceData(newNamespaceName, newDirectory, namespaces);
    if (moveData == null) {
      return null;
    }

    pathMapper.putAll(moveData);
    return pathMapper;
  }


  /**
   * These application-wide settings are read back by createCenterPanel, so the next dialog opens
   * with the same checkbox states.
   */
  private void rememberSettings() {
    PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_COMMENTS_AND_STRINGS = isSearchInComments();
    PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_TEXT_OCCURRENCES = isSearchInTextOccurrences();
  }

  /**
   * Returns an empty map when there is nothing related to confirm, null when the user dismisses
   * the related dialog, and the user-confirmed mapping otherwise. Cancelling the search progress
   * throws ProcessCanceledException rather than returning null.
   */
  protected @Nullable Map<String, PhpFileCreationInfo> collectMoveRelatedNamespaceData(@NotNull String newNamespaceName,
                                                                                       @NotNull String newMainDirectory,
                                                                                       @NotNull Collection<PhpNamespace> declarations) {
    List<PhpNamespace> childNamespaces = new ArrayList<>();
    // The search needs a read action, and it fills childNamespaces from the progress thread; the
    // list is read only after the synchronous run has returned.
    final Runnable runnable = () -> ApplicationManager.getApplication().runReadAction(
      (Runnable)() -> childNamespaces.addAll(PhpMoveNamespaceUsageSearcher.getInstance(myProject).findChildNamespaceDeclarations(myNamespace)));

    String title = PhpBundle.message("refactoring.move.related.namespace.collect.title");
    boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable, title, true, null, myMainPanel);
    if (!complete) {
      throw new ProcessCanceledException();
    }

    List<PhpMoveNamespaceData> moveData = suggestRelatedDirectories(myNamespace, newNamespaceName, newMainDirectory, declarations, childNamespaces);
    if (!moveData.isEmpty()) {
      PhpMoveRelatedNamespacesDialog dialog = new PhpMoveRelatedNamespacesDialog(myProject, moveData);
      return dialog.showAndGet() ? dialog.getFileMoveData() : null;
    }

    return new HashMap<>();
  }

  /**
   * Other declarations of the namespace keep the main new name. Each child namespace gets its new
   * FQN by replacing the original prefix, and a directory that mirrors its position under the old
   * main directory.
   */
  protected static @NotNull List<PhpMoveNamespaceData> suggestRelatedDirectories
    (@NotNull PhpNamespace namespace,
     @NotNull String newNamespaceName,
     @NotNull String newMainDirectory,
     @NotNull Collection<? extends PhpNamespace> declarations,
     @NotNull Collection<? extends PhpNamespace> childNamespaces) {

    // With one declaration and no children nothing else needs moving, so the user is not asked.
    if (declarations.size() == 1 && childNamespaces.isEmpty()) {
      return ContainerUtil.emptyList();
    }

    final List<PhpMoveNamespaceData> moveData = new ArrayList<>();
    final PsiDirectory directory = namespace.getContainingFile().getContainingDirectory();
    assert directory != null : "Can not find namespace directory";
    final VirtualFile oldMainDirectory = directory.getVirtualFile();

    for (PhpNamespace declaration : declarations) {
      // The comparison is by identity, which skips the declaration the dialog was opened on, since
      // doAction maps its file separately.
      if (namespace != declaration) {
        final PsiDirectory namespaceDir = declaration.getContainingFile().getContainingDirectory();
        if (namespaceDir == null) {
          continue;
        }

        final VirtualFile namespaceDirFile = namespaceDir.getVirtualFile();
        // A declaration in the same directory as the main one follows it to newMainDirectory; any
        // other keeps its current directory.
        final String suggestedDir = FileUtil.namesEqual(oldMainDirectory.getPath(), namespaceDirFile.getPath())
                                     ? newMainDirectory : namespaceDirFile.getPath();
        moveData.add(new PhpMoveNamespaceData(declaration, newNamespaceName, suggestedDir));
      }
    }

    final String originFqn = namespace.getFQN();
    for (PhpNamespace declaration : childNamespaces) {
      String fqn = declaration.getFQN();
      // A child whose FQN is empty or does not start with the original FQN is logged and skipped.
      String error = validateChildFqn(originFqn, fqn);
      if (StringUtil.isNotEmpty(error)) {
        LOG.warn(error);
        continue;
      }

      // Example: originFqn \A\B, child \A\B\C and new name X\Y give X\Y\C before conversion
      // through PhpLangUtil.toFQN.
      String newFqn = PhpLangUtil.toFQN(newNamespaceName + StringUtil.trimStart(fqn, originFqn));

      // Invalid declarations are skipped without a log entry.
      if (declaration.isValid()) {
        VirtualFile dir = declaration.getContainingFile().getContainingDirectory().getVirtualFile();
        String relativePath = getRelativePath(oldMainDirectory, dir.getPath());
        // Example with old main /src/A and new main /src/X: a child in /src/A/Sub is suggested
        // /src/X/Sub, and one in /src/A itself gets /src/X. A child outside /src/A keeps its
        // directory.
        if (relativePath != null) {
          String suggestedDir = newMainDirectory + (StringUtil.isEmpty(relativePath) ? "" : "/" + relativePath);
          moveData.add(new PhpMoveNamespaceData(declaration, newFqn, suggestedDir));
        }
        else {
          moveData.add(new PhpMoveNamespaceData(declaration, newFqn, dir.getPath()));
        }
      }
    }

    return moveData;
  }

  /**
   * Returns an error message for the log, or null when childFqn is non-empty and has originFqn as
   * its prefix.
   */
  private static @Nullable String validateChildFqn(@NotNull String originFqn, @Nullable String childFqn) {
    if (StringUtil.isEmpty(childFqn)) {
      return "Can not evaluate updated child namespace name: fqn is empty";
    }
    if (originFqn.length() > childFqn.length() || !childFqn.startsWith(originFqn)) {
      return "Can not evaluate updated child namespace name: '" + originFqn + "' -> '" + childFqn + "'";
    }
    return null;
  }

  /**
   * Example with base /src/A: /src/A/B/C gives B/C, /src/A gives an empty string, and /src/Z gives
   * ../Z, so the result is null. It is also null when FileUtil cannot relate the two paths.
   */
  public static @Nullable String getRelativePath(@NotNull VirtualFile baseDir, @NotNull String filePath) {
    String relativeDirPath = FileUtil.getRelativePath(baseDir.getPath(), filePath, '/');
    if (relativeDirPath != null && !StringUtil.startsWith(relativeDirPath, "..")) {
      return StringUtil.equals(relativeDirPath, ".") ? "" : relativeDirPath;
    }
    return null;
  }

  /**
   * An empty name passes this check; only a non-empty invalid name for the project's language
   * level is reported, attached to the namespace field.
   */
  private ValidationInfo findValidationError() {
    String namespaceName = myDirectoryChoosePanel.getNamespaceName();
    if (StringUtil.isNotEmpty(namespaceName) && !PhpNameUtil.isValidNamespaceFullName(namespaceName, PhpLanguageLevel.current(myProject))) {
      String message = PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName);
      return new ValidationInfo(message, myDirectoryChoosePanel.getNamespaceField());
    }
    return null;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    ValidationInfo error = findValidationError();
    if (error != null) {
      return error;
    }
    return super.doValidate();
  }

  @Override
  protected boolean postponeValidation() {
    return false;
  }

  private void showErrorMessage(@NlsContexts.DialogMessage @NotNull String message) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {

    // The namespace panel fills the first row across both columns; the two checkboxes sit side by
    // side in the row below.
    myMainPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbConstraints = new GridBagConstraints();
    gbConstraints.insets = JBUI.insetsBottom(8);
    gbConstraints.gridwidth = 2;
    gbConstraints.gridx = 0;
    gbConstraints.weightx = 1;
    gbConstraints.weighty = 1;
    gbConstraints.fill = GridBagConstraints.BOTH;
    myMainPanel.add(myDirectoryChoosePanel, gbConstraints);

    gbConstraints.insets = JBUI.insetsBottom(4);
    gbConstraints.gridwidth = 1;
    gbConstraints.gridx = 0;
    gbConstraints.weightx = 1;
    gbConstraints.weighty = 0;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;

    myCbSearchInComments = new NonFocusableCheckBox();
    myCbSearchInComments.setText(RefactoringBundle.getSearchInCommentsAndStringsText());

    // Both checkboxes start from the values rememberSettings stored last time.
    myCbSearchInComments.setSelected(PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_COMMENTS_AND_STRINGS);
    myMainPanel.add(myCbSearchInComments, gbConstraints);

    gbConstraints.insets = JBUI.insetsBottom(4);
    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gbConstraints.gridx = 1;
    gbConstraints.weightx = 1;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    myCbSearchTextOccurrences = new NonFocusableCheckBox();
    myCbSearchTextOccurrences.setText(RefactoringBundle.getSearchForTextOccurrencesText());
    myCbSearchTextOccurrences.setSelected(PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_TEXT_OCCURRENCES);
    myMainPanel.add(myCbSearchTextOccurrences, gbConstraints);

    return myMainPanel;
  }

  /**
   * Valid only after createCenterPanel has created the checkbox, that is after init().
   */
  public boolean isSearchInComments() {
    return myCbSearchInComments.isSelected();
  }

  public boolean isSearchInTextOccurrences() {
    return myCbSearchTextOccurrences.isSelected();
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return myDirectoryChoosePanel.getPreferredFocusedComponent();
  }

  @Override
  protected @Nullable String getHelpId() {
    return HELP_ID;
  }

  @Override
  protected @Nullable String getDimensionServiceKey() {
    // Key under which the platform stores the dialog's size and position between openings.
    return DIMENSION_SERVICE_KEY;
  }

}
