package com.jetbrains.php.refactoring.move.function;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.refactoring.move.PhpMoveNamedElementToClassDialog;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for the class the functions move into (as its methods); an interface, which holds no bodies, is not offered.
 */
public class PhpMoveFunctionToClassDialog extends PhpMoveNamedElementToClassDialog {
  public PhpMoveFunctionToClassDialog(@NotNull Collection<Function> functions) {
    // Needs at least one function: the project is taken from the first one.
    super(functions.iterator().next().getProject(), PhpMoveFunctionDelegate.getRefactoringNameText(),
          PhpBundle.message("refactoring.move.method.label.text.field"), aClass -> !aClass.isInterface());
  }
}
