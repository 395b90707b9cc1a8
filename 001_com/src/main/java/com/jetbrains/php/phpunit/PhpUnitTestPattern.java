package com.jetbrains.php.phpunit;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One PHPUnit test to run: the test class, the method (none for the whole class), the file that holds it and the data
 * set (none for every set). Serialized as a "pattern" element of a run configuration's test patterns.
 */
@Tag("pattern")
public class PhpUnitTestPattern {
  /**
   * The empty defaults keep the class and file non-null when a stored pattern lacks those
   * attributes.
   */
  private @NotNull String myClassFqn = "";
  private @Nullable String myMethodName;
  private @NotNull String myContainingFileAbsolutePath = "";
  private @Nullable String myDataSet;

  /** For reading a stored pattern. */
  public PhpUnitTestPattern() {
  }

  public PhpUnitTestPattern(@NotNull String classFqn, @Nullable String methodName, @NotNull String containingFileAbsolutePath,
                            @Nullable String dataSet) {
    myClassFqn = classFqn;
    myMethodName = methodName;
    myContainingFileAbsolutePath = containingFileAbsolutePath;
    myDataSet = dataSet;
  }

  /** The pattern that runs the test method (all its data sets), or null when it is in no class or no file. */
  public static @Nullable PhpUnitTestPattern create(@NotNull Method method) {
    final PhpClass containingClass = method.getContainingClass();
    final PsiFile file = method.getContainingFile();
    final VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
    if (containingClass == null || virtualFile == null) return null;
    // The fully qualified class name is used, and a null data set means every set runs.
    return new PhpUnitTestPattern(containingClass.getFQN(), method.getName(), virtualFile.getPath(), null);
  }

  @Attribute("class")
  public @NotNull @NlsSafe String getClassFqn() {
    return myClassFqn;
  }

  public void setClassFqn(@NotNull String classFqn) {
    myClassFqn = classFqn;
  }

  @Attribute("method")
  public @Nullable @NlsSafe String getMethodName() {
    return myMethodName;
  }

  public void setMethodName(@Nullable String methodName) {
    myMethodName = methodName;
  }

  @Attribute("file")
  public @NotNull @NlsSafe String getContainingFileAbsolutePath() {
    return myContainingFileAbsolutePath;
  }

  public void setContainingFileAbsolutePath(@NotNull String containingFileAbsolutePath) {
    myContainingFileAbsolutePath = containingFileAbsolutePath;
  }

  @Attribute("data_set")
  public @Nullable @NlsSafe String getDataSet() {
    return myDataSet;
  }

  public void setDataSet(@Nullable String dataSet) {
    myDataSet = dataSet;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final PhpUnitTestPattern that = (PhpUnitTestPattern)o;
    // All four fields are compared, so patterns that differ only in data set are distinct. Paths
    // are compared as plain strings.
    return myClassFqn.equals(that.myClassFqn) &&
           Objects.equals(myMethodName, that.myMethodName) &&
           myContainingFileAbsolutePath.equals(that.myContainingFileAbsolutePath) &&
           Objects.equals(myDataSet, that.myDataSet);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myClassFqn, myMethodName, myContainingFileAbsolutePath, myDataSet);
  }

  @Override
  public String toString() {
    // Example: "FooTest::testSum with data set #2". The file path is left out.
    return myClassFqn + (myMethodName != null ? "::" + myMethodName : "") + (myDataSet != null ? " with data set " + myDataSet : "");
  }
}
