/*
 * Opens a project from a folder whose composer.json maps the App namespace to src, then renames
 * the src/Models folder through the registered rename handler. The handler is picked from the
 * platform's rename handler list by its type. It is driven by hand-built data contexts that carry
 * the directory and the new name. An invalid name is tried first, while the folder still exists,
 * and must throw. The valid name must then move User.php into src/Entities and leave no src/Models
 * behind.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.idea.Main;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.refactoring.rename.RenameHandler;
import com.intellij.util.IncorrectOperationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Renaming a folder that a PSR-4 root maps to a namespace, through the registered rename handler. */
class PhpDirectoryPackageRenameHandlerTest {
  @Test
  void renamingANamespaceFolderMovesItsFilesIntoTheRenamedFolder(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("composer.json"), "{\"autoload\":{\"psr-4\":{\"App\\\\\":\"src/\"}}}");
    Files.createDirectories(folder.resolve("src/Models"));
    Files.writeString(folder.resolve("src/Models/User.php"), "<?php\nnamespace App\\Models;\n\nclass User {}\n");
    // Given only the folder, the entry point opens it as a project, and the last of the open
    // projects is taken as that project.
    assertEquals(0, Main.INSTANCE.run(List.of(folder.toString())));
    Project[] projects = ProjectManager.getInstance().getOpenProjects();
    Project project = projects[projects.length - 1];
    PsiDirectory models = PsiManager.getInstance(project).findDirectory(LocalFileSystem.getInstance().findFileByPath(folder.resolve("src/Models").toString()));
    RenameHandler handler = ExtensionPointName.<RenameHandler>create("com.intellij.renameHandler").getExtensionList().stream()
      .filter(PhpDirectoryPackageRenameHandler.class::isInstance).findFirst().orElseThrow();
    DataContext refused = context(models, "1st");
    DataContext renamed = context(models, "Entities");
    // the source roots come from composer.json, which the project's opening reads in the background
    for (int attempt = 0; attempt < 600 && !handler.isAvailableOnDataContext(renamed); attempt++) Thread.sleep(100);
    // 1st starts with a digit, which a PHP namespace name cannot, so this invocation must throw
    // and leave the folder where it is.
    assertThrows(IncorrectOperationException.class, () -> handler.invoke(project, null, null, refused));
    handler.invoke(project, null, null, renamed);
    assertTrue(Files.exists(folder.resolve("src/Entities/User.php")));
    assertFalse(Files.exists(folder.resolve("src/Models")));
  }

  /**
   * Answers only the two keys a rename handler reads here, the PSI element and the default new
   * name, and gives null for every other key.
   */
  private static DataContext context(PsiDirectory directory, String newName) {
    return dataId -> CommonDataKeys.PSI_ELEMENT.getName().equals(dataId) ? directory
                     : PsiElementRenameHandler.DEFAULT_NAME.getName().equals(dataId) ? newName : null;
  }
}
