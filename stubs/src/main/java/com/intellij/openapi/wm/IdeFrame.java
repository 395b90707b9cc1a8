// Stand-in for the platform's IdeFrame: a main window of the IDE and the project it shows (null for the welcome frame).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface IdeFrame {
  Project getProject();
}
