// Stand-in for the platform's EditorNotifications: brings the banners of the open editors up to date by asking the
// providers again; the host opens no editors (see FileEditorManager), so there is no banner to update.
package com.intellij.ui;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

@Service(Service.Level.PROJECT)
public final class EditorNotifications {
  public static EditorNotifications getInstance(Project project) {
    return project.getService(EditorNotifications.class);
  }

  public void updateAllNotifications() {
  }
}
