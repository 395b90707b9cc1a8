/*
 * Offers, on a PHP constructor's signature, to turn constructor parameters that are not yet copied
 * into a field into initialized properties. isAvailable screens the caret position and calls
 * getUnsavedParameters, which walks the constructor body. invoke recomputes that list, lets the
 * user pick from it in a dialog when more than one parameter is pending, and then hands the chosen
 * parameters to PhpRefactoringUtil.initializeFieldsByParameters inside a write action. Field
 * visibility comes from the file's PHP code style settings.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.ide.util.MemberChooser;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInitializeFieldsIntention extends PsiElementBaseIntentionAction {

  @Override
  public @NotNull String getText() {
    return PhpBundle.message("intention.family.name.initialize.properties");
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.initialize.properties");
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    // Both the class and the pending parameters are recomputed here rather than reused from
    // isAvailable; with no class or nothing pending the intention does nothing.
    final PhpClass aClass = PhpPsiUtil.getParentOfClass(element, true, PhpClass.class);
    final Collection<Parameter> parameters = getUnsavedParameters(element);
    if (aClass == null || parameters.isEmpty()) {
      return;
    }

    // Parameters with an empty name or that are already promoted fields are left out, so they can
    // never be initialized even when no dialog is shown.
    Collection<PhpNamedElementNode> selectedElements = new ArrayList<>();
    for (Parameter parameter : parameters) {
      if (StringUtil.isNotEmpty(parameter.getName()) && !parameter.isPromotedField()) {
        selectedElements.add(new PhpNamedElementNode(parameter));
      }
    }

    // The size check counts all pending parameters before the filter above, so with exactly one
    // pending parameter it is initialized directly without asking.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment() && parameters.size() > 1) { //do not show dialog in headless environment even if multiple parameters are unassigned
      MemberChooser<PhpNamedElementNode> chooser = new MemberChooser<>(selectedElements.toArray(new PhpNamedElementNode[0]), false, true, project) {
        private ShowContainersAction myShowContainersAction;

        {
          setTitle(PhpBundle.message("dialog.title.select.properties.to.initialize"));
          setCopyJavadocVisible(false);
        }

        @Override
        protected void fillToolbarActions(DefaultActionGroup group) {
          super.fillToolbarActions(group);
          // Classes are shown and the container toggle is removed from the toolbar; the toggle
          // instance is the one captured by the getShowContainersAction override below.
          setShowClasses(true);
          group.remove(myShowContainersAction);
        }

        @Override
        protected ShowContainersAction getShowContainersAction() {
          // Remembers the action the superclass creates so fillToolbarActions can remove that same
          // instance from the group.
          myShowContainersAction = super.getShowContainersAction();
          return myShowContainersAction;
        }

        @Override
        public void dispose() {
          super.dispose();
          myShowContainersAction = null;
        }
      };

      chooser.show();
      // Cancelling the dialog aborts before any file is touched.
      if (chooser.getExitCode() != DialogWrapper.OK_EXIT_CODE) {
        return;
      }
      final Collection<PhpNamedElementNode> selected = chooser.getSelectedElements();
      // A null selection is treated as empty, which leads to an initialization call with an empty
      // list.
      selectedElements = selected == null ? Collections.emptyList() : selected;
    }

    List<Parameter> toInitialize = new ArrayList<>();
    for(PhpNamedElementNode selectedElement: selectedElements) {
      final PsiElement parameter = selectedElement.getPsiElement();
      // Only nodes backed by a Parameter are kept; any other selected node is ignored.
      if (parameter instanceof Parameter) toInitialize.add((Parameter)parameter);
    }

    final PsiFile file = aClass.getContainingFile();
    // Stops without changes when the file cannot be prepared for writing.
    if (!FileModificationService.getInstance().prepareFileForWrite(file)) {
      return;
    }
    final PhpCodeStyleSettings phpCodeStyleSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
    final PhpModifier.Access visibilityModifier = phpCodeStyleSettings.FIELDS_DEFAULT_VISIBILITY;
    // The write action is opened here by hand because startInWriteAction returns false, which lets
    // the modal chooser run first.
    ApplicationManager.getApplication().runWriteAction(() -> PhpRefactoringUtil.initializeFieldsByParameters(aClass, toInitialize, visibilityModifier));
  }

  private static @Nullable Method getConstructor(@NotNull PsiElement e) {
    PhpClass aClass = PhpPsiUtil.getParentOfClass(e, true, PhpClass.class);
    return aClass == null ? null : aClass.getConstructor();
  }

  /**
   * Collects, from every assignment in the constructor whose target is a field reference and whose
   * value is a plain variable, the name of that variable. It then returns the parameters whose
   * name is not in that set. For example, with constructor ($a, $b) and body $this->x = $a;, only
   * $b is returned, because matching uses the assigned variable and not the field name.
   */
  private static @NotNull Collection<Parameter> getUnsavedParameters(@NotNull PsiElement e) {
    final Method constructor = getConstructor(e);
    final Parameter[] parameters = constructor == null ? null : constructor.getParameters();
    // With no enclosing class, no constructor, or a constructor without parameters, nothing is
    // pending.
    if (constructor == null || parameters.length == 0) {
      return Collections.emptyList();
    }

    final Set<CharSequence> savedParameters = new HashSet<>();

    constructor.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement e) {
        if (e instanceof AssignmentExpression) {
          // The walker does not descend into an assignment's children, so an assignment nested
          // inside another assignment is not inspected.
          visitPhpAssignmentExpression((AssignmentExpression)e);
        } else {
          super.visitElement(e);
        }
      }

      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        final PhpPsiElement value = assignmentExpression.getValue();
        if (value instanceof Variable && assignmentExpression.getVariable() instanceof FieldReference) {
          savedParameters.add(((Variable)value).getNameCS());
        }
      }
    });

    final Collection<Parameter> unsavedParameters = new ArrayList<>();
    for (Parameter parameter: parameters) {
      if (!savedParameters.contains(parameter.getNameCS())) {
        unsavedParameters.add(parameter);
      }
    }

    return unsavedParameters;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // The checks run from cheapest to most expensive: a PHP file, the workaround gate, caret on
    // the constructor signature, not inside a promoted parameter, a constructor with a body, and
    // finally the body walk.
    final PsiFile file = element.getContainingFile();
    if (!(file instanceof PhpFile)) {
      return false;
    }

    if(!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    if (!isInvokedOnConstructor(element)) {
      return false;
    }

    final Parameter parameter = PhpPsiUtil.getParentOfClass(element, Parameter.class);
    if (parameter != null && parameter.isPromotedField()) {
      return false;
    }

    final Method constructor = PhpPsiUtil.getParentOfClass(element, true, Method.class);
    // A constructor without a GroupStatement child has no body to add assignments to, so the
    // intention is not offered.
    PsiElement lb = PhpPsiUtil.getChildByCondition(constructor, GroupStatement.INSTANCEOF);
    if (lb == null) {
      // Must be well-formed body to intercept.
      return false;
    }

    return !getUnsavedParameters(element).isEmpty();
  }

  /**
   * True when the element sits inside a constructor's parameter list. It is also true when the
   * element is a direct child of the constructor and is its name, the function keyword, a
   * parenthesis, or whitespace immediately before the closing parenthesis.
   */
  private static boolean isInvokedOnConstructor(@NotNull PsiElement element) {
    // Non-strict lookup, so the element itself may be the ParameterList.
    PsiElement parameterList = PhpPsiUtil.getParentOfClass(element, false, ParameterList.class);

    if (parameterList != null) {
      return PhpRefactoringUtil.isElementConstructor(parameterList.getParent());
    }

    PsiElement parent = element.getParent();

    if (PhpRefactoringUtil.isElementConstructor(parent)) {
      return ((Function)parent).getNameIdentifier() == element ||
             PhpPsiUtil.isOfType(element, PhpTokenTypes.kwFUNCTION) ||
             PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN) ||
             PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN) ||
             (PhpPsiUtil.isOfType(element, TokenSet.WHITE_SPACE) && PhpPsiUtil.isOfType(element.getNextSibling(), PhpTokenTypes.chRPAREN));
    }

    return false;
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
