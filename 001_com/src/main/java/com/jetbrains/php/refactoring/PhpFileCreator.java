/*
 * Creates PHP files from the "PHP File" internal template with given text, placing them under a
 * base directory plus a relative path whose missing directories are created.
 * createPhpFileWithContent prefixes a named element's doc comment to its text. createPhpFile wraps
 * the path and directory in a data provider. createFromTemplateDataProvider builds the file from
 * the template inside an undoable command and a write action, then adds it to the resolved
 * directory. Failures inside the write action are stored and rethrown once the command has
 * finished.
 */
package com.jetbrains.php.refactoring;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;
import com.jetbrains.php.templates.PhpFileTemplateUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("HardCodedStringLiteral")
public final class PhpFileCreator {
  private static final String SEPARATOR = "/";
  /**
   * Shared static override; while it is null, each creation uses the project's own
   * FileTemplateManager.
   */
  @Nullable
  private static FileTemplateManager ourTemplateManager;

  public static void setTemplateManager(@Nullable FileTemplateManager templateManager) {
    ourTemplateManager = templateManager;
  }

  public static PsiFile createPhpFileWithContent(@NotNull final Project project,
                                                 @NotNull PsiDirectory baseDir,
                                                 @NotNull String filePath,
                                                 @NotNull PsiElement content) {
    final String docComment;

    if(content instanceof PhpNamedElement) {
      final PhpDocComment docElement = ((PhpNamedElement) content).getDocComment();
      // The newline keeps the element's own text starting on the line after its doc comment.
      docComment = docElement == null ? "" : docElement.getText() + "\n";
    }
    else {
      docComment = "";
    }

    String fileText = docComment + content.getText();
    PsiFile result = createPhpFile(project, baseDir, filePath, fileText);

    return result;
  }

  public static PsiFile createPhpFile(@NotNull final Project project,
                                                 @NotNull PsiDirectory baseDir,
                                                 @NotNull String filePath,
                                                 @NotNull String content) {
    FileTemplateDataProvider dataProvider = new FileTemplateDataProvider(filePath, baseDir);
    final PsiElement element = createFromTemplateDataProvider(project, dataProvider, PhpBundle.message("command.name.new.file"), content);
    // Callers get null rather than an exception when the template produces something other than a
    // file.
    return element instanceof PsiFile ? (PsiFile)element : null;
  }

  public static PsiElement createFromTemplateDataProvider(@NotNull final Project project,
                                                          @NotNull final PhpCreateFileFromTemplateDataProvider dataProvider,
                                                          @NotNull @NlsContexts.Command String actionName,
                                                          @NotNull final String content) {

    final PsiDirectory baseDir = dataProvider.getBaseDirectory();
    final String templateName = dataProvider.getTemplateName();
    final String filePath = dataProvider.getFilePath();
    Properties properties = dataProvider.getProperties(baseDir);

    // Only the last path segment becomes the template's file name, e.g. "a/b/X.php" gives "X.php".
    properties.setProperty(FileTemplate.ATTRIBUTE_FILE_NAME, PathUtil.getFileName(filePath));

    final Ref<PsiElement> result = new Ref<>();
    final Ref<IncorrectOperationException> exception = new Ref<>();
    // The runnable cannot return a value, so the created element and any failure are passed out
    // through these Refs and inspected after the command completes.
    CommandProcessor.getInstance().executeCommand(project, () -> {
      final Runnable run = () -> {
        // Platform separators are normalised so a path like "a\b\X.php" splits into the same
        // segments as "a/b/X.php".
        List<String> path = StringUtil.split(filePath.replace(File.separator, SEPARATOR), SEPARATOR);
        PsiDirectory panretDir = baseDir;

        try {
          // filePath must have at least one segment; the last one is taken as the file name.
          final String name = path.get(path.size() - 1);
          FileTemplateManager fileTemplateManager = ourTemplateManager != null ? ourTemplateManager : FileTemplateManager.getInstance(project);
          result.set(PhpFileTemplateUtil
                           .createPhpFileFromInternalTemplate(project, fileTemplateManager, baseDir, templateName, properties,
                                                              name, content));
        }
        catch (IOException e) {
          exception.set(new IncorrectOperationException(
            PhpBundle.message("error.template.unable.parse.internal.template", templateName)));
          return;
        }
        if (result.isNull()) {
          exception.set(new IncorrectOperationException(
            PhpBundle.message("error.template.unable.create.from.internal.template", templateName)));
          return;
        }

        try {
          // Directories are created only after the template has produced a file, so a template
          // failure leaves no new directories behind.
          panretDir = createDirectory(path, panretDir);
        }
        catch (IncorrectOperationException e) {
          exception.set(e);
          return;
        }

        try {
          // The result is replaced by the element returned from add, which is the one placed in
          // the target directory.
          result.set(panretDir.add(result.get()));
        }
        catch (IncorrectOperationException e) {
          exception.set(new IncorrectOperationException(
            PhpBundle.message("error.file.unable.create.selected.directory", filePath)));
        }
      };
      ApplicationManager.getApplication().runWriteAction(run);
    }, actionName, null);

    if (!exception.isNull()) {
      // Rethrown outside the command and write action so the caller sees the failure directly.
      throw exception.get();
    }

    return result.get();
  }


  /**
   * Walks every segment except the last, reusing an existing subdirectory or creating a missing
   * one; the last segment is treated as a file name. For ["a", "b", "X.php"] the result is
   * base/a/b, while a one-element or empty list returns the base directory unchanged.
   * createSubdirectory may throw IncorrectOperationException, which createFromTemplateDataProvider
   * stores and rethrows.
   */
  public static PsiDirectory createDirectory(@NotNull List<String> path, @NotNull PsiDirectory baseDirectory) {
    PsiDirectory result = baseDirectory;
    final int last = path.size() - 1;

    for (int i = 0; i < last; i++) {
      final String name = path.get(i);
      final PsiDirectory dir = result.findSubdirectory(name);

      if (dir != null) {
        result = dir;
      }
      else {
        result = result.createSubdirectory(name);
      }
    }

    return result;
  }

  /**
   * Supplies the fixed "PHP File" template, the caller's path and base directory, and the
   * project's default template properties to createFromTemplateDataProvider.
   */
  private static final class FileTemplateDataProvider implements PhpCreateFileFromTemplateDataProvider {
    private final String myFilePath;
    @NotNull private final PsiDirectory myDirectory;

    private FileTemplateDataProvider(String filePath, @NotNull PsiDirectory directory) {
      myFilePath = filePath;
      myDirectory = directory;
    }

    @Override
    @NotNull
    public String getTemplateName() {
      return "PHP File";
    }

    @Override
    @NotNull
    public String getFilePath() {
      return myFilePath;
    }

    @Override
    @NotNull
    public PsiDirectory getBaseDirectory() {
      return myDirectory;
    }

    @NotNull
    @Override
    public Properties getProperties(@NotNull PsiDirectory directory) {
      return FileTemplateManager.getInstance(directory.getProject()).getDefaultProperties();
    }
  }
}
