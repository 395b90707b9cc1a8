/*
 * Handles the Composer add-dependency action for one config file. It records a statistics event,
 * refreshes the config and lock files, and then, on the UI thread, does one of two things: it
 * shows a dialog seeded with the packages installed according to the config, or, when a registry
 * flag is off, it opens the file in an editor and prepares a blank entry under "require" for
 * completion. The editor path runs findPackageAndComplete, which calls findOrCreateProperty inside
 * write commands and then starts code completion asynchronously. After either path, the files are
 * refreshed again and the vendor directory is refreshed.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.ide.DataManager;
import com.intellij.json.JsonUtil;
import com.intellij.json.psi.JsonElementGenerator;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.ComposerAbstractAction;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Opens 'Add Dependency' dialog
 */
public class ComposerAddDependencyAction extends ComposerAbstractAction {

  @NonNls
  public static final String ID = "ComposerAddDependencyAction";

  @Override
  protected void doPerformAction(@NotNull final Project project, @NotNull final VirtualFile configFile, 
                                 @NotNull String placeForStatistics) {
    ComposerActionStatistics.reportAction(
      ComposerActionStatistics.Action.ADD_DEPENDENCY_DIALOG_SHOWN, placeForStatistics, project);

    // invokeLater moves the dialog and editor work onto the application's UI thread, whichever
    // thread the refresh callback runs on.
    refreshConfigAndLockFiles(configFile, () -> ApplicationManager.getApplication().invokeLater(() -> {
      // The registry key defaults to true, so the dialog appears unless the key has been switched
      // off.
      boolean showDependencyDialog = Registry.is("php.show.composer.dependency.dialog", true);

      if (showDependencyDialog) {
        final AddDependencyDialog dialog =
          new AddDependencyDialog(project, configFile,
                                  ComposerConfigUtils.getInstalledPackagesFromConfig(configFile));
        dialog.show();
      }
      else {
        final Document document = FileDocumentManager.getInstance().getDocument(configFile);
        final FileEditorManager fileManager = FileEditorManager.getInstance(project);
        // If there is no document or file editor manager, nothing is opened, but the refresh below
        // still runs.
        if (fileManager != null && document != null) {
          OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, configFile);
          Editor editor = FileEditorManager.getInstance(project).openTextEditor(openFileDescriptor, true);

          if (editor != null) {
            // Running this as an undo-transparent action keeps these automatic edits from forming
            // an undo step of their own.
            CommandProcessor.getInstance()
              .runUndoTransparentAction(() -> {
                findPackageAndComplete(project, configFile, document, fileManager, editor);
              });
          }
        }
      }

      // This second refresh runs after either branch and then refreshes the vendor directory.
      refreshConfigAndLockFiles(configFile, () -> ComposerUtils.refreshVendorDir(configFile));
    }));
  }

  /**
   * Returns quietly if the PSI is not a JSON file, has no top-level object, or "require" has no
   * value. Otherwise it makes sure "require" holds a property with an empty name, puts the caret
   * inside that name and fires completion.
   */
  private static void findPackageAndComplete(@NotNull Project project,
                                             @NotNull VirtualFile configFile,
                                             Document document,
                                             FileEditorManager fileManager,
                                             Editor editor) {
    final PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (!(file instanceof JsonFile)) return;

    final JsonObject topLevelObject = JsonUtil.getTopLevelObject((JsonFile)file);
    if (topLevelObject == null) return;

    final JsonProperty requireProperty = findOrCreateProperty(project, topLevelObject, "require", "{}");
    final JsonObject requireValue = (JsonObject)requireProperty.getValue();
    if (requireValue == null) return;

    // This inserts the entry "": "" unless one with an empty name already exists, in which case
    // that one is reused.
    final JsonProperty emptyProperty = findOrCreateProperty(project, requireValue, "", "\"\"");

    fileManager.openFile(configFile, true);
    // The name element's text is "", so adding one to its start offset places the caret between
    // the quotes. For example, if the name starts at offset 40, the caret goes to 41.
    editor.getCaretModel().moveToOffset(emptyProperty.getNameElement().getTextRange().getStartOffset() + 1);

    final SelectionModel selectionModel = editor.getSelectionModel();
    // Clearing the selection leaves only the caret position in play when completion starts.
    if (selectionModel.hasSelection()) {
      selectionModel.removeSelection();
    }
    final AnAction completionAction = ActionManager.getInstance().getAction("CodeCompletion");
    if (completionAction == null) return;
    // The data context is fetched from the focused component asynchronously. The completion action
    // then runs in a later UI event under the non-modal state, with "composer.json" as the action
    // place.
    DataManager.getInstance().getDataContextFromFocusAsync()
      .onSuccess(context -> ApplicationManager.getApplication()
        .invokeLater(() -> completionAction.actionPerformed(
                       new AnActionEvent(null, context, "composer.json", new Presentation(), ActionManager.getInstance(), 0)),
                     ModalityState.nonModal()));
  }

  /**
   * Returns the property with the given name, or creates it from the value text and returns the
   * instance that ends up in the tree, all inside one write command. If the object is empty, the
   * whole object is replaced by a new one holding only the property, and the property is looked up
   * again in the replacement. Otherwise a comma is added after the last property and the property
   * after that comma.
   */
  private static JsonProperty findOrCreateProperty(@NotNull Project project,
                                                   JsonObject jsonObject,
                                                   String propertyName, String propertyValue) {
    return WriteCommandAction.runWriteCommandAction(project, (Computable<JsonProperty>)() -> {
      JsonProperty property = jsonObject.findProperty(propertyName);
      if (property != null) {
        return property;
      }
      final JsonElementGenerator generator = new JsonElementGenerator(project);
      property = generator.createProperty(propertyName, propertyValue);
      final List<JsonProperty> list = jsonObject.getPropertyList();
      if (list.isEmpty()) {
        final JsonObject newObject = generator.createObject(property.getText());
        final JsonObject replacedObject = (JsonObject)jsonObject.replace(newObject);
        property = replacedObject.findProperty(propertyName);
      }
      else {
        final PsiElement si = ContainerUtil.getLastItem(list);
        PsiElement comma = jsonObject.addAfter(generator.createComma(), si);
        property = (JsonProperty)jsonObject.addAfter(property, comma);
      }
      return property;
    });
  }

  @Override
  public String getCommand() {
    return null;
  }
}
