// Stand-in for the platform's CompositeFilter: runs several filters over a line and joins what they found.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompositeFilter implements Filter {
  private final Project myProject;
  private final List<Filter> myFilters = new ArrayList<>();

  public CompositeFilter(@NotNull Project project) {
    myProject = project;
  }

  public CompositeFilter(@NotNull Project project, @NotNull List<? extends Filter> filters) {
    myProject = project;
    myFilters.addAll(filters);
  }

  public void addFilter(@NotNull Filter filter) {
    myFilters.add(filter);
  }

  @Override
  public @Nullable Result applyFilter(@NotNull String line, int entireLength) {
    List<ResultItem> items = new ArrayList<>();
    // Every filter runs here, even in dumb mode, where the platform skips filters that are not
    // dumb-aware.
    for (Filter filter : myFilters) {
      Result result = filter.applyFilter(line, entireLength);
      if (result != null) items.addAll(result.getResultItems());
    }
    return items.isEmpty() ? null : new Result(items);
  }
}
