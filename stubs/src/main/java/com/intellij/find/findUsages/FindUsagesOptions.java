// Stand-in for the platform's FindUsagesOptions: what a find-usages search looks for and where (the project's files).
package com.intellij.find.findUsages;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

public class FindUsagesOptions {
  public SearchScope searchScope;
  public boolean isSearchForTextOccurrences;
  public boolean isUsages = true;

  public FindUsagesOptions(Project project) {
    this(project, null);
  }

  public FindUsagesOptions(Project project, DataContext dataContext) {
    searchScope = GlobalSearchScope.projectScope(project);
  }
}
