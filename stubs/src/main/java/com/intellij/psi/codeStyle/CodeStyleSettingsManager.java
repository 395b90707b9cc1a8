// Stand-in for the platform's CodeStyleSettingsManager: a project's code style settings; changes are told on its bus.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

@Service(Service.Level.PROJECT)
public final class CodeStyleSettingsManager {
  private final Project project;
  private final CodeStyleSettings settings = new CodeStyleSettings();

  public CodeStyleSettingsManager(Project project) {
    this.project = project;
  }

  public static CodeStyleSettingsManager getInstance(Project project) {
    return project.getService(CodeStyleSettingsManager.class);
  }

  public CodeStyleSettings getMainProjectCodeStyle() {
    return settings;
  }

  /** Tells the project's listeners that the settings (of one file, where given) changed. */
  public void notifyCodeStyleSettingsChanged(VirtualFile file) {
    project.getMessageBus().syncPublisher(CodeStyleSettingsListener.TOPIC).codeStyleSettingsChanged(new CodeStyleSettingsChangeEvent(project, file));
  }
}
