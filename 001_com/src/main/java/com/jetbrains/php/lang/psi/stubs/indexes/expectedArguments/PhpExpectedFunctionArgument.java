package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * A value that a function expects at one of its arguments (as the meta files or
 * attributes declare it): a constant, a class constant, a scalar ... The order sorts the values
 * of one argument; a flag value may be combined with others by "|"; values of a named argument
 * set are registered once and shared.
 */
public abstract class PhpExpectedFunctionArgument {
  private final int myArgumentIndex;
  private final int myOrder;
  private final @Nullable String myArgumentSet;
  private final boolean myFlag;
  private final boolean myFromAttribute;

  /**
   * The order only sorts the values; equality does not use it.
   */
  protected PhpExpectedFunctionArgument(int argumentIndex, int order, @Nullable String argumentSet, boolean flag, boolean fromAttribute) {
    myArgumentIndex = argumentIndex;
    myOrder = order;
    myArgumentSet = argumentSet;
    myFlag = flag;
    myFromAttribute = fromAttribute;
  }

  public int getArgumentIndex() {
    return myArgumentIndex;
  }

  public int getOrder() {
    return myOrder;
  }

  public @Nullable String getArgumentSet() {
    return myArgumentSet;
  }

  public boolean isFlag() {
    return myFlag;
  }

  public boolean isFromAttribute() {
    return myFromAttribute;
  }

  /** The element the value names (a constant, a class constant ...), null for a plain value. */
  public abstract @Nullable PhpNamedElement getNamedElement(@NotNull Project project);

  /** The value as it is written. */
  public abstract @NotNull String getValue();

  /** The value as it is compared with a key or name (a string without its quotes). */
  public @NotNull String getNormalizedValue() {
    // Subclasses that write quotes override this; by default the written value is used.
    return getValue();
  }

  /** Whether an actual argument is this value. */
  public abstract boolean matches(@NotNull PsiElement actualArgument);

  /** A new PSI element that writes this value. */
  public abstract @NotNull PsiElement createReference(Project project);

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PhpExpectedFunctionArgument that = (PhpExpectedFunctionArgument)o;
    // Two arguments that differ only in order are equal, so a value is kept once per position and
    // set.
    return myArgumentIndex == that.myArgumentIndex && myFlag == that.myFlag && myFromAttribute == that.myFromAttribute &&
           Objects.equals(myArgumentSet, that.myArgumentSet) && getValue().equals(that.getValue());
  }

  @Override
  public int hashCode() {
    // The hash uses only fields that equals also compares, so equal arguments always hash alike.
    return Objects.hash(getClass(), myArgumentIndex, myArgumentSet, getValue());
  }

  @Override
  public String toString() {
    return getValue();
  }
}
