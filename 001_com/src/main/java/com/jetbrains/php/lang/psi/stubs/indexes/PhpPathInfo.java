package com.jetbrains.php.lang.psi.stubs.indexes;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/**
 * A path that a test covers (or that names a test): a class, a method of a class, or the methods of a
 * class with a given access ("public", "protected", "private"), or, inverted, the ones without it.
 * Unused parts are empty.
 */
public final class PhpPathInfo {
  private final @NotNull String myClassFQN;
  private final @NotNull String myMethodName;
  private final @NotNull String myAccess;
  private final boolean myInverseAccess;

  /**
   * No part may be null; an empty string marks a part that is not used.
   */
  public PhpPathInfo(@NotNull String classFQN, @NotNull String methodName, @NotNull String access, boolean inverseAccess) {
    myClassFQN = classFQN;
    myMethodName = methodName;
    myAccess = access;
    myInverseAccess = inverseAccess;
  }

  public static @NotNull PhpPathInfo byClass(@NotNull String classFQN) {
    return new PhpPathInfo(classFQN, "", "", false);
  }

  public static @NotNull PhpPathInfo byMethod(@NotNull String classFQN, @NotNull String methodName) {
    return new PhpPathInfo(classFQN, methodName, "", false);
  }

  public static @NotNull PhpPathInfo byAccess(@NotNull String classFQN, @NotNull String access, boolean inverseAccess) {
    return new PhpPathInfo(classFQN, "", access, inverseAccess);
  }

  public @NotNull String getClassFQN() {
    return myClassFQN;
  }

  public @NotNull String getMethodName() {
    return myMethodName;
  }

  public @NotNull String getAccess() {
    return myAccess;
  }

  public boolean isInverseAccess() {
    return myInverseAccess;
  }

  @Override
  public boolean equals(Object o) {
    // All four parts take part in equality, so "<public>" and "<!public>" on the same class are
    // different paths.
    return o instanceof PhpPathInfo that && myInverseAccess == that.myInverseAccess && myClassFQN.equals(that.myClassFQN) &&
           myMethodName.equals(that.myMethodName) && myAccess.equals(that.myAccess);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myClassFQN, myMethodName, myAccess, myInverseAccess);
  }

  @Override
  public String toString() {
    // Examples: "A", "A::foo", "A::<public>", and "A::<!public>" when the access is inverted.
    return myClassFQN + (myMethodName.isEmpty() ? "" : "::" + myMethodName) + (myAccess.isEmpty() ? "" : (myInverseAccess ? "::<!" : "::<") + myAccess + ">");
  }
}
