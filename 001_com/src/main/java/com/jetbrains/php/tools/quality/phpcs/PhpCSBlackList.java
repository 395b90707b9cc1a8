/*
 * Per-project PHP_CodeSniffer black list, a service kept in the workspace file under the name
 * PhpCSBlackList. Its behaviour comes from the shared base class.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;
import org.jetbrains.annotations.NotNull;

@State(name = "PhpCSBlackList", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class PhpCSBlackList extends QualityToolBlackList {
  public static PhpCSBlackList getInstance(@NotNull Project project) {
    return project.getService(PhpCSBlackList.class);
  }
}
