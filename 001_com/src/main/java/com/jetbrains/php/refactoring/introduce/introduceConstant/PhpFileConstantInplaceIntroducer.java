/*
 * Runs the introduce-constant refactoring at once, then lets the user edit the new file-level
 * constant in an in-place template, with a define() check box shown beside it.
 * createFieldToStartTemplateOn does the introduction and puts range markers on both the
 * declaration and the reference that replaced the selected expression; getVariable later recovers
 * the constant from its marker, since editing may replace the PSI. When the template ends
 * successfully, moveOffsetAfter stores the check box state in the project properties and, if it
 * differs from the syntax that was used, rewrites the declaration.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.refactoring.introduce.PhpBaseInplaceIntroducer;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Introduces a constant of a file (or namespace) in place: "const NAME = value;" or, when chosen (or when the value is
 * not allowed in a const declaration), "define('NAME', value);". The choice is kept for the next introduction.
 */
public class PhpFileConstantInplaceIntroducer extends PhpBaseInplaceIntroducer<Constant, PhpIntroduceConstantSettings> {
  /**
   * The class-name prefix makes the key unique among the project's properties.
   */
  private static final String LAST_SELECTED_SYNTAX_IS_DEFINE =
    PhpFileConstantInplaceIntroducer.class.getName() + ".lastSelectedSyntaxIsDefine";

  /**
   * Field initializers run after the super constructor, so mySettings is already set; the box
   * starts at the syntax that was used, and leaving it untouched means no rewrite at the end.
   */
  private final JCheckBox myDefineCheckBox = new JCheckBox("Use define()", mySettings.isDefineSyntax());
  /**
   * Null until the template has been started on the introduced constant.
   */
  private RangeMarker myIntroducedConstantMarker;

  public PhpFileConstantInplaceIntroducer(@NotNull PhpIntroduceConstantHandler handler,
                                          @NotNull PhpIntroduceContext context,
                                          @NotNull PhpIntroduceConstantSettings settings) {
    super(handler, context, settings);
    // A value that a const declaration does not allow can only be defined.
    myDefineCheckBox.setEnabled(PhpIntroduceConstantHandler.isAllowedConstantValue(context.getLogicalElement()));
  }

  public static boolean lastSelectedSyntaxIsDefine(@NotNull Project project) {
    // An unset property reads as false, so const is the default until define() has been stored
    // once.
    return PropertiesComponent.getInstance(project).getBoolean(LAST_SELECTED_SYNTAX_IS_DEFINE);
  }

  /**
   * The reference of the given kind to the introduced element in the expression that replaced the original one: the
   * expression itself or the first such reference inside it with the introduced element's name.
   */
  public static <T extends PhpReference> @Nullable T findIntroducedElementReference(@Nullable PsiElement expression,
                                                                                    @NotNull PsiElement introducedElement,
                                                                                    @NotNull Class<T> referenceClass) {
    if (expression == null) return null;
    // Without a name, the first reference of the given class matches.
    String name = introducedElement instanceof PsiNamedElement ? ((PsiNamedElement)introducedElement).getName() : null;
    // Only the descendants are searched here; the expression itself is taken only when none of
    // them matches, and then without a name check.
    for (T reference : PsiTreeUtil.findChildrenOfType(expression, referenceClass)) {
      if (name == null || name.equals(reference.getName())) return reference;
    }
    return referenceClass.isInstance(expression) ? referenceClass.cast(expression) : null;
  }

  @Override
  protected @Nullable Constant createFieldToStartTemplateOn(boolean replaceAll, String @NotNull [] names) {
    // The refactoring runs before the template starts, so the constant and its reference already
    // exist when the markers are taken.
    PhpIntroduceBaseHandler.PhpIntroduceResult introduceResult = runRefactoring();
    PsiElement introduced = introduceResult.getIntroducedElement();
    // The introduced element may be the constant itself or an element around it; then the first
    // Constant inside it is used.
    Constant constant = introduced instanceof Constant ? (Constant)introduced : PsiTreeUtil.findChildOfType(introduced, Constant.class);
    assert constant != null : introduced;

    PsiElement expressionForOriginalElement = introduceResult.getExpressionForOriginalElement();
    ConstantReference reference = findIntroducedElementReference(expressionForOriginalElement, constant, ConstantReference.class);
    assert reference != null : expressionForOriginalElement;

    myIntroducedConstantMarker = myEditor.getDocument().createRangeMarker(constant.getTextRange());
    // The expression marker is pointed at the new reference, since the original expression has
    // been replaced.
    myExprMarker = myEditor.getDocument().createRangeMarker(reference.getTextRange());
    return constant;
  }

  @Override
  protected String @NotNull [] suggestNames(boolean replaceAll, @Nullable Constant variable) {
    // Names are suggested against the names of the const declarations the presenter collects for
    // this context, so a taken name is not offered.
    return new PhpIntroduceConstantNameSuggestionProvider(myContext, ContainerUtil.map2Set(PhpIntroduceConstantPresenter.collectConstDeclarations(myContext),
      declaration -> ((PhpNamedElement)declaration).getName())).getSuggestedNames();
  }

  @Override
  protected @Nullable JComponent getComponent() {
    return myDefineCheckBox;
  }

  @Override
  protected @Nullable Constant getVariable() {
    // Null before createFieldToStartTemplateOn has set the marker.
    return myIntroducedConstantMarker != null ? restoreElementFromMarker(myIntroducedConstantMarker, Constant.class) : null;
  }

  /** When the syntax was switched during the template, the declaration is written again in the chosen one, and kept. */
  @Override
  protected void moveOffsetAfter(boolean success) {
    // A cancelled template leaves both the declaration and the stored choice as they are.
    if (!success) return;
    boolean define = myDefineCheckBox.isSelected();
    // A disabled box reflects no choice by the user, so it is not remembered.
    if (myDefineCheckBox.isEnabled()) {
      PropertiesComponent.getInstance(myProject).setValue(LAST_SELECTED_SYNTAX_IS_DEFINE, define);
    }
    // Example: the settings say const and the box is still clear, so nothing is rewritten; with
    // the box checked, the const statement is replaced by a define() form.
    if (define == mySettings.isDefineSyntax()) return;
    Constant constant = getVariable();
    // The whole enclosing statement is replaced, since the two syntaxes are different statements;
    // without one there is nothing to rewrite.
    Statement declaration = constant != null ? PhpPsiUtil.getParentOfClass(constant, Statement.class) : null;
    if (declaration == null) return;
    // The name is read after the template, so a rename made during it is kept in the new
    // declaration.
    String name = constant.getName();
    WriteAction.run(() -> declaration.replace(new PhpIntroduceConstantHandler().createFileConstantDeclaration(myContext, define, name)));
  }
}
