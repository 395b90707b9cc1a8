package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The location of a test method as run in a test class (the class may inherit the method), with the data set it ran with.
 */
public class PhpMethodLocation extends PhpPsiLocationWithDataSet<Method> {
  /**
   * The class the test ran in, which may be a subclass of the class that declares the method.
   */
  private final @NotNull PhpClass myContainingClass;

  public PhpMethodLocation(@NotNull Project project, @NotNull Method method, @NotNull PhpClass containingClass, @Nullable String dataSet) {
    super(project, method, dataSet);
    myContainingClass = containingClass;
  }

  public @NotNull PhpClass getContainingClass() {
    return myContainingClass;
  }

  /**
   * The file of the method's declaration, which can differ from the containing class's file for an
   * inherited test. Null when that file is not on disk.
   */
  public @Nullable VirtualFile getVirtualFile() {
    return getPsiElement().getContainingFile().getVirtualFile();
  }
}
