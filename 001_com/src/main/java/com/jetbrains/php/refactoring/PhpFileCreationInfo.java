/*
 * Describes a PHP file to be created as three parts: an existing project directory, an optional
 * slash-separated subdirectory path below it, and a file name. The static generateConfiguration
 * entry point does the checking. It takes a target directory path, walks up to the deepest
 * directory that already exists, and rejects that directory when it lies outside project content.
 * It then derives the remaining relative path, validates every segment, and optionally checks that
 * the file is not already there. Every rejection is thrown as a PhpFilePathValidationException
 * carrying a bundle message. The resulting instance builds relative and absolute paths and can
 * create the missing directories through PhpFileCreator.createDirectory.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Information about file which should be created using {@link PhpFileCreator}.
 */
public class PhpFileCreationInfo {
 
  @NotNull private final PsiDirectory myBaseDirectory;
  @Nullable private final String myRelativeTargetDirectory;  // Relative path started from myBaseDirectory
  private final String myFileName;

  protected PhpFileCreationInfo(@NotNull PsiDirectory baseDirectory, @Nullable String directory, @NotNull String fileName) {
    myBaseDirectory = baseDirectory;
    myRelativeTargetDirectory = directory;
    myFileName = fileName;
  }

  /**
   * Base directory(project inner) -- starting point in virtual file system.
   * @return File system element from which target file path can be calculated from. (myRelativeTargetDirectory)
   */
  @NotNull
  public PsiDirectory getBaseDirectory() {
    return myBaseDirectory;
  }

  /**
   * Returns relative path to the file from base directory
   */
  @NotNull
  public String getRelativePath() {
    // An empty or null subdirectory yields just the file name: directory "a/b" with "X.php" gives
    // "a/b/X.php", while null gives "X.php".
    String dir = (StringUtil.isEmpty(myRelativeTargetDirectory) ? "" : myRelativeTargetDirectory + "/");
    return dir + myFileName;
  }

  @NotNull
  public String getAbsolutePath() {
    String basePath = myBaseDirectory.getVirtualFile().getPath();
    // With base "/p/src", subdirectory "a/b" and name "X.php" the result is "/p/src/a/b/X.php";
    // without a subdirectory it is "/p/src/X.php".
    String relativeSubdir = StringUtil.isEmpty(myRelativeTargetDirectory) ? "": ("/" + myRelativeTargetDirectory);
    return basePath + relativeSubdir + "/" + myFileName;
  }

  @NotNull
  public String getFileName() {
    return myFileName;
  }

  /**
   * Validates and generates information about target location.
   * @param filePath          Full(absolute) path in the virtual file system.
   * @param fileName          Simple name of the file to create.
   */
  @NotNull
  public static PhpFileCreationInfo generateConfiguration(@NotNull Project project, @NotNull String filePath,
                                                          @NotNull String fileName) throws
                                                                                    PhpFilePathValidationException {
      return generateConfiguration(project, filePath, fileName, true);
  }

  @NotNull
  public static PhpFileCreationInfo generateConfiguration(@NotNull Project project, @NotNull String filePath,
                                                          @NotNull String fileName,
                                                          boolean validateFileExistence) throws PhpFilePathValidationException {
    // Only the deepest existing ancestor must exist; the part of filePath below it is kept as a
    // relative path and created later.
    PsiDirectory existingDir = extractDeepestExistingDirectory(project, filePath);
    if (existingDir == null) {
      throw new PhpFilePathValidationException(
        PhpBundle.message("refactoring.common.validation.target.directory.is.not.valid", filePath));
    }

    // Check the existing roots
    VirtualFile baseDir = existingDir.getVirtualFile();

    // The check is made on the existing ancestor, so a path whose nearest existing parent is
    // outside project content is refused even if the target itself would be inside it.
    final boolean isInProject = ProjectRootManager.getInstance(project).getFileIndex().isInContent(baseDir);

    if (!isInProject) {

      throw new PhpFilePathValidationException(
        PhpBundle.message("refactoring.common.validation.target.directory.not.inside.project", baseDir.getPath()));
    }

    // When no relative path from the existing ancestor to filePath can be computed, the path is
    // reported as an invalid file name.
    String relativeTargetDir = getRelativePath(baseDir, filePath);
    if (relativeTargetDir == null) {
      throw new PhpFilePathValidationException(PhpBundle.message("validation.file.not.valid.name", filePath));
    }

    String msg = isValidFilePath(existingDir,
                                 relativeTargetDir,
                                 fileName,
                                 validateFileExistence);
    if (StringUtil.isNotEmpty(msg)) {
      throw new PhpFilePathValidationException(msg);
    }

    return new PhpFileCreationInfo(existingDir, relativeTargetDir, fileName);
  }

  @Nullable
  private static String getRelativePath(@NotNull VirtualFile baseDir,
                                        @NotNull String filePath) {
    String relativeDirPath = FileUtil.getRelativePath(baseDir.getPath(), filePath, '/');
    // "." means filePath is the existing directory itself; it is mapped to an empty string so that
    // no subdirectory is added.
    return StringUtil.equals(relativeDirPath, ".") ? "" : relativeDirPath;
  }

  @Nullable
  private static String isValidFilePath(@NotNull PsiDirectory baseDirectory,
                                        @NotNull String relativeDirPath,
                                        @NotNull String fileName,
                                        boolean withExistenceValidation) {
    // Each directory segment plus the file name is checked separately, e.g. "a/b" and "X.php"
    // become ["a", "b", "X.php"]; an empty directory path leaves only the file name to check.
    final String dirPath = FileUtil.toSystemIndependentName(relativeDirPath);
    List<String> split = new ArrayList<>();
    if (!StringUtil.isEmpty(dirPath)) {
      split = StringUtil.split(dirPath, "/");
    }
    split = ContainerUtil.append(split, fileName);

    for (String path : split) {
      if (!PathUtil.isValidFileName(path)) {
        return PhpBundle.message("validation.file.not.valid.name", relativeDirPath);
      }
    }

    // Name validation always runs; only the check for an already existing file can be switched
    // off.
    if (!withExistenceValidation) {
      return null;
    }

    VirtualFile baseDirectoryFile = baseDirectory.getVirtualFile();
    // The lookup is relative to the existing base directory, so it also finds a file when the
    // subdirectories already exist; the error message shows the full directory in system-dependent
    // form.
    final String filePath = (StringUtil.isEmpty(dirPath) ? fileName : dirPath + "/" + fileName);
    VirtualFile fileByRelativePath = baseDirectoryFile.findFileByRelativePath(filePath);
    if (fileByRelativePath != null) {
      final StringBuilder directoryPath = new StringBuilder();
      directoryPath.append(baseDirectoryFile.getPath());
      if (!StringUtil.isEmpty(dirPath)) {
        directoryPath.append("/");
        directoryPath.append(dirPath);
      }
      return PhpBundle.message("validation.file.already.exists.in.dir",
                               filePath, FileUtil.toSystemDependentName(directoryPath.toString()));
    }

    return null;
  }

  @Nullable
  private static PsiDirectory extractDeepestExistingDirectory(@NotNull Project project, @NotNull String path) {
    final PsiManager manager = PsiManager.getInstance(project);
    String existingPath = path;

    PsiDirectory directory = null;
    // In unit test mode paths are resolved in the in-memory TempFileSystem instead of the local
    // disk.
    LocalFileSystem fileSystem =
      (ApplicationManager.getApplication().isUnitTestMode()) ? TempFileSystem.getInstance() : LocalFileSystem.getInstance();
    // Trims one path segment per iteration until an existing directory is found or the path
    // becomes empty; with only "/p/src" existing, "/p/src/new/deeper" takes two steps up.
    while (StringUtil.isNotEmpty(existingPath) && directory == null && !existingPath.isEmpty()) {
      VirtualFile file = fileSystem.findFileByPath(existingPath);
      if (file == null) {
        existingPath = PathUtil.getParentPath(existingPath);
        continue;
      }

      directory = manager.findDirectory(file);
      // an existing non-directory file: keep walking up
      if (directory == null) {
        existingPath = PathUtil.getParentPath(existingPath);
      }
    }
    return directory;
  }

  @NotNull
  public PsiDirectory findOrCreateTargetDirectory() {
    // The relative path includes the file name, and createDirectory ignores the last segment, so
    // "a/b/X.php" finds or creates only "a" and "b" under the base directory.
    List<String> path = StringUtil.split(FileUtil.toSystemIndependentName(getRelativePath()), "/");
    return PhpFileCreator.createDirectory(path, getBaseDirectory());
  }

  @Override
  public String toString() {
    return "PhpFileCreationInfo{" +
           "myBaseDirectory=" + myBaseDirectory.getVirtualFile().getPath() +
           ", myRelativeTargetDirectory='" + myRelativeTargetDirectory + '\'' +
           ", myFileName='" + myFileName + '\'' +
           '}';
  }
}
