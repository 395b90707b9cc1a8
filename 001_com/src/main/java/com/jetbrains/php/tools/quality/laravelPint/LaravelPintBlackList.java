/*
 * Project-level Laravel Pint blacklist service, saved in the workspace file under the name
 * "LaravelPintBlackList". Its behaviour comes from QualityToolBlackList, and getInstance fetches
 * the project's instance.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;

import org.jetbrains.annotations.NotNull;

@State(name = "LaravelPintBlackList", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class LaravelPintBlackList extends QualityToolBlackList {

  public static LaravelPintBlackList getInstance(@NotNull Project project) {
    return project.getService(LaravelPintBlackList.class);
  }
}
