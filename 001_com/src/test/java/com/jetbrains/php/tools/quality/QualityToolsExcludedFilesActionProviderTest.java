/*
 * Covers two parts of the quality-tool support. The first test builds the inspection widget's
 * action group for an editor on one PHP file. The group stays hidden until that file is added to
 * PHP_CodeSniffer's exclusion list; then it shows, and its first child action shows the
 * ignored-files icon. The second test wraps the PHP_CodeSniffer tool type so that it reports a
 * stub configuration provider, builds a configurations list for it, and deletes the local
 * configuration through the list's own delete action. It then checks that the configuration is
 * flagged as deleted.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.markup.InspectionWidgetActionProvider;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.tools.quality.phpcs.PhpCSBlackList;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfiguration;
import com.jetbrains.php.tools.quality.phpcs.PhpCSQualityToolType;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QualityToolsExcludedFilesActionProviderTest {
  @Test
  void theInspectionWidgetShowsTheExcludedMarkOnlyForAFileAQualityToolExcludes(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("a.php"), "<?php\necho 1;\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(folder.resolve("a.php"));
    Editor editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file), project, EditorKind.MAIN_EDITOR);
    // findExtensionOrFail throws if the provider is not registered. The action it creates for the
    // editor is a group, whose first child is the excluded-file mark.
    DefaultActionGroup group = (DefaultActionGroup)InspectionWidgetActionProvider.EP_NAME.findExtensionOrFail(QualityToolsExcludedFilesActionProvider.class).createAction(editor);
    AnAction mark = group.getChildActionsOrStubs()[0];

    AnActionEvent shown = event(project, editor);
    // While no tool excludes the file, updating the group hides it.
    group.update(shown);
    assertFalse(shown.getPresentation().isVisible());

    // Adding the file to PHP_CodeSniffer's exclusion list is what makes the group visible.
    project.getService(PhpCSBlackList.class).addFile(file);
    // A new event gives a fresh presentation, so visibility reflects this update alone and not the
    // earlier hidden state.
    group.update(shown = event(project, editor));
    assertTrue(shown.getPresentation().isEnabledAndVisible());
    AnActionEvent markShown = event(project, editor);
    mark.update(markShown);
    assertEquals(AllIcons.RunConfigurations.ShowIgnored, markShown.getPresentation().getIcon());
  }

  private static AnActionEvent event(Project project, Editor editor) {
    // The data context answers only the editor key with this editor and gives null for every other
    // id.
    return new AnActionEvent(project, id -> CommonDataKeys.EDITOR.getName().equals(id) ? editor : null, null);
  }

  /** Deleting the local configuration from the list of a tool with a configuration provider flags that configuration deleted. */
  @Test
  void theConfigurationDeletedFromAToolsListIsFlaggedDeleted(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    QualityToolType<PhpCSConfiguration> phpcs = PhpCSQualityToolType.INSTANCE;
    // Only createConfigurationByInterpreter returns a real configuration. Every other method
    // returns null or false or does nothing, so the list sees a provider exists without loading
    // anything through it.
    QualityToolConfigurationProvider<PhpCSConfiguration> provider = new QualityToolConfigurationProvider<>() {
      public boolean canLoad(String tagName) { return false; }
      public PhpCSConfiguration load(Element element) { return null; }
      public PhpCSConfiguration createConfigurationByInterpreter(PhpInterpreter interpreter) { return phpcs.createConfiguration(); }
      public void fillSettingsByDefaultValue(PhpCSConfiguration settings, PhpCSConfiguration local, Function<String, String> mapper) { }
      public QualityToolConfigurableForm<PhpCSConfiguration> createConfigurationForm(Project project, PhpCSConfiguration settings) { return null; }
      public PhpCSConfiguration createNewInstance(Project project, List<PhpCSConfiguration> existingSettings) { return null; }
    };
    // PHP_CodeSniffer with a provider of configurations for other interpreters: its list has the tool's own delete action
    QualityToolType<PhpCSConfiguration> type = new QualityToolType<>() {
      // Every method but getConfigurationProvider forwards to the real PHP_CodeSniffer type, so
      // configurations and settings stay the tool's own.
      public String getDisplayName() { return phpcs.getDisplayName(); }
      public QualityToolBlackList getQualityToolBlackList(Project project) { return phpcs.getQualityToolBlackList(project); }
      public QualityToolConfigurationManager<PhpCSConfiguration> getConfigurationManager(Project project) { return phpcs.getConfigurationManager(project); }
      protected QualityToolValidationInspection<?> getInspection() { return phpcs.getInspection(); }
      protected QualityToolConfigurationProvider<PhpCSConfiguration> getConfigurationProvider() { return provider; }
      protected QualityToolConfigurableForm<PhpCSConfiguration> createConfigurableForm(Project project, PhpCSConfiguration settings) { return phpcs.createConfigurableForm(project, settings); }
      protected Configurable getToolConfigurable(Project project) { return phpcs.getToolConfigurable(project); }
      protected QualityToolProjectConfiguration getProjectConfiguration(Project project) { return phpcs.getProjectConfiguration(project); }
      protected PhpCSConfiguration createConfiguration() { return phpcs.createConfiguration(); }
    };
    // The subclass exposes the protected delete action and the selected item so the test can drive
    // them without a dialog.
    var list = new QualityToolConfigurableList<PhpCSConfiguration>(project, type, null) {
      protected QualityToolType<PhpCSConfiguration> getQualityToolType() { return type; }
      AnAction delete() { return createDeleteAction(); }
      PhpCSConfiguration selected() { return getSelectedItem(); }
    };
    // Reset loads the tool's configurations into the list. The item selected afterwards must be
    // the local one, as the next assertion checks.
    list.reset();
    PhpCSConfiguration local = list.selected();
    assertTrue(local.isLocal());
    list.delete().actionPerformed(new AnActionEvent(project));
    // Deleting goes through the list's delete action, and the test then checks the flag on the
    // very object that was removed.
    assertTrue(local.isDeletedFromTheList());
  }
}
