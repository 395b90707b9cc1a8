// Stand-in for the platform's ModuleListener: told when modules are added to a project (the stand-in's project has
// its one module from the start, so none is added later).
package com.intellij.openapi.project;

import com.intellij.openapi.module.Module;
import com.intellij.util.messages.Topic;

import java.util.List;

public interface ModuleListener {
  Topic<ModuleListener> TOPIC = new Topic<>("modules added or removed", ModuleListener.class);

  default void modulesAdded(Project project, List<? extends Module> modules) {
  }
}
