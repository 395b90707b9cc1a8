// Stand-in for the platform's HierarchyBrowserManager: the project's hierarchy view settings (whether nodes are sorted
// alphabetically), kept in memory.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

@Service(Service.Level.PROJECT)
public final class HierarchyBrowserManager {
  public static final class State {
    public boolean SORT_ALPHABETICALLY;
    /** Whether the method hierarchy leaves out the classes that neither declare nor need the method. */
    public boolean HIDE_CLASSES_WHERE_METHOD_NOT_IMPLEMENTED;
  }

  private final State myState = new State();

  public static HierarchyBrowserManager getInstance(Project project) {
    return project.getService(HierarchyBrowserManager.class);
  }

  public State getState() {
    return myState;
  }
}
