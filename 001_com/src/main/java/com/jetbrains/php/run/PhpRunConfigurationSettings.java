/*
 * Working directory and env file path settings of PHP run configurations; the env file accessors
 * default to an empty list and a setter that does nothing.
 */
package com.jetbrains.php.run;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpRunConfigurationSettings {

  @Nullable
  String getWorkingDirectory();

  void setWorkingDirectory(@Nullable String workingDirectory);

  default @NotNull List<String> getEnvFilePaths() {
    return Collections.emptyList();
  }

  default void setEnvFilePaths(@SuppressWarnings("unused") @NotNull List<String> strings) { };
}
