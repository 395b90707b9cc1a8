// Stand-in for the platform's CreateFileFromTemplateAction: the "new file" action of a project view. Subclasses
// fill the dialog's builder with the kinds of file (each named by an internal template); the file is made from the
// chosen template in the view's folder, opened and selected. createFileFromTemplate makes a file from a template
// for other callers: the template's text, with the name and the default attributes put in, is written to the
// folder. A template in live-template mode has its $NAME$ variables replaced by the given default values (the
// platform lets the user edit them in the editor; here no editor is shown, so the defaults stay).
package com.intellij.ide.actions;

import com.intellij.ide.IdeView;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import javax.swing.Icon;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CreateFileFromTemplateAction extends AnAction {
  private static final Logger LOG = Logger.getInstance(CreateFileFromTemplateAction.class);
  private static final Pattern LIVE_VARIABLE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)\\$");

  protected CreateFileFromTemplateAction() {
  }

  protected CreateFileFromTemplateAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  protected abstract void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder);

  /** The name of the undoable command that makes the file. */
  protected abstract String getActionName(PsiDirectory directory, String newName, String templateName);

  protected String getDefaultTemplateProperty() {
    return null;
  }

  private static IdeView viewOf(AnActionEvent e) {
    return e.getDataContext() == null ? null : e.getDataContext().getData(LangDataKeys.IDE_VIEW);
  }

  /** Shown where there is a project and a view with a folder. */
  @Override
  public void update(AnActionEvent e) {
    IdeView view = viewOf(e);
    boolean available = e.getProject() != null && view != null && view.getDirectories().length > 0;
    e.getPresentation().setEnabledAndVisible(available);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    IdeView view = viewOf(e);
    if (project == null || view == null) return;
    PsiDirectory directory = view.getOrChooseDirectory();
    if (directory == null) return;
    CreateFileFromTemplateDialog.Builder builder = CreateFileFromTemplateDialog.createDialog(project);
    buildDialog(project, directory, builder);
    PsiFile file = builder.show("Cannot Create File", getDefaultTemplateProperty(), new CreateFileFromTemplateDialog.FileCreator<>() {
      @Override
      public PsiFile createFile(String name, String templateName) {
        return CreateFileFromTemplateAction.this.createFile(name, templateName, directory);
      }

      @Override
      public String getActionName(String name, String templateName) {
        return CreateFileFromTemplateAction.this.getActionName(directory, name, templateName);
      }
    });
    if (file != null) view.selectElement(file);
  }

  protected PsiFile createFile(String name, String templateName, PsiDirectory directory) {
    FileTemplate template = FileTemplateManager.getInstance(directory.getProject()).getInternalTemplate(templateName);
    return createFileFromTemplate(name, template, directory, getDefaultTemplateProperty(), true);
  }

  public static PsiFile createFileFromTemplate(String name, FileTemplate template, PsiDirectory directory,
                                               String defaultTemplateProperty, boolean openFile) {
    return createFileFromTemplate(name, template, directory, defaultTemplateProperty, openFile, Map.of());
  }

  /**
   * Makes the file (named by name, the template's extension added when it lacks one) in the folder; null when it
   * cannot be made (it exists already, or it cannot be written), with the reason logged.
   */
  public static PsiFile createFileFromTemplate(String name, FileTemplate template, PsiDirectory directory,
                                               String defaultTemplateProperty, boolean openFile,
                                               Map<String, String> liveTemplateDefaultValues) {
    Project project = directory.getProject();
    String extension = template.getExtension();
    String fileName = extension == null || extension.isEmpty() || name.endsWith("." + extension) ? name : name + "." + extension;
    String baseName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;

    Properties properties = FileTemplateManager.getInstance(project).getDefaultProperties();
    properties.setProperty("NAME", baseName);
    properties.setProperty(FileTemplate.ATTRIBUTE_FILE_NAME, fileName);
    if (defaultTemplateProperty != null) properties.setProperty(defaultTemplateProperty, baseName);
    try {
      String text = template.getText(properties);
      if (template.isLiveTemplateEnabled()) text = fillLiveVariables(text, liveTemplateDefaultValues);
      Path target = directory.getVirtualFile().toNioPath().resolve(fileName);
      if (Files.exists(target)) throw new IOException("File " + target + " already exists");
      // Written straight to disk and then found by a refresh; the platform instead adds the file
      // through the folder's PSI, as a change that can be undone.
      Files.writeString(target, text, StandardCharsets.UTF_8);
      VirtualFile created = LocalFileSystem.getInstance().refreshAndFindFileByPath(target.toString());
      if (created == null) throw new IOException("Cannot find the created file " + target);
      if (openFile) FileEditorManager.getInstance(project).openFile(created, true);
      return PsiManager.getInstance(project).findFile(created);
    }
    catch (IOException e) {
      LOG.warn("Cannot create " + fileName + " from template " + template.getName() + ": " + e.getMessage());
      return null;
    }
  }

  /** Puts the default values in for the $NAME$ variables ($END$ and $SELECTION$ and those without one go). */
  private static String fillLiveVariables(String text, Map<String, String> defaults) {
    Matcher matcher = LIVE_VARIABLE.matcher(text);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      String value = defaults.get(matcher.group(1));
      matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}
