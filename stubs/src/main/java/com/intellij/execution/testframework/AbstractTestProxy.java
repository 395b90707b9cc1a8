// Stand-in for the platform's AbstractTestProxy: a node of a test run's tree (a suite or a test) with its result and the
// place in the code it stands for.
package com.intellij.execution.testframework;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTestProxy {
  public abstract String getName();

  public abstract @Nullable AbstractTestProxy getParent();

  public abstract List<? extends AbstractTestProxy> getChildren();

  public abstract boolean isLeaf();

  public abstract boolean isDefect();

  public abstract boolean isPassed();

  public abstract @Nullable Location getLocation(@NotNull Project project, @NotNull GlobalSearchScope searchScope);

  /** This node and every node below it, parents before their children. */
  public List<? extends AbstractTestProxy> getAllTests() {
    List<AbstractTestProxy> all = new ArrayList<>();
    all.add(this);
    for (AbstractTestProxy child : getChildren()) {
      all.addAll(child.getAllTests());
    }
    return all;
  }
}
