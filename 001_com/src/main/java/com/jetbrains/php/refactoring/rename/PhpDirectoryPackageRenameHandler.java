/*
 * Renames a directory that stands for a PHP namespace by moving it with a directory-move
 * processor. The target is the directory's current parent, under the short form of the new
 * qualified name. The namespace for a directory is built from PSR-based namespace suggestions
 * together with the directory's files. New names are checked against the project's current PHP
 * language level, and no package-prefix occurrences are ever reported.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.move.moveClassesOrPackages.MoveDirectoryWithClassesProcessor;
import com.intellij.refactoring.rename.DirectoryAsPackageRenameHandlerBase;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassDeclarationInfo;
import com.jetbrains.php.roots.PhpNamespaceByPsrProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDirectoryPackageRenameHandler extends DirectoryAsPackageRenameHandlerBase<PhpNamespace>
{
  @Override
  protected VirtualFile[] occursInPackagePrefixes(final PhpNamespace aPackage)
  {
    // This always returns an empty array, so the base handler sees no package prefixes for any
    // namespace.
    return VirtualFile.EMPTY_ARRAY;
  }

  @Override
  protected boolean isIdentifier(final String newName, final Project project)
  {
    // Validity depends on the language level currently set for the project, not on the name alone.
    return PhpNameUtil.isValidNamespaceName(newName, PhpLanguageLevel.current(project));
  }

  @Override
  protected String getQualifiedName(final PhpNamespace aPackage)
  {
    return aPackage.getFQN();
  }

  @Override
  @Nullable
  protected PhpNamespace getPackage(final PsiDirectory psiDirectory)
  {
    // With no suggested namespace, the directory is not treated as a namespace, and null is
    // returned.
    final List<String> namespaces = PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(psiDirectory);
    if (namespaces.isEmpty()) {
      return null;
    }

    PsiElement[] psiDirectoryChildren = psiDirectory.getChildren();
    List<PhpNamespace> namespaceList = new ArrayList<PhpNamespace>();
    // Only direct children that are files count; subdirectories and other children are skipped.
    for (Object it : psiDirectoryChildren) {
      if (it instanceof PsiFile) {
        // Only the first suggested namespace is used, and it is looked up in each file of the
        // directory.
        namespaceList.add(PhpMoveClassDeclarationInfo.getNamespaceByFqn((PsiFile) it, namespaces.iterator().next()));
      }
    }
    // The first file's namespace is returned; a directory with no files gives null even when
    // namespaces were suggested.
    return namespaceList.isEmpty() ? null : namespaceList.iterator().next();
  }

  @Override
  protected BaseRefactoringProcessor createProcessor(final String newQName,
                                                     final Project project,
                                                     final PsiDirectory[] dirsToRename,
                                                     final boolean searchInComments,
                                                     final boolean searchInNonJavaFiles)
  {
    // No target directory is passed to the constructor; getTargetDirectory below supplies one for
    // each renamed directory.
    return new MoveDirectoryWithClassesProcessor(project, dirsToRename, null, searchInComments, searchInNonJavaFiles, false, null) {
      @NotNull
      @Override
      public TargetDirectoryWrapper getTargetDirectory(final PsiDirectory dir)
      {
        // The directory stays under its current parent and takes the name that
        // StringUtil.getShortName returns for the new qualified name, which is the part after the
        // last '.'; a name with no '.' is used whole.
        return new TargetDirectoryWrapper(dir.getParentDirectory(), StringUtil.getShortName(newQName));
      }

      @Override
      protected String getTargetName()
      {
        return newQName;
      }

      @NotNull
      @Override
      protected String getCommandName() {
        // Renaming one directory uses the singular command name, and renaming several uses the
        // plural.
        final String name = dirsToRename.length == 1 ? "rename.directory.command.name" : "rename.directories.command.name";
        return RefactoringBundle.message(name);
      }
    };
  }
}
