package com.jetbrains.php.lang.psi.stubs.indexes;

import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Objects;

/**
 * A function or method registered as an exit point (the script ends when it is called, maybe only
 * with some argument values): its class (null for a function), name, namespace, whether an
 * attribute declares it, and the argument values it exits with (none: any call exits).
 */
public final class PhpExitPointFunctionData {
  private final @Nullable String myClassName;
  private final @NotNull String myFunctionName;
  private final @NotNull String myNamespaceFQN;
  private final boolean myFromAttribute;
  private final @NotNull Collection<PhpExpectedFunctionArgument> myExpectedFunctionArguments;

  public PhpExitPointFunctionData(@Nullable String className, @NotNull String functionName, @NotNull String namespaceFQN,
                                  boolean fromAttribute, @NotNull Collection<PhpExpectedFunctionArgument> expectedFunctionArguments) {
    myClassName = className;
    myFunctionName = functionName;
    myNamespaceFQN = namespaceFQN;
    myFromAttribute = fromAttribute;
    // The given collection is kept itself, so later changes to it also change equals.
    myExpectedFunctionArguments = expectedFunctionArguments;
  }

  public @Nullable String getClassName() {
    return myClassName;
  }

  public @NotNull String getFunctionName() {
    return myFunctionName;
  }

  public @NotNull String getNamespaceFQN() {
    return myNamespaceFQN;
  }

  public boolean fromAttribute() {
    return myFromAttribute;
  }

  public @NotNull Collection<PhpExpectedFunctionArgument> getExpectedFunctionArguments() {
    return myExpectedFunctionArguments;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpExitPointFunctionData that)) return false;
    // The argument collections compare with their own equals, so order counts for lists and not
    // for sets.
    return myFromAttribute == that.myFromAttribute && Objects.equals(myClassName, that.myClassName) &&
           myFunctionName.equals(that.myFunctionName) && myNamespaceFQN.equals(that.myNamespaceFQN) &&
           myExpectedFunctionArguments.equals(that.myExpectedFunctionArguments);
  }

  @Override
  public int hashCode() {
    // The arguments are left out; equal objects still hash alike, and data that differs only in
    // its arguments shares a hash.
    return Objects.hash(myClassName, myFunctionName, myNamespaceFQN, myFromAttribute);
  }
}
