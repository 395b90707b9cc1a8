/*
 * Defines the empty PHP project template the new-project wizard offers, with its id, localized
 * name and description, icon and help id. createPeer builds the settings UI, and the wizard passes
 * the settings read from that peer into generateProject. When Composer use is selected,
 * generateProject creates a Composer file in a write action, then reformats and opens it.
 */
package com.jetbrains.php.config.generation;

import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectGeneratorPeer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpNewProjectWizardKt;

import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpEmptyProjectGenerator extends WebProjectTemplate<PhpEmptyProjectPeer.PhpNewProjectSettings> {
  public static final String PHP_PROJECT_TEMPLATE_GROUP = "PHP";

  @Override
  public String getId() {
    // The id reuses the group constant, so the template's id and group share the string "PHP".
    return PHP_PROJECT_TEMPLATE_GROUP;
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    return PhpBundle.message("php.empty.project.generator.name");
  }

  @Override
  public String getDescription() {
    return PhpBundle.message("php.empty.project.generator.description");
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.PhpProject;
  }

  @Override
  public void generateProject(@NotNull Project project,
                              @NotNull VirtualFile baseDir,
                              @NotNull PhpEmptyProjectPeer.PhpNewProjectSettings settings,
                              @NotNull Module module) {
    // With Composer off nothing is generated, and baseDir and module go unused in either case.
    if (settings.isUseComposer()) {
      // Creating the file changes project content, so it has to run inside a write action; the
      // Computable cast selects the overload that returns the created file.
      VirtualFile file = ApplicationManager.getApplication().runWriteAction((Computable<VirtualFile>)() -> {
        return PhpNewProjectWizardKt.createComposerJsonFile(project, settings.getRequireDevDependencies(), settings.getRequireDependencies());
      });
      // A null result means no file was created, so there is nothing to reformat or open.
      if (file != null) {
        PhpNewProjectWizardKt.reformatAndOpenFile(project, file);
      }
    }
  }

  @NotNull
  @Override
  public ProjectGeneratorPeer<PhpEmptyProjectPeer.PhpNewProjectSettings> createPeer() {
    return new PhpEmptyProjectPeer();
  }

  @NonNls
  @Nullable
  public String getHelpId() {
    return "php.empty.project.generator.dialog";
  }
}
