/*
 * Presenter for the introduce-field dialog. It registers the fields already declared in the scope,
 * along with the predefined dynamic field names, validates the name the user enters, and fills the
 * display with name suggestions and flags for the allowed init places and options. The display
 * also serves as the settings object, so the user's choices are read straight from it.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceRefactoringHandler;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpIntroduceFieldPresenter extends PhpIntroduceBasePresenter<PhpIntroduceFieldDisplay, PhpIntroduceFieldSettings, PhpIntroduceRefactoringHandler<PhpIntroduceFieldSettings>>
  implements PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceFieldDisplay> {
  public PhpIntroduceFieldPresenter(
    PhpIntroduceFieldDisplay display,
    PhpIntroduceRefactoringHandler<PhpIntroduceFieldSettings> refactoringHandler,
    PhpIntroduceContext introduceContext
  ) {
    super(display, refactoringHandler, introduceContext);
    // A scope that is not a PhpPsiElement contributes no declarations.
    final PhpPsiElement point = ObjectUtils.tryCast(introduceContext.getScope(), PhpPsiElement.class);
    final Set<? extends PhpNamedElement> declarations = point != null ? FieldImpl.collectFieldDeclarations(point) : Collections.emptySet();
    handleDeclarations(declarations, PhpLangUtil.PREDEFINED_DYNAMIC_FIELDS_SET);
  }

  @NotNull
  @Override
  public Pair<Boolean, @Nls String> validate(PhpIntroduceFieldDisplay display) {
    final String name = display.getName();
    if (!PhpLangUtil.isPhpIdentifier(name)) {
      return new Pair<>(Boolean.FALSE, PhpBundle.message("refactoring.extract.base.validator.not.valid.identifier", name));
    }
    if (PhpLangUtil.isPhpReservedFieldName(name)) {
      return new Pair<>(Boolean.FALSE, PhpBundle.message("refactoring.extract.field.validator.reserved.field.name", name));
    }
    if (myOccupiedNames.contains(name)) {
      return new Pair<>(Boolean.TRUE, PhpBundle.message("refactoring.extract.field.conflict.already.exists", name));
    }
    return EVERYTHING_IS_OK;
  }

  @Override
  protected void initDisplay() {
    final boolean isStatic = PhpIntroduceFieldHandler.isStaticContext(myIntroduceContext.getContext());
    final boolean isMethodConstructor = myIntroduceContext.getContext() instanceof Method && PhpRefactoringUtil.isConstructor((Method)myIntroduceContext.getContext());
    // Initialization in a method is offered when invoked from a constructor, or when every
    // occurrence lies in the context method.
    final boolean allowInitInMethodIfAll = isMethodConstructor || allOccurrencesAreInSameMethod();

    PsiElement initValue = myIntroduceContext.getInitializeValue();
    // Applies the same rule as PhpFieldInplaceIntroducer.allowInitInConstructor: not static, not
    // already a constructor, and no local variables in the value.
    final boolean allowInitInConstructor = !isStatic
                                     && !isMethodConstructor
                                     && (initValue == null || !PhpRefactoringUtil.containsLocalVariables(initValue));

    final boolean allowInitInFieldDeclaration = initValue == null || PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(initValue);

    // The introduce-method panel is offered only outside static contexts, and only when
    // PhpRefactoringUtil allows embedding a variable.
    final boolean allowIntroduceMethodPanel = !isStatic && PhpRefactoringUtil.isEmbedVariableAllowed(myIntroduceContext);
    final boolean allowInitInSetUp = PhpFieldInplaceIntroducer.allowInitInSetUp(myIntroduceContext);

    myDisplay.setData(
      myIntroduceContext.getOccurrencesCount(),
      new PhpIntroduceFieldNameSuggestionProvider(myIntroduceContext, myOccupiedNames).getSuggestedNames(),
      this, allowInitInFieldDeclaration, allowInitInConstructor, allowInitInSetUp, allowInitInMethodIfAll, allowIntroduceMethodPanel, isStatic, myIntroduceContext.isToReplaceSourceElement()
    );
  }

  /**
   * Compares each occurrence's enclosing Method with the context element itself. An occurrence
   * outside any method gives null and fails unless the context is also null, and an empty
   * occurrence list yields true.
   */
  private boolean allOccurrencesAreInSameMethod() {
    final PsiElement context = myIntroduceContext.getContext();
    return ContainerUtil.and(
      myIntroduceContext.getOccurrences(OccurrencesChooser.ReplaceChoice.ALL), occurrence -> PhpPsiUtil.getParentOfClass(occurrence, Method.class) == context);
  }

  @Override
  public PhpIntroduceFieldSettings getSettings() {
    // Returns the display itself, so settings reflect whatever the user last entered.
    return myDisplay;
  }
}
