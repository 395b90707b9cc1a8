/*
 * Guesses a directory's namespace from its siblings in the parent directory. For a sibling
 * directory, the namespace found from its files is cut back to its parent. For a sibling file, its
 * declared namespace is taken as it is. If exactly one candidate parent namespace remains, the
 * directory's own name is appended to it. The scan stops early after five sibling directories or
 * as soon as candidates disagree.
 */
package com.jetbrains.php.roots;

import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceByParentDirContentsProvider implements PhpNamespaceProvider {

  public static final PhpNamespaceProvider INSTANCE = new PhpNamespaceByParentDirContentsProvider();
  /**
   * Caps how many sibling directories are inspected, since each inspection reads that directory's
   * files.
   */
  private static final int MAX_VISITED_DIRS = 5;

  @Override
  public @NotNull List<String> suggestNamespaces(@NotNull PsiDirectory currentDir) {
    PsiDirectory parentDirectory = currentDir.getParentDirectory();
    if (parentDirectory != null) {
      Set<String> possibleParentNamespaces = new HashSet<>();
      ProjectFileIndex fileIndex = ProjectRootManager.getInstance(currentDir.getProject()).getFileIndex();
      int visitedDirsCount = 0;
      for (final PsiElement siblingOfCurrentDir : parentDirectory.getChildren()) {
        // Only siblings that the project file index reports as in the project are considered.
        if (siblingOfCurrentDir instanceof PsiFileSystemItem fileOrDir && fileIndex.isInProject(fileOrDir.getVirtualFile())) {
          String suggestedNamespace;
          // The current directory and directories named vendor take neither branch, so they add no
          // candidate.
          if (!siblingOfCurrentDir.equals(currentDir) && siblingOfCurrentDir instanceof PsiDirectory dir && !dir.getName().equals("vendor")) {
            // The files provider returns at most one namespace, from the first PHP file it finds;
            // getOnlyItem gives null when it found none.
            suggestedNamespace = ContainerUtil.getOnlyItem(PhpNamespaceByFilesProvider.INSTANCE.suggestNamespaces(dir));
            visitedDirsCount++;
            // it can be a multi-level namespace, so let's believe it's OK
            if (suggestedNamespace != null) {
              // A sibling namespace such as App\Models implies the shared parent App, which is
              // what gets collected.
              possibleParentNamespaces.add(PhpLangUtil.getParentQualifiedName(suggestedNamespace));
            }
          }
          else if (siblingOfCurrentDir instanceof PsiFile file) {
            suggestedNamespace = PhpNamespaceByFilesProvider.extractNamespace(file);
            // A file next to the current directory declares the parent's namespace directly;
            // non-PHP files give null and add nothing.
            ContainerUtil.addIfNotNull(possibleParentNamespaces, suggestedNamespace);
          }
          // Once two candidates exist, no single one can be chosen, so scanning further siblings
          // cannot change the result.
          if (visitedDirsCount >= MAX_VISITED_DIRS || possibleParentNamespaces.size() > 1) break;
        }
      }
      String commonNamespace = ContainerUtil.getOnlyItem(possibleParentNamespaces);
      if (commonNamespace != null) {
        // the directory itself should be last segment in namespace
        String fqn = commonNamespace + "\\" + currentDir.getName();
        return new SmartList(PhpLangUtil.toPresentableFQN(fqn));
      }
    }
    return Collections.emptyList();
  }
}
