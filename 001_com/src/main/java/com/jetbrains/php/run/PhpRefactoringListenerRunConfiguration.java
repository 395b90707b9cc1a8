package com.jetbrains.php.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RefactoringListenerProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.refactoring.listeners.RefactoringElementListener;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A PHP run configuration whose stored paths follow the files and folders they name when a refactoring moves or
 * renames them: each path of {@link #getPathsToUpdate()} that names the element, or a file under it, is rewritten.
 */
public abstract class PhpRefactoringListenerRunConfiguration<S extends PhpRunConfigurationSettings> extends PhpRunConfiguration<S>
  implements RefactoringListenerProvider {

  protected PhpRefactoringListenerRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  /**
   * The stored paths to keep up with refactorings; subclasses add theirs to the list the base gives (the working
   * directory).
   */
  protected @NotNull List<PhpRefValue<String>> getPathsToUpdate() {
    // A new list on each call, so a subclass can add its paths without changing any other caller's
    // list.
    final List<PhpRefValue<String>> paths = new ArrayList<>();
    paths.add(new PhpRefValue<>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getWorkingDirectory();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().setWorkingDirectory(newValue);
      }
    });
    return paths;
  }

  @Override
  public @Nullable RefactoringElementListener getRefactoringElementListener(PsiElement element) {
    // Only files and folders with a virtual file have a path. Any other element goes to the
    // element listener.
    final String oldPath = getPath(element);
    if (oldPath == null) return getRefactoringPsiElementListener(element);
    // Collected now, while the stored values still match the old path; the listener rewrites only
    // these.
    final List<PhpRefValue<String>> affected = new ArrayList<>();
    for (PhpRefValue<String> ref : getPathsToUpdate()) {
      final String value = ref.getValue();
      // Compared in '/' form, because stored values may use the system separator. Not strict: a
      // value equal to the old path counts, as does one under it.
      if (value != null && FileUtil.isAncestor(oldPath, FileUtil.toSystemIndependentName(value), false)) {
        affected.add(ref);
      }
    }
    if (affected.isEmpty()) return getRefactoringPsiElementListener(element);
    return new RefactoringElementListener() {
      @Override
      public void elementMoved(PsiElement newElement) {
        update(newElement);
      }

      @Override
      public void elementRenamed(PsiElement newElement) {
        update(newElement);
      }

      private void update(PsiElement newElement) {
        final String newPath = getPath(newElement);
        // The new element has no path: the stored paths are left as they were.
        if (newPath == null) return;
        for (PhpRefValue<String> ref : affected) {
          final String value = FileUtil.toSystemIndependentName(ref.getValue());
          // For example, old "/p/src", new "/p/lib", value "/p/src/a.php" gives "/p/lib" +
          // "/a.php". It is stored back with the system separator.
          ref.setValue(FileUtil.toSystemDependentName(newPath + value.substring(oldPath.length())));
        }
      }
    };
  }

  /**
   * The listener for a refactoring of an element the configuration names otherwise than by path (a class or method it
   * runs), when no stored path names it: none by default.
   */
  protected @Nullable RefactoringElementListener getRefactoringPsiElementListener(@NotNull PsiElement oldElement) {
    return null;
  }

  /**
   * Null for an element that is not a file or folder, or that has no virtual file.
   */
  private static @Nullable String getPath(PsiElement element) {
    final VirtualFile file = element instanceof PsiFileSystemItem ? ((PsiFileSystemItem)element).getVirtualFile() : null;
    return file != null ? file.getPath() : null;
  }

  /**
   * A value stored in the settings, read and written through the settings' own accessors.
   */
  public abstract static class PhpRefValue<T> {
    public abstract @Nullable T getValue();

    public abstract void setValue(@Nullable T newValue);
  }
}
