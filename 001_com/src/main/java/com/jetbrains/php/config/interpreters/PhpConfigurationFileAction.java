package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.util.NlsContexts;

import org.jetbrains.annotations.NotNull;

/**
 * An action on an interpreter's configuration (ini) file that its info panel shows as a link, e.g. opening the file in
 * the editor; it is run with the file's path.
 */
public interface PhpConfigurationFileAction {
  @NlsContexts.LinkLabel
  @NotNull
  String getText();

  /**
   * Called with the path of the interpreter's configuration file.
   */
  void run(@NotNull String filePath);
}
