/*
 * Mess Detector's blacklist as a project service whose state is kept in the workspace file;
 * getInstance looks it up through the project, and all its behaviour comes from
 * QualityToolBlackList.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;
import org.jetbrains.annotations.NotNull;

@State(name = "MessDetectorBlackList", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class MessDetectorBlackList extends QualityToolBlackList {
  public static MessDetectorBlackList getInstance(@NotNull Project project) {
    return project.getService(MessDetectorBlackList.class);
  }
}
