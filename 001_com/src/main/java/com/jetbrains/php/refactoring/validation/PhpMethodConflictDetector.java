package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpNameUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds clashes of a method name in a class: an invalid identifier, or another method of the class (its own or
 * inherited) under the name. A method being renamed does not clash with itself.
 */
public class PhpMethodConflictDetector implements PhpNameConflictDetector {
  private final PhpClass myClass;
  private final Method myMethod;

  /** For a method that is added to the class. */
  public PhpMethodConflictDetector(@Nullable PhpClass containingClass) {
    myClass = containingClass;
    myMethod = null;
  }

  /** For a method of its class that gets a new name. */
  public PhpMethodConflictDetector(@NotNull Method method) {
    myClass = method.getContainingClass();
    myMethod = method;
  }

  @Override
  public @NlsContexts.DialogMessage @Nullable String findConflicts(@NotNull String newName) {
    // Validity is checked first, so an invalid name is reported even when there is no class.
    if (!PhpNameUtil.isValidFunctionName(newName)) {
      return PhpBundle.message("validation.invalid.identifier", newName);
    }
    // Without a class, only the identifier rule applies.
    if (myClass == null) return null;
    Method existing = myClass.findMethodByName(newName);
    // This is an identity test. A renamed method finding itself is no clash. For an added method,
    // myMethod is null, so any method found clashes.
    if (existing != null && existing != myMethod) {
      return RefactoringBundle.message("method.0.is.already.defined.in.the.1", newName, RefactoringUIUtil.getDescription(myClass, false));
    }
    return null;
  }
}
