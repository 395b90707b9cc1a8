/*
 * Base for actions that create a PHP file from a file template. update shows the action only when
 * a project and an IDE view with at least one directory are present. actionPerformed gathers the
 * project, a target directory, the current PSI file and the editor, then calls invoke. invoke asks
 * the subclass for a data provider, creates the file through the template, navigates to it and
 * finally starts a live template or moves the caret onto a doc comment marker. Subclasses supply
 * getDataProvider and can use isValidFilePath to check a user-entered path.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.IdeView;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.actions.CreateFromTemplateActionBase;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.quickfix.createClass.PhpCreateClassQuickFix;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.roots.PhpPsrNamespaceRootDetector;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNewBaseAction extends AnAction {
  /**
   * Written to only when a created PHP file has no virtual file to open.
   */
  private static final Logger LOG = Logger.getInstance(PhpNewBaseAction.class);
  /**
   * Normalised path separator that isValidFilePath splits on.
   */
  private static final String SEPARATOR = "/";

  protected PhpNewBaseAction() {
  }

  protected PhpNewBaseAction(@NotNull @NlsActions.ActionText String actionName,
                             @NotNull @NlsActions.ActionDescription String description,
                             @NotNull Icon icon) {
    super(actionName, description, icon);
  }

  protected PhpNewBaseAction(@NotNull Supplier<String> actionName,
                             @NotNull Supplier<String> description,
                             @NotNull Icon icon) {
    super(actionName, description, icon);
  }

  /**
   * The two-argument constructors default the icon to the PHP file icon.
   */
  protected PhpNewBaseAction(@NotNull @NlsActions.ActionText String actionName, @NotNull @NlsActions.ActionDescription String description) {
    this(actionName, description, PhpIcons.PHP_FILE);
  }

  protected PhpNewBaseAction(@NotNull Supplier<String> actionName, @NotNull Supplier<String> description) {
    this(actionName, description, PhpIcons.PHP_FILE);
  }

  @Override
  public void actionPerformed(final @NotNull AnActionEvent e) {
    // Each missing piece of context (view, project or directory) ends the action silently, without
    // any message.
    final DataContext dataContext = e.getDataContext();
    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    if (view == null) {
      return;
    }

    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) {
      return;
    }

    // May return null, for example when no directory is chosen, which also ends the action.
    final PsiDirectory initialBaseDir = view.getOrChooseDirectory();
    if (initialBaseDir == null) {
      return;
    }
    invoke(project, initialBaseDir, getFile(dataContext), view, CommonDataKeys.EDITOR.getData(dataContext));
  }

  /**
   * Public and overridable, so subclasses can change which file is handed to invoke. The result
   * may be null.
   */
  public PsiFile getFile(DataContext dataContext) {
    return CommonDataKeys.PSI_FILE.getData(dataContext);
  }

  /**
   * @deprecated Use {@link  PhpNewBaseAction#invoke(Project, PsiDirectory, PsiFile, IdeView, Editor)}  instead
   */
  @Deprecated(forRemoval = true)
  public void invoke(@NotNull Project project,
                     @NotNull PsiDirectory initialBaseDir,
                     @Nullable PsiFile file,
                     @Nullable IdeView view) {
    invoke(project, initialBaseDir, file, view, null);
  }

  /**
   * Steps run in order: provider, creation, navigation, live template. A null provider or a failed
   * creation stops before any navigation.
   */
  public void invoke(@NotNull Project project,
                     @NotNull PsiDirectory initialBaseDir,
                     @Nullable PsiFile file,
                     @Nullable IdeView view,
                     @Nullable Editor editor) {
    PhpCreateFileFromTemplateDataProvider providerByEditor = getDataProvider(project, initialBaseDir, file, editor);
    // The editor-aware provider wins when a subclass overrides it. The base version returns null,
    // so the abstract three-argument variant is the usual source.
    PhpCreateFileFromTemplateDataProvider dataProvider = providerByEditor != null ? providerByEditor : getDataProvider(project, initialBaseDir, file);
    if (dataProvider == null) {
      return;
    }

    PsiFile createdFile = createFile(project, dataProvider);
    if (createdFile == null) {
      return;
    }
    // Navigation runs before startLiveTemplate because its doc-comment fallback reads the
    // currently selected text editor.
    navigateToCreatedFile(project, view, dataProvider.getFilePath(), createdFile, requestFocus(), getOffset(createdFile));
    startLiveTemplate(project, dataProvider.getTemplateName(), createdFile);
  }

  @Nullable
  protected PsiFile createFile(@NotNull Project project,
                               @NotNull PhpCreateFileFromTemplateDataProvider dataProvider) {
    // Uses a no-op post-creation consumer and the action's presentation text as the command name.
    return createFile(project, dataProvider, psiFile -> {
    }, getActionName());
  }

  @Nullable
  public static PsiFile createFile(@NotNull Project project,
                                   @NotNull PhpCreateFileFromTemplateDataProvider dataProvider,
                                   @NotNull Consumer<? super PsiFile> postActionsOnCreatedFileMaker,
                                   @NlsContexts.Command @NotNull String actionName) {
    PsiDirectory baseDir = dataProvider.getBaseDirectory();
    String template = dataProvider.getTemplateName();
    String filePath = dataProvider.getFilePath();
    // Template properties come from the provider for the base directory. FILE_NAME is then set to
    // the last path segment, so "src/Foo.php" gives "Foo.php".
    Properties properties = dataProvider.getProperties(baseDir);
    properties.setProperty("FILE_NAME", PathUtil.getFileName(filePath));
    PsiFile createdFile =
      PhpCreateClassQuickFix.createClassInSeparateFile(project, properties, filePath, baseDir, actionName, template, postActionsOnCreatedFileMaker);
    if (createdFile == null) {
      return null;
    }
    if (createdFile instanceof PhpFile) {
      // For PHP files, the NAMESPACE property is passed on for PSR namespace root detection. That
      // property can be absent, in which case null is passed.
      PhpPsrNamespaceRootDetector.detectNewRootDirectory(project, (PhpFile)createdFile, properties.getProperty("NAMESPACE"));
    }
    return createdFile;
  }

  /**
   * With a view, the file is only selected in it. Without a view, only PhpFile results are opened
   * at the given offset, and other file types are not navigated.
   */
  protected static void navigateToCreatedFile(@NotNull Project project,
                                              @Nullable IdeView view,
                                              @NotNull String filePath,
                                              @NotNull PsiFile createdFile,
                                              boolean requestFocus, int offset) {
    if (view != null) {
      view.selectElement(createdFile);
    }
    else if (createdFile instanceof PhpFile) {
      final VirtualFile virtualFile = createdFile.getVirtualFile();
      if (virtualFile == null) {
        LOG.warn("Can not open created file: '" + filePath + "'");
      }
      else {
        final Navigatable navigatable = PsiNavigationSupport.getInstance().createNavigatable(project, virtualFile, offset);
        navigatable.navigate(requestFocus);
      }
    }
  }

  /**
   * Default -1, passed unchanged to createNavigatable. Subclasses override it to place the caret.
   */
  protected int getOffset(@Nullable PsiFile psiFile) {
    return -1;
  }

  /**
   * Default false, passed to navigate so the opened editor does not take focus unless a subclass
   * asks for it.
   */
  protected boolean requestFocus() {
    return false;
  }

  protected static void startLiveTemplate(@NotNull Project project,
                                          @NotNull String templateName,
                                          @NotNull PsiFile createdFile) {
    // Looks the name up among internal templates. If that template has live templates enabled, the
    // platform handles caret and variables.
    final FileTemplate template = FileTemplateManager.getInstance(project).findInternalTemplate(templateName);
    if (template != null && template.isLiveTemplateEnabled()) {
      CreateFromTemplateActionBase.startLiveTemplate(createdFile);
    }
    else {
      // Otherwise the caret moves to the marker inside the first class's doc comment, if the file
      // has a class with one and an editor is selected.
      final PhpClass clazz = PsiTreeUtil.findChildOfType(createdFile, PhpClass.class, false);
      final PhpDocComment docComment = clazz != null ? clazz.getDocComment() : null;
      if (docComment != null) {
        final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor != null) {
          // Caret placement runs inside a write command action on the project.
          WriteCommandAction.runWriteCommandAction(project, ()->PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, docComment.getTextRange()));
        }
      }
    }
  }

  /**
   * Returning null makes invoke stop without creating anything.
   */
  @Nullable
  protected abstract PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project,
                                                                           @NotNull PsiDirectory directory,
                                                                           @Nullable PsiFile file);

  /**
   * Editor-aware hook consulted first by invoke; the default null defers to the three-argument
   * variant.
   */
  @Nullable
  protected PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project,
                                                                  @NotNull PsiDirectory directory,
                                                                  @Nullable PsiFile file,
                                                                  @Nullable Editor editor) {
    return null;
  }

  /**
   * Used as the command name for file creation.
   */
  protected @NotNull @Nls String getActionName() {
    return getTemplatePresentation().getText();
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    boolean isAvailable = isAvailable(e.getDataContext());
    final Presentation presentation = e.getPresentation();
    presentation.setEnabledAndVisible(isAvailable);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // Update runs on a background thread, so isAvailable relies only on data-context values.
    return ActionUpdateThread.BGT;
  }

  /**
   * Static so that other code can test availability with only a data context.
   */
  public static boolean isAvailable(DataContext dataContext) {
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) {
      return false;
    }
    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    // A view with no directories has nowhere to create the file.
    if (view == null || view.getDirectories().length == 0) {
      return false;
    }

    return true;
  }

  /**
   * Returns null for an acceptable path, or a localized error message otherwise. The path is first
   * normalised, so on Windows "a\b.php" becomes "a/b.php" and then the names "a" and "b.php".
   */
  protected static @NlsContexts.DialogMessage @Nullable String isValidFilePath(@NotNull String fullFilePath, @NotNull PsiDirectory baseDirectory) {
    String filePath = StringUtil.replace(fullFilePath, File.separator, SEPARATOR);
    if (filePath.isEmpty()) {
      return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
    }
    final List<String> names = StringUtil.split(filePath, SEPARATOR);
    // Covers a non-empty path that splits into no names, for example one made only of separators.
    if (names.isEmpty()) {
      return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
    }
    for (int i = 0; i < names.size(); i++) {
      String path = names.get(i);
      // Every path segment must be a valid file name, not only the last.
      if (!PhpNameUtil.isValidFileName(path)) {
        return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
      }
    }

    VirtualFile baseDirectoryFile = baseDirectory.getVirtualFile();
    // The leading '/' is trimmed so the lookup is relative to the base directory. An existing file
    // at that path is rejected.
    final VirtualFile fileByRelativePath = baseDirectoryFile.findFileByRelativePath(PhpNameUtil.trimStart(filePath, '/'));
    if (fileByRelativePath != null) {
      return PhpBundle.message("validation.file.already.exists", fullFilePath);
    }
    return null;
  }

  @Override
  public boolean isDumbAware() {
    // Lets the action run while indexes are being built.
    return true;
  }
}
