// Stand-in for the platform's DefaultProjectListener: the application topic on which the default project's creation is told.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface DefaultProjectListener {
  Topic<DefaultProjectListener> TOPIC = new Topic<>("DefaultProjectListener", DefaultProjectListener.class);

  void defaultProjectImplCreated(Project defaultProject);
}
