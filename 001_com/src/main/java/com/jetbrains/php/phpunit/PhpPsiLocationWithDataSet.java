package com.jetbrains.php.phpunit;

import com.intellij.execution.PsiLocation;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The location of a PHPUnit test run with one data set of its data provider (none: the test as a whole).
 */
public class PhpPsiLocationWithDataSet<E extends PsiElement> extends PsiLocation<E> {
  /**
   * Null runs every data set. Otherwise it holds a name as the producer builds it, such as "#0" or
   * a string key.
   */
  private final @Nullable String myDataSet;

  public PhpPsiLocationWithDataSet(@NotNull Project project, @NotNull E element, @Nullable String dataSet) {
    super(project, element);
    myDataSet = dataSet;
  }

  public @Nullable String getDataSet() {
    return myDataSet;
  }
}
