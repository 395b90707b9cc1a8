/*
 * Declares validation checks for test-runner settings: one boolean tells whether an empty
 * directory is accepted, and four methods each return a nullable dialog message for a type,
 * directory, file or method.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpTestRunnerSettingsValidator {
  boolean isEmptyDirectoryValid();

  @Nullable
  @NlsContexts.DialogMessage
  String isTypeValid(@Nullable String type);

  /**
   * The interpreter root may be null, while the directory is required.
   */
  @Nullable
  @NlsContexts.DialogMessage
  String isDirectoryValid(@Nullable VirtualFile interpreterRootVFile, @NotNull VirtualFile directory);

  @Nullable
  @NlsContexts.DialogMessage
  String isFileValid(@Nullable PsiFile commonAncestor, @NotNull VirtualFile file);

  @Nullable
  @NlsContexts.DialogMessage
  String isMethodValid(@Nullable PsiFile file, @Nullable String method);
}
