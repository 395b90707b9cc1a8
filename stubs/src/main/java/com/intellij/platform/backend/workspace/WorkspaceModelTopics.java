// Stand-in for the platform's WorkspaceModelTopics: the project message-bus topic the workspace model's changes are
// published on.
package com.intellij.platform.backend.workspace;

import com.intellij.util.messages.Topic;

public final class WorkspaceModelTopics {
  public static final Topic<WorkspaceModelChangeListener> CHANGED =
    new Topic<>("Workspace model changed", WorkspaceModelChangeListener.class);

  private WorkspaceModelTopics() {
  }
}
