// Stand-in for the platform's EnvFilesOptions: a run configuration's list of .env files whose variables its process gets.
package com.intellij.execution;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface EnvFilesOptions {
  @NotNull
  List<String> getEnvFilePaths();

  void setEnvFilePaths(@NotNull List<String> paths);
}
