package com.jetbrains.php.refactoring.introduce.introduceParameter;

import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariablePresenter;

/** Dialog presenter for introduce parameter: the variables of the function, its parameters among them, are occupied. */
public class PhpIntroduceParameterPresenter extends PhpIntroduceVariablePresenter {
  public PhpIntroduceParameterPresenter(PhpIntroduceParameterDialog display,
                                        PhpIntroduceParameterHandler refactoringHandler,
                                        PhpIntroduceContext introduceContext) {
    // Validation, name suggestions and occupied names all come from the variable presenter.
    super(display, refactoringHandler, introduceContext);
  }
}
