// Stand-in for the platform's ModuleRootListener: told when a project's content or library roots have changed.
package com.intellij.openapi.roots;

import com.intellij.util.messages.Topic;

import java.util.EventListener;

public interface ModuleRootListener extends EventListener {
  Topic<ModuleRootListener> TOPIC = new Topic<>(ModuleRootListener.class);

  default void beforeRootsChange(ModuleRootEvent event) {
  }

  default void rootsChanged(ModuleRootEvent event) {
  }
}
