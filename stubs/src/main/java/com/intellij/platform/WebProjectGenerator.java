// Stand-in for the platform's WebProjectGenerator: a kind of new project of the project wizard: its name, description and
// icon, the peer that asks for its settings, and the generation of the project's files from them.
package com.intellij.platform;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

public abstract class WebProjectGenerator<T> {
  public abstract String getName();

  public abstract String getDescription();

  public Icon getIcon() {
    return null;
  }

  public abstract void generateProject(Project project, VirtualFile baseDir, T settings, Module module);

  public abstract ProjectGeneratorPeer<T> createPeer();

  public String getHelpId() {
    return null;
  }

  /** Told when the settings a peer asks for become valid or not. */
  public interface SettingsStateListener {
    void stateChanged(boolean validSettings);
  }
}
