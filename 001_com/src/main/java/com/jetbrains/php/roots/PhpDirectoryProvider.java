package com.jetbrains.php.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Suggests the folders (as paths) where the classes of a namespace belong.
 */
public interface PhpDirectoryProvider {
  /** Folders for the namespace, from the folder the user is in. */
  @NotNull
  List<String> suggestDirectories(@NotNull Project project, @NotNull VirtualFile contextDir, @NotNull String namespaceName);

  /**
   * Folders for the namespace, knowing that {@code fromDir} is the folder of {@code fromNamespace}; by default those
   * suggested from {@code fromDir} as the folder the user is in.
   */
  @NotNull
  default List<String> suggestDirectories(@NotNull Project project, @NotNull String toNamespaceName, @NotNull VirtualFile fromDir,
                                          @Nullable String fromNamespace) {
    // The default ignores fromNamespace and passes the target namespace last, after fromDir. The
    // two overloads take their arguments in different orders.
    return suggestDirectories(project, fromDir, toNamespaceName);
  }
}
