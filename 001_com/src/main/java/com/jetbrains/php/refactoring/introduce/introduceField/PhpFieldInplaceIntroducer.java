/*
 * Runs an in-place "introduce field" refactoring for PHP. The refactoring is applied once up
 * front, and range markers record the new field, its initializing assignment and the `$this->name`
 * reference; the user then renames the field in the editor. When the template finishes
 * successfully and the side panel shows a different init place from the settings, the
 * initialization is moved into the field declaration or into a method, and the choice is saved per
 * project. Static helpers decide which init places a context allows; the dialog presenter reuses
 * one of them.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpBaseInplaceIntroducer;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceConstant.PhpFileConstantInplaceIntroducer;

import java.util.Collections;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFieldInplaceIntroducer extends PhpBaseInplaceIntroducer<Field, PhpIntroduceFieldSettings> {
  /**
   * Key under which the last applied init place is stored in the project's PropertiesComponent;
   * getLastSelectedInitPlace reads it back.
   */
  private static final String LAST_SELECTED_INIT_PLACE = PhpFieldInplaceIntroducer.class.getName() + ".lastSelectedInitPlace";
  /**
   * Equals 7, the length of "$this->"; adding it to the start of the field access moves an offset
   * onto the field name, so an access at offset 100 gives 107.
   */
  private static final int FIELD_ACCESS_PREFIX_LEN = "$this->".length();
  /**
   * Computed once in the constructor from a provider that is given the names of fields already
   * declared in the scope.
   */
  private final Set<String> mySuggestedNames;
  /**
   * Null when the context allows no init place; then no panel is shown and moveOffsetAfter does
   * nothing.
   */
  private final PhpFieldIntroducePanel myPanel;
  /**
   * Both markers are set in createFieldToStartTemplateOn, so that method must run before
   * getVariable or moveOffsetAfter use them; markers keep their position across document edits,
   * where PSI elements may be replaced.
   */
  private RangeMarker myIntroducedFieldMarker;
  private RangeMarker myIntroducedFieldInitializerMarker;

  public PhpFieldInplaceIntroducer(@NotNull PhpIntroduceFieldHandler handler,
                                   @NotNull PhpIntroduceContext context,
                                   @NotNull PhpIntroduceFieldSettings settings) {
    super(handler, context, settings);

    // A scope that is not a PhpPsiElement yields an empty set of occupied names.
    PhpPsiElement scope = ObjectUtils.tryCast(myContext.getScope(), PhpPsiElement.class);
    final Set<String> occupiedNames = scope != null ? ContainerUtil.map2Set(FieldImpl.collectFieldDeclarations(scope),
                                                                            element -> element.getName()) : Collections.emptySet();
    mySuggestedNames = ContainerUtil.newLinkedHashSet(new PhpIntroduceFieldNameSuggestionProvider(context, occupiedNames).getSuggestedNames());
    myPanel = createPanel();
  }

  @Nullable
  @Override
  protected Field createFieldToStartTemplateOn(boolean replaceAll, String @NotNull [] names) {
    // The refactoring edits the code right away; the asserts below require the result to give a
    // Field, an init statement and a FieldReference to that field inside the replaced expression.
    final PhpIntroduceBaseHandler.PhpIntroduceResult introduceResult = runRefactoring();
    PsiElement introducedElement = introduceResult.getIntroducedElement();
    assert introducedElement instanceof Field : introducedElement;

    myIntroducedFieldMarker = myEditor.getDocument().createRangeMarker(introducedElement.getTextRange());
    PsiElement initStatement = introduceResult.getInitStatement();
    assert initStatement != null;
    myIntroducedFieldInitializerMarker = myEditor.getDocument().createRangeMarker(initStatement.getTextRange());
    PsiElement expressionForOriginalElement = introduceResult.getExpressionForOriginalElement();
    FieldReference reference = PhpFileConstantInplaceIntroducer.findIntroducedElementReference(expressionForOriginalElement, introducedElement, FieldReference.class);
    assert reference != null : expressionForOriginalElement;
    // Marks the field reference that replaced the original expression; getCaretOffset starts from
    // this marker.
    myExprMarker = myEditor.getDocument().createRangeMarker(reference.getTextRange());

    return (Field)introducedElement;
  }

  @NotNull
  protected TextRange getRangeToRename(@NotNull PsiElement element) {
    // Narrows the whole element range to just the variable identifier part.
    return PhpRefactoringUtil.getVariableIdentifierRange(new TextRange(0, element.getTextLength()), element);
  }

  @NotNull
  protected TextRange getRangeToRename(@NotNull PsiReference reference) {
    return PhpRefactoringUtil.getVariableIdentifierRange(reference.getRangeInElement(), reference.getElement());
  }

  // Skips the "$this->" prefix of the field access
  protected int adjustHighlightsStartOffset(int offset) {
    return offset + FIELD_ACCESS_PREFIX_LEN;
  }

  @Override
  protected String @NotNull [] suggestNames(boolean replaceAll, @Nullable Field variable) {
    return new PhpIntroduceFieldNameSuggestionProvider(myContext, mySuggestedNames).getSuggestedNames();
  }

  @Nullable
  @Override
  protected JComponent getComponent() {
    return myPanel != null ? myPanel.getRootPanel() : null;
  }

  @Nullable
  protected PhpFieldIntroducePanel createPanel() {
    // The three checks are independent; the panel is built only if at least one place is allowed.
    final boolean allowInitInConstructor = allowInitInConstructor(myContext);
    final boolean allowInitInFieldDeclaration = allowInitInFieldDeclaration(myContext);
    final boolean allowInitInSetUp = allowInitInSetUp(myContext);

    if (!allowInitInConstructor && !allowInitInFieldDeclaration && !allowInitInSetUp) {
      return null;
    }
    // The panel is preselected with the init place the refactoring was run with.
    return new PhpFieldIntroducePanel(myProject, allowInitInFieldDeclaration, allowInitInConstructor, allowInitInSetUp, mySettings.getInitPlace());
  }

  protected int getCaretOffset() {
    return myExprMarker.getStartOffset() + FIELD_ACCESS_PREFIX_LEN;
  }

  @Nullable
  @Override
  protected Field getVariable() {
    // Re-resolves the field from its marker, because the PSI element may have been replaced while
    // the template was edited.
    return restoreElementFromMarker(myIntroducedFieldMarker, Field.class);
  }

  /**
   * Runs after the template ends. Nothing is rewritten on failure, or when the panel still shows
   * the settings' init place, since the code already matches that choice.
   */
  protected void moveOffsetAfter(boolean success) {
    if (myPanel == null) {
      return;
    }

    PhpIntroduceFieldSettings.InitPlace initPlace = myPanel.getInitPlace();
    if (success && initPlace != mySettings.getInitPlace()) {
      if (initPlace == PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION) {
        putDeclarationInField();
      } else {
        putDeclarationInMethod(initPlace);
      }
      // The choice is remembered only when it was actually applied.
      PropertiesComponent.getInstance(myProject).setValue(LAST_SELECTED_INIT_PLACE, initPlace.toString());
    }
  }

  /**
   * Finds the class enclosing the initializer assignment, then the CLASS_FIELDS declaration that
   * owns the field with the assigned name. It replaces that declaration with one that carries the
   * value (flag true) and deletes the statement holding the assignment.
   */
  private void putDeclarationInField() {
    AssignmentExpression initializer = restoreElementFromMarker(myIntroducedFieldInitializerMarker, AssignmentExpression.class);
    PhpClass clazz = PhpPsiUtil.getParentOfClass(initializer, PhpClass.class);
    // A missing or invalid class leaves the code unchanged.
    if (clazz == null || !clazz.isValid()) {
      return;
    }

    PhpPsiElement createdVariable = initializer.getVariable();
    if (createdVariable != null) {
      final String name = createdVariable.getName();
      // Walks up from the field to its CLASS_FIELDS group and stops at the PhpClass boundary, so
      // it returns null if there is no such group.
      PsiElement field = PhpPsiUtil
        .getParentByCondition(clazz.findOwnFieldByName(name, false), element -> PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS), PhpClass.INSTANCEOF);
      if (field != null) {
        // Both PSI edits run in one write action.
        WriteAction.run(() -> {
          field.replace(PhpIntroduceFieldHandler.getFieldDeclaration(myContext, mySettings, true, name));
          initializer.getParent().delete();
        });
      }
    }
  }

  /**
   * Handles two cases. If the value sat in the field declaration, an init statement is built from
   * the field name and put into the chosen method, and the declaration is replaced by one without
   * the value (flag false). Otherwise the assignment moves between methods: a new statement goes
   * into the target method and the old one is deleted.
   */
  private void putDeclarationInMethod(PhpIntroduceFieldSettings.InitPlace initPlace) {
    if (mySettings.getInitPlace() == PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION) {
      Field field = restoreElementFromMarker(myIntroducedFieldMarker, Field.class);
      if (field != null) {
        final String name = field.getName();
        final Statement initStatement = PhpIntroduceFieldHandler.getFieldInitialization(myProject, name, mySettings.isStatic(), myContext.getElementDeclarationText());
        WriteAction.run(() -> {
          PhpIntroduceFieldHandler.putInitStatementInMethodBlock(initPlace, initStatement, myContext, mySettings);
          PsiElement classFields = PhpPsiUtil.getParentByCondition(field,
                                            element -> PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS), PhpClass.INSTANCEOF);
          if (classFields != null) {
            classFields.replace(PhpIntroduceFieldHandler.getFieldDeclaration(myContext, mySettings, false, name));
          }
        });
      }
    } else {
      AssignmentExpression initializer = restoreElementFromMarker(myIntroducedFieldInitializerMarker, AssignmentExpression.class);
      PhpPsiElement createdVariable = initializer != null ? initializer.getVariable() : null;
      if (createdVariable != null) {
        final Statement initStatement = PhpIntroduceFieldHandler.getFieldInitialization(myProject, createdVariable.getName(), mySettings.isStatic(), myContext.getElementDeclarationText());
        WriteAction.run(() -> {
          PhpIntroduceFieldHandler.putInitStatementInMethodBlock(initPlace, initStatement, myContext, mySettings);
          initializer.getParent().delete();
        });
      }
    }
  }


  /**
   * True when there is no init value, or when the value is allowed as a field default value.
   */
  public static boolean allowInitInFieldDeclaration(@NotNull PhpIntroduceContext introduceContext) {
    final PsiElement initValue = introduceContext.getInitializeValue();
    return initValue == null || PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(initValue);
  }

  /**
   * False in a static context or when the context is itself a constructor; otherwise true unless
   * the value refers to local variables.
   */
  public static boolean allowInitInConstructor(@NotNull PhpIntroduceContext introduceContext) {
    final PsiElement initValue = introduceContext.getInitializeValue();
    final boolean isStatic = PhpIntroduceFieldHandler.isStaticContext(introduceContext.getContext());
    final boolean isMethodConstructor = introduceContext.getContext() instanceof Method && PhpRefactoringUtil.isConstructor((Method)introduceContext.getContext());
    return  !isStatic
            && !isMethodConstructor
            && (initValue == null || !PhpRefactoringUtil.containsLocalVariables(initValue));
  }

  /**
   * True only when the scope is a PhpClass that PhpUnitUtil recognizes as a test class.
   */
  public static boolean allowInitInSetUp(PhpIntroduceContext introduceContext) {
    final PsiElement scope = introduceContext.getScope();
    return scope instanceof PhpClass && PhpUnitUtil.isTestClass((PhpClass)scope);
  }

  @Nullable
  public static PhpIntroduceFieldSettings.InitPlace getLastSelectedInitPlace(@NotNull Project project) {
    return PhpIntroduceFieldSettings.InitPlace.fromString(PropertiesComponent.getInstance(project).getValue(LAST_SELECTED_INIT_PLACE));
  }
}
