package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Puts files where an interpreter can read them, and makes the interpreter's command use them. This one is for a local
 * interpreter: the files go into the system's temporary folder and the command is left as it is. A remote interpreter's
 * plug-in supplies its own through {@link PhpRemoteInterpreterManager#getSdkFileTransfer}.
 */
public class PhpSdkFileTransfer {
  /**
   * Remembers which folders this instance made per project, so delete must be called on the same
   * instance that called createFile.
   */
  private final Map<Project, List<File>> myCreatedFolders = new ConcurrentHashMap<>();

  /** The transfer for an interpreter's data: its remote manager's for a remote one, else the local one. */
  public static @NotNull PhpSdkFileTransfer getSdkFileTransfer(@Nullable PhpSdkAdditionalData data) {
    if (data instanceof RemoteSdkAdditionalData) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      // When no remote interpreter manager is installed, a remote interpreter's data also gets the
      // local transfer.
      if (manager != null) return manager.getSdkFileTransfer(data);
    }
    // A new instance on every call, each with its own record of the folders it made.
    return new PhpSdkFileTransfer();
  }

  /**
   * Writes the text to {@code relativePath} inside a folder named {@code folderName} made for the project, and gives
   * the path the interpreter reads it at.
   */
  public @NotNull String createFile(@NotNull Project project, @NotNull String relativePath, @NotNull String content,
                                    @NotNull String folderName, int timeoutMillis) throws IOException, ExecutionException {
    // The file lands at <temp>/folderName/projectName/relativePath. For example, folder "phpunit",
    // project "shop" and relativePath "conf/a.xml" give <temp>/phpunit/shop/conf/a.xml.
    File folder = new File(FileUtil.getTempDirectory(), folderName + File.separator + project.getName());
    File file = new File(folder, relativePath);
    File parent = file.getParentFile();
    if (parent != null) Files.createDirectories(parent.toPath());
    // An existing file at that path is overwritten.
    Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    myCreatedFolders.computeIfAbsent(project, p -> new CopyOnWriteArrayList<>()).add(folder);
    return file.getPath();
  }

  /** Removes what {@link #createFile} made for the project. */
  public void delete(@NotNull Project project, int timeoutMillis, boolean async) throws ExecutionException {
    List<File> folders = myCreatedFolders.remove(project);
    // Returns at once when this instance made nothing for the project.
    if (folders == null) return;
    for (File folder : folders) {
      // Stops at the first folder that cannot be removed, with an ExecutionException naming it.
      if (!FileUtil.delete(folder)) throw new ExecutionException("Cannot delete " + folder);
    }
  }

  /** Makes the command read the transferred files; a local interpreter reads them where they are. */
  public void updateCommand(@NotNull PhpCommandSettings command) {
  }
}
