/*
 * Validates the inputs of a PHP test run configuration and returns a localized dialog message for
 * the first problem found, or null when the input is accepted. The accepted type names, the
 * accepted file types, the method finder and two flags are fixed at construction and never change.
 * Directory and file checks can also require the target to lie inside the working directory.
 * Method checks repeat the file-type check, reject an empty name, and then ask the injected finder
 * whether the method exists in the file.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDefaultTestRunnerSettingsValidator implements PhpTestRunnerSettingsValidator {
  /**
   * Type names that isTypeValid accepts; the shorter constructor makes this empty, so every
   * non-empty type is then reported as unsupported.
   */
  private final List<String> myTypes;
  /**
   * File types a PSI file must have, matched with List.contains against the file's own type,
   * before file or method checks can pass.
   */
  private final List<? extends FileType> myFileTypes;
  private final PhpTestMethodFinder myMethodFinder;
  /**
   * Returned as is by isEmptyDirectoryValid; no check in this class reads it.
   */
  private final boolean mySupportEmptyDir;
  /**
   * When true, directories and files must be the working directory or lie below it.
   */
  private final boolean myShouldBeRelative;

  public PhpDefaultTestRunnerSettingsValidator(final @NotNull List<? extends FileType> fileTypes,
                                               final @NotNull PhpTestMethodFinder finder,
                                               boolean supportEmptyDir, boolean shouldBeRelative) {
    // Delegates with an empty type list, so isTypeValid can never return null for this
    // configuration.
    this(fileTypes, Collections.emptyList(), finder, supportEmptyDir, shouldBeRelative);
  }

  public PhpDefaultTestRunnerSettingsValidator(final @NotNull List<? extends FileType> fileTypes,
                                               final @NotNull List<String> types,
                                               final @NotNull PhpTestMethodFinder finder,
                                               boolean supportEmptyDir, boolean shouldBeRelative) {
    myFileTypes = fileTypes;
    myTypes = types;
    myMethodFinder = finder;
    mySupportEmptyDir = supportEmptyDir;
    myShouldBeRelative = shouldBeRelative;
  }

  @Override
  public boolean isEmptyDirectoryValid() {
    return mySupportEmptyDir;
  }

  @Override
  public @Nullable @NlsContexts.DialogMessage String isTypeValid(@Nullable String type) {
    // Both null and "" produce the no-type message.
    if (StringUtil.isEmpty(type)) {
      return PhpBundle.message("php.test.framework.validation.run.configuration.no.type");
    }
    // Exact, case-sensitive list match: with myTypes = ["unit"], "Unit" is reported as
    // unsupported.
    if (!myTypes.contains(type)) {
      return PhpBundle.message("php.test.framework.validation.run.configuration.unsupported.type", type);
    }
    return null;
  }

  @Override
  public @Nullable @NlsContexts.DialogMessage String isDirectoryValid(@Nullable VirtualFile directory,
                                                                      @NotNull VirtualFile workingDirectory) {
    // A missing directory is reported before the relativity check, so the check only sees a
    // non-null directory.
    if (directory == null) {
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory");
    }
    else if (myShouldBeRelative && !FileUtil.isAncestor(workingDirectory.getPath(), directory.getPath(), false)) {
      // Reached only when relativity is required and the non-strict isAncestor call fails; the
      // working directory itself passes. The path is shown with native separators.
      final String path = FileUtil.toSystemDependentName(workingDirectory.getPath());
      return PhpBundle.message("php.test.framework.validation.run.configuration.working.directory", path);
    }
    return null;
  }

  @Override
  public @Nullable @NlsContexts.DialogMessage String isFileValid(@Nullable PsiFile file, @NotNull VirtualFile workingDirectory) {
    // Files, like directories, must lie inside the working directory only when paths should be relative.
    // Membership in myFileTypes is checked first, so a null file never reaches getVirtualFile.
    if (file == null || !myFileTypes.contains(file.getFileType())) {
      // A file whose type is not listed gets the same "not specified or invalid" message as a
      // missing file.
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", "File");
    }
    else if (myShouldBeRelative && !FileUtil.isAncestor(workingDirectory.getPath(), file.getVirtualFile().getPath(), false)) {
      // Same rule as for directories, applied to the file's virtual file path.
      final String path = FileUtil.toSystemDependentName(workingDirectory.getPath());
      return PhpBundle.message("php.test.framework.validation.run.configuration.file.working.directory", path);
    }
    return null;
  }

  @Override
  public @Nullable @NlsContexts.DialogMessage String isMethodValid(@Nullable PsiFile file, @Nullable String methodName) {
    // Unlike isFileValid, this does not check where the file lies relative to the working
    // directory.
    if (file == null || !myFileTypes.contains(file.getFileType())) {
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", "File");
    }
    else if (StringUtil.isEmpty(methodName)) {
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", "Method");
    }
    else if (!myMethodFinder.find(file, methodName)) {
      // The finder returned false; the message names both the method and the file.
      return PhpBundle.message("php.test.framework.validation.run.configuration.method", methodName, file.getName());
    }
    return null;
  }

  /**
   * Lookup strategy called by isMethodValid only with a file of an accepted type and a non-empty
   * method name.
   */
  public interface PhpTestMethodFinder {
    boolean find(@NotNull PsiFile file, @NotNull String methodName);
  }
}
