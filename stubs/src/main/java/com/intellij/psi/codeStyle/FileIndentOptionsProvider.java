// Stand-in for the platform's FileIndentOptionsProvider: gives a file indent options of its own (registered under
// com.intellij.fileIndentOptionsProvider); the settings ask the registered providers before their own options.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileIndentOptionsProvider {
  public static final ExtensionPointName<FileIndentOptionsProvider> EP_NAME = ExtensionPointName.create("com.intellij.fileIndentOptionsProvider");

  /** The file's own indent options, or null where the settings' own apply. */
  public abstract CommonCodeStyleSettings.IndentOptions getIndentOptions(Project project, CodeStyleSettings settings, VirtualFile file);

  /** Whether the options are also used when the whole file is reformatted. */
  public boolean useOnFullReformat() {
    return true;
  }
}
