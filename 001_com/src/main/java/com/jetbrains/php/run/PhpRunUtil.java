/*
 * Static helpers for PHP run configurations. Validation methods throw RuntimeConfigurationError,
 * with quick fixes for a missing server or invalid interpreter settings. Lookups of local files
 * and directories go through LocalFileSystem with optional refresh, and the find methods return
 * null for blank paths; the isValid variants are built on them. The class also compares paths
 * after normalizing them, logs process output at debug level and detects PHP scratch files.
 */
package com.jetbrains.php.run;

import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.lang.LanguageUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.config.servers.PhpServersConfigurable;
import com.jetbrains.php.lang.PhpLanguage;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRunUtil {
  private static final Logger LOG = Logger.getInstance(PhpRunUtil.class);

  private PhpRunUtil() {
  }

  /**
   * Check that run configuration has generated name
   * @param configuration configuration
   * @return true if configuration has generated name
   */
  public static boolean isGeneratedName(@NotNull LocatableConfiguration configuration) {
    // Objects.equals makes two null names count as generated as well.
    return Objects.equals(configuration.getName(), configuration.suggestedName());
  }

  @NotNull
  public static PhpServer checkServerConfigurationByServerName(@NotNull Project project, @Nullable String serverName)
    throws RuntimeConfigurationException {
    // There are three outcomes: no name fails at once; an unknown name fails with a quick fix that
    // opens the server settings; a found server runs its own check, which may throw, before it is
    // returned.
    if (serverName == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("RunConfigurationEditor.error.server.is.not.selected"));
    }

    PhpProjectConfigurationFacade projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(project);
    PhpServer server = projectConfigurationFacade.findServer(serverName);
    if (server == null) {
      final Runnable quickFix = () -> ShowSettingsUtil.getInstance().editConfigurable(project, new PhpServersConfigurable(project));
      throw new RuntimeConfigurationError(PhpBundle.message("RunConfigurationEditor.error.server.is.not.exist", serverName), quickFix);
    }
    else {
      server.checkConfiguration(project);
    }
    return server;
  }

  public static void checkCommandLineSettings(@NotNull Project project, @NotNull PhpCommandLineSettings commandLineSettings) throws RuntimeConfigurationError {
    checkCommandLineSettings(project, commandLineSettings, null);
  }

  public static void checkCommandLineSettings(@NotNull Project project, @NotNull PhpCommandLineSettings commandLineSettings, @Nullable String interpreterId)
    throws RuntimeConfigurationError {
    String workingDirectory = commandLineSettings.getWorkingDirectory();
    // An empty or null working directory passes; only a non-empty path that is not an existing
    // directory fails.
    if (StringUtil.isNotEmpty(workingDirectory) && !isValidDirectoryPath(workingDirectory)) {
      throw new RuntimeConfigurationError(PhpBundle.message("working.directory.invalid", workingDirectory));
    }
    // A non-empty message from the interpreter check is logged at debug level, extended with a
    // hint to press fix, and thrown with a fix that opens the PHP project settings; an empty
    // message means the settings are valid.
    String message = PhpCommandSettingsBuilder.validate(project, interpreterId);

    if (StringUtil.isNotEmpty(message)) {
      LOG.debug(message);
      message += " " + PhpBundle.message("validation.press.fix.to.edit.project.configuration");
      throw new RuntimeConfigurationError(message, PhpProjectConfigurable.createFix(project));
    }
  }

  public static void attachProcessOutputDebugDumper(@NotNull ProcessHandler processHandler) {
    // The listener is added only if debug logging is on at call time, and each event checks again,
    // so nothing is logged once debug is switched off.
    if (LOG.isDebugEnabled()) {
      processHandler.addProcessListener(new ProcessListener() {
        @Override
        public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Output: " + event.getText().trim());
          }
        }
      });
    }
  }

  @Nullable
  public static PsiFile findPsiFile(@NotNull Project project, @Nullable String path, boolean refreshVirtualFileSystem) {
    VirtualFile virtualFile = findFile(path, refreshVirtualFileSystem);
    if (virtualFile != null) {
      return PsiManager.getInstance(project).findFile(virtualFile);
    }
    return null;
  }

  @Nullable
  public static PsiFile findPsiFile(@NotNull Project project, @Nullable String path) {
    return findPsiFile(project, path, false);
  }

  @Nullable
  public static VirtualFile findFile(@Nullable String path, boolean refreshVirtualFileSystem) {
    if (StringUtil.isEmptyOrSpaces(path)) {
      return null;
    }
    // With refresh set, the file system is refreshed for the path before the lookup, so files
    // created outside the IDE since the last refresh are seen; otherwise only files already known
    // are found.
    VirtualFile virtualFile = refreshVirtualFileSystem
                              ? LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
                              : LocalFileSystem.getInstance().findFileByPath(path);
    // Directories count as not found here; findFileOrDirectory accepts both.
    return virtualFile == null || virtualFile.isDirectory() ? null : virtualFile;
  }

  @Nullable
  public static VirtualFile findFile(@Nullable String path) {
    return findFile(path, false);
  }

  /**
   * Same lookup as findFile without the directory filter; it returns null for blank or unknown
   * paths.
   */
  public static VirtualFile findFileOrDirectory(@Nullable String path, boolean refreshVirtualFileSystem) {
    if (StringUtil.isEmptyOrSpaces(path)) {
      return null;
    }
    VirtualFile virtualFile = refreshVirtualFileSystem
                              ? LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
                              : LocalFileSystem.getInstance().findFileByPath(path);
    return virtualFile;
  }

  public static boolean isValidFilePath(@Nullable String path, boolean refreshVirtualFileSystem) {
    return path != null && findFile(path, refreshVirtualFileSystem) != null;
  }

  public static boolean isValidFilePath(@Nullable String path) {
    return isValidFilePath(path, false);
  }

  public static boolean isValidFileOrDirectoryPath(@Nullable String path) {
    return path != null && findFileOrDirectory(path, false) != null;
  }

  @Nullable
  public static VirtualFile findDirectory(@Nullable String path) {
    if (StringUtil.isEmptyOrSpaces(path)) {
      return null;
    }
    // No refresh is done here, so only directories already known to the virtual file system are
    // found.
    VirtualFile virtualDir = LocalFileSystem.getInstance().findFileByPath(path);
    return virtualDir == null || !virtualDir.isDirectory() ? null : virtualDir;
  }

  public static boolean isValidDirectoryPath(@Nullable String path) {
    return path != null && findDirectory(path) != null;
  }

  public static boolean isFilePathEquals(@Nullable String filePath1, @Nullable String filePath2) {
    // If either path is null the result is false, even when both are null.
    return filePath1 != null && filePath2 != null && FileUtil.pathsEqual(normalizePath(filePath1), normalizePath(filePath2));
  }

  private static String normalizePath(@NotNull String filePath) {
    // Strips any URL protocol prefix, switches to forward slashes and trims one trailing slash, so
    // C:\a\b\ and C:/a/b compare equal.
    return StringUtil.trimEnd(FileUtil.toSystemIndependentName(VirtualFileManager.extractPath(filePath)), "/");
  }

  public static boolean isPhpScratch(@NotNull Project project, @NotNull VirtualFile file) {
    // True only for a scratch file whose language, as resolved for the project, is PHP.
    return ScratchUtil.isScratch(file) && LanguageUtil.getLanguageForPsi(project, file) == PhpLanguage.INSTANCE;
  }

}
