package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Dialog presenter for introduce variable: the variables declared around the selection are occupied; a name that is
 * not an identifier keeps the dialog open, an occupied one is a conflict the user may accept.
 */
public class PhpIntroduceVariablePresenter
  extends PhpIntroduceBasePresenter<PhpIntroduceVariableDialog, PhpIntroduceVariableSettings, PhpIntroduceVariableHandler>
  implements PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceVariableDialog> {
  /** The variables declared around the selection: occupied names, and what the suggested names avoid. */
  private final Set<? extends PhpNamedElement> myOccupiedElements;

  public PhpIntroduceVariablePresenter(PhpIntroduceVariableDialog display,
                                       PhpIntroduceVariableHandler refactoringHandler,
                                       PhpIntroduceContext introduceContext) {
    super(display, refactoringHandler, introduceContext);
    // Computed once and shared by the name suggestions and the base presenter.
    myOccupiedElements = PhpIntroduceVariableHandler.getOccupiedElements(introduceContext);
    handleDeclarations(myOccupiedElements);
  }

  @Override
  protected void initDisplay() {
    // The embed choice is offered only where the context allows it.
    myDisplay.setData(myIntroduceContext.getOccurrencesCount(),
                      new PhpIntroduceVariableNameSuggestionProvider(myIntroduceContext, myOccupiedElements).getSuggestedNames(),
                      this, PhpRefactoringUtil.isEmbedVariableAllowed(myIntroduceContext));
  }

  @Override
  public PhpIntroduceVariableSettings getSettings() {
    // The dialog is the settings, so the refactoring reads whatever the user left in it.
    return myDisplay;
  }

  @Override
  public @NotNull Pair<Boolean, @Nls String> validate(PhpIntroduceVariableDialog display) {
    String name = display.getName();
    // FALSE keeps the dialog open. This check runs first, so a name that is not an identifier
    // reports that and not a conflict.
    if (!PhpLangUtil.isPhpIdentifier(name)) {
      return new Pair<>(Boolean.FALSE, PhpBundle.message("refactoring.extract.base.validator.not.valid.identifier", name));
    }
    if (myOccupiedNames.contains(name)) {
      // TRUE with a message: the user is warned about the clash but may still go on.
      return new Pair<>(Boolean.TRUE, PhpBundle.message("refactoring.extract.variable.conflict.already.exists", name));
    }
    return EVERYTHING_IS_OK;
  }
}
