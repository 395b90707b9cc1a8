/*
 * Translates between diagram elements and the string keys the diagram framework stores for them.
 * An element's key is its fully qualified name from PhpUmlUtil, and a null element has no key.
 * Resolving a key tries the PHP index for a class, then for an interface, and then treats the key
 * as a path to a PSI directory.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlVfsResolver implements DiagramVfsResolver<PsiElement> {
  @Override
  public String getQualifiedName(@Nullable PsiElement element) {
    return element != null ? PhpUmlUtil.getFQN(element) : null;
  }

  @Override
  @Nullable
  public PsiElement resolveElementByFQN(@NotNull final String fqn, @NotNull final Project project) {
    // Index and PSI access need a read lock. While indexing is running the index cannot be
    // queried, so this returns null rather than waiting.
    return ReadAction.compute(() -> {
      PhpIndex phpIndex = PhpIndex.getInstance(project);
      if (DumbService.isDumb(project)) {
        return null;
      }

      Collection<PhpClass> classesByFQN = phpIndex.getClassesByFQN(fqn);
      if (!classesByFQN.isEmpty()) {
        // Several definitions can share one FQN; only the first one the index returns is used.
        return classesByFQN.iterator().next();
      }

      Collection<PhpClass> interfacesByFQN = phpIndex.getInterfacesByFQN(fqn);
      if (!interfacesByFQN.isEmpty()) {
        return interfacesByFQN.iterator().next();
      }

      // The key names no type, so it is taken as a path. Unit tests look it up in the temp file
      // system instead of the local disk.
      VirtualFile toFind = ApplicationManager.getApplication().isUnitTestMode() ? TempFileSystem.getInstance().findFileByPath(fqn)
                                                                                : LocalFileSystem.getInstance().findFileByPath(fqn);
      return toFind != null ? PsiManager.getInstance(project).findDirectory(toFind) : null;
    });
  }
}
