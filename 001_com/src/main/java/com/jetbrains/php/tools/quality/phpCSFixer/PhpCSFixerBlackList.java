/*
 * PHP CS Fixer's blacklist as a project service whose state is kept in the workspace file;
 * getInstance looks it up through the project, and all its behaviour comes from
 * QualityToolBlackList.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;
import org.jetbrains.annotations.NotNull;

@State(name = "PhpCSFixerBlackList", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class PhpCSFixerBlackList extends QualityToolBlackList {
  public static PhpCSFixerBlackList getInstance(@NotNull Project project) {
    return project.getService(PhpCSFixerBlackList.class);
  }
}
