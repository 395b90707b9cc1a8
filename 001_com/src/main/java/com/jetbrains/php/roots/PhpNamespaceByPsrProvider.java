/*
 * Derives namespaces from source roots. A directory under a root gets the root's prefix, followed
 * by its relative path with slashes turned into backslashes. suggestNamespaces collects one such
 * name per matching configured source folder across all modules and returns them sorted.
 * suggestNamespaceWithPsrRootsDetection uses the roots found by the detector instead. It accepts
 * only roots inside a module content entry and returns the first match. Both rely on
 * suggestNamespace and getRelativeDirectory for the path arithmetic.
 */
package com.jetbrains.php.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNamespaceByPsrProvider implements PhpNamespaceProvider {

  public static final PhpNamespaceProvider INSTANCE = new PhpNamespaceByPsrProvider();

  private PhpNamespaceByPsrProvider() {
  }

  @Override
  public @NotNull List<String> suggestNamespaces(@NotNull PsiDirectory directory) {
    Project project = directory.getProject();
    Module[] modules = ModuleManager.getInstance(project).getModules();
    List<String> namespaces = new SmartList<>();
    for (Module module: modules) {
      ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
      for (ContentEntry entry: contentEntries) {
        SourceFolder[] sourceFolders = entry.getSourceFolders();
        for (SourceFolder folder: sourceFolders) {
          // A null folder file is treated as no match, so folders that don't resolve are skipped.
          String namespace = suggestNamespace(directory.getVirtualFile().getPath(), PhpDirectoryByPsrProvider.getFolderPrefix(folder), folder.getFile());
          if (namespace != null) {
            namespaces.add(namespace);
          }
        }
      }
    }
    // A directory under several nested source folders yields one name per folder; sorting makes
    // their order independent of module and folder iteration.
    ContainerUtil.sort(namespaces);
    return namespaces;
  }

  public static @Nullable String suggestNamespaceWithPsrRootsDetection(@NotNull PsiDirectory directory) {
    Project project = directory.getProject();
    Set<PhpSourceRootTemplate> roots = PhpPsrNamespaceRootDetector.findSourceRoots(project);
    for (Module module: ModuleManager.getInstance(project).getModules()) {
      for (ContentEntry entry: ModuleRootManager.getInstance(module).getContentEntries()) {
        VirtualFile file = entry.getFile();
        // Content entries without a resolved root file are skipped.
        if (file != null) {
          for (PhpSourceRootTemplate root: roots) {
            // the detected source root must lie within the content entry's root
            if (FileUtil.isAncestor(file.getPath(), root.getSourcePath(), false)) {
              // suggest namespace
              String namespace = suggestNamespace(directory.getVirtualFile().getPath(), root.getPrefix(),
                                                  VirtualFileManager.getInstance().findFileByUrl(root.getSourceUrl()));
              // The first match wins, in the order of modules, then entries, then detected roots.
              if (namespace != null) {
                return namespace;
              }
            }
          }
        }
      }
    }
    return null;
  }

  private static @Nullable String suggestNamespace(@NotNull String directory, @NotNull String prefix, @Nullable VirtualFile file) {
    // This is a path-prefix check; getRelativeDirectory then also rejects any relative path that
    // climbs out of the root.
    if (file != null && FileUtil.startsWith(directory, file.getPath())) {
      String directoryRelative = getRelativeDirectory(file, directory);
      if (directoryRelative == null) return null;
      StringBuilder path = new StringBuilder();
      // Example: root /p/src with prefix App gives App\Models\User for /p/src/Models/User, and
      // plain App for /p/src itself. No trailing backslash is added when the relative part is
      // empty.
      if (StringUtil.isNotEmpty(prefix)) {
        path.append(prefix);
        if (StringUtil.isNotEmpty(directoryRelative)) {
          path.append("\\");
        }
      }
      path.append(StringUtil.replace(directoryRelative, "/", "\\"));
      return path.toString();
    }
    return null;
  }

  private static @Nullable String getRelativeDirectory(@NotNull VirtualFile file, @NotNull String directory) {
    final String directoryRelative = FileUtil.getRelativePath(file.getPath(), directory, '/');
    // A relative path starting with .. means the directory lies outside the root, so no namespace
    // is produced.
    if (directoryRelative == null || directoryRelative.startsWith("..")) return null;
    // The root itself comes back as ".", which is mapped to empty so no extra segment is appended.
    return directoryRelative.equals(".") ? "" : directoryRelative;
  }
}
