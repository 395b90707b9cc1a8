package com.jetbrains.php.lang.intentions.generators;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generated accessor of a field: the method made from the accessor template (not yet in the class), its doc comment,
 * the class it is meant for and its kind.
 */
public final class PhpAccessorMethodData {
  public enum Type {
    GETTER, SETTER, FLUENT_SETTER
  }

  private final Field myClassField;
  private final PhpClass myTargetClass;
  /**
   * Null when the accessor has no doc comment. It is the only optional part.
   */
  private final @Nullable PhpDocComment myDocComment;
  private final Method myMethod;
  private final Type myAccessorType;

  public PhpAccessorMethodData(@NotNull Field classField, @NotNull PhpClass targetClass, @Nullable PhpDocComment docComment,
                               @NotNull Method method, @NotNull Type accessorType) {
    // References are kept as given, so later changes to the method element show through getMethod.
    myClassField = classField;
    myTargetClass = targetClass;
    myDocComment = docComment;
    myMethod = method;
    myAccessorType = accessorType;
  }

  public @NotNull Field getClassField() {
    return myClassField;
  }

  public @NotNull PhpClass getTargetClass() {
    return myTargetClass;
  }

  public @Nullable PhpDocComment getDocComment() {
    return myDocComment;
  }

  public @NotNull Method getMethod() {
    return myMethod;
  }

  public @NotNull Type getAccessorType() {
    return myAccessorType;
  }

  /** What completion offers the accessor under: its method's name. */
  public @NotNull String getCompletionLookupString() {
    // Two accessors whose methods have the same name share a lookup string.
    return myMethod.getName();
  }
}
