package com.jetbrains.php.lang.findUsages;

import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's Find Usages options for PHP elements other than methods: made on the first search and kept, so the
 * choices made in the dialog hold for the next search.
 */
public final class PhpFindUsagesConfiguration {
  private final Project myProject;
  private FindUsagesOptions myFindUsagesOptions;

  public PhpFindUsagesConfiguration(@NotNull Project project) {
    myProject = project;
  }

  public static PhpFindUsagesConfiguration getInstance(@NotNull Project project) {
    return project.getService(PhpFindUsagesConfiguration.class);
  }

  /**
   * The options are made once, with the data context of the first call. Later calls get the same
   * object whatever context they pass, so the choices made in the dialog carry over to the next
   * search.
   */
  public @NotNull FindUsagesOptions getFindUsagesOptions(@Nullable DataContext dataContext) {
    if (myFindUsagesOptions == null) {
      myFindUsagesOptions = new FindUsagesOptions(myProject, dataContext);
    }
    return myFindUsagesOptions;
  }
}
