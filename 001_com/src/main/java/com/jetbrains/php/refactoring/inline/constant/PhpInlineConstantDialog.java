/*
 * Builds the options dialog for inlining a PHP constant and, on OK, hands the choice to a private
 * processor that finds the uses, replaces them with the declared value and removes the declaration
 * when asked. The dialog's three choices (all uses and remove, all uses and keep, this use only)
 * become two flags: inline-this-only and delete. getValue is shared: the processor reads the value
 * through it at the moment of replacing.
 */
package com.jetbrains.php.refactoring.inline.constant;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.move.constant.PhpMoveFileConstantProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks whether every use of a constant (a file's const or define(), or a class constant) gets its value and the
 * declaration goes, or only the use the refactoring was invoked on; OK runs the inline.
 */
public class PhpInlineConstantDialog extends com.intellij.refactoring.inline.InlineOptionsDialog {
  private final PhpNamedElement myConstant;
  /**
   * Null when the refactoring was not invoked on a use; the constructor derives
   * myInvokedOnReference from it.
   */
  private final @Nullable PhpReference myReference;

  public PhpInlineConstantDialog(Project project, @NotNull PhpNamedElement constant, @Nullable PhpReference reference) {
    super(project, true, constant);
    myConstant = constant;
    myReference = reference;
    myInvokedOnReference = reference != null;
    setTitle(PhpInlineConstantHandler.getRefactoringName());
    // init() comes last because building the panel calls the text getters below, which read
    // myConstant.
    init();
  }

  /** The constant's value: a file constant's value, a class constant's default value. */
  static @Nullable PhpExpression getValue(@NotNull PhpNamedElement constant) {
    // A Constant gives its value and a Field its default value; any other element gives null.
    // Example: for const A = 1 + 2 the result is the expression 1 + 2, while a value that is not a
    // PhpExpression also gives null.
    PsiElement value = constant instanceof Constant c ? c.getValue() : constant instanceof Field f ? f.getDefaultValue() : null;
    return value instanceof PhpExpression expression ? expression : null;
  }

  @Override
  protected String getNameLabelText() {
    return "Constant " + myConstant.getName();
  }

  @Override
  protected String getBorderTitle() {
    return "Inline";
  }

  @Override
  protected String getInlineAllText() {
    return "Inline all references and remove the constant";
  }

  @Override
  protected String getKeepTheDeclarationText() {
    // Null leaves the keep-the-declaration choice out, so it appears only for a writable constant.
    return myConstant.isWritable() ? "Inline all references and keep the constant" : null;
  }

  @Override
  protected String getInlineThisText() {
    return "Inline this reference only and keep the constant";
  }

  @Override
  protected boolean isInlineThis() {
    // The all-uses choice is always the initial selection; no earlier choice is restored.
    return false;
  }

  @Override
  protected void doAction() {
    // Maps the choice to the processor's flags: this use only gives (true, false), all and remove
    // gives (false, true), all and keep gives (false, false). Delete is false whenever only one
    // use is inlined, so the declaration stays.
    invokeRefactoring(new Processor(getProject(), myConstant, myReference, isInlineThisOnly(),
                                    !isInlineThisOnly() && !isKeepTheDeclaration()));
  }

  @Override
  protected String getHelpId() {
    return "refactoring.inlineConstant";
  }

  /** Replaces the uses found with the constant's value, then deletes the declaration where asked. */
  private static final class Processor extends PhpInlineConstantProcessor {
    /**
     * The base processor is given only the reference, the flags and writability; the descriptor,
     * the usage search and the deletion all need the declaration itself.
     */
    private final PhpNamedElement myConstant;

    Processor(Project project, PhpNamedElement constant, @Nullable PhpReference reference, boolean inlineThisOnly, boolean delete) {
      super(project, reference, inlineThisOnly, delete, constant.isWritable());
      myConstant = constant;
    }

    @Override
    protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
      return createViewDescriptor(myConstant);
    }

    @Override
    protected UsageInfo @NotNull [] findUsages() {
      return findUsageInfo(myInlineThisUsageOnly, myReference, myConstant);
    }

    @Override
    protected void performMainRefactoring(UsageInfo[] usages) {
      PhpExpression value = getValue(myConstant);
      // A declaration whose value is not an expression makes the refactoring do nothing: neither
      // the uses nor the declaration change.
      if (value == null) return;
      performInlineRefactoring(usages, value, myConstant);
      // Deletion comes after replacement, so the value, a child of the declaration, is still in
      // the tree while the uses are replaced with it.
      if (!myIsDeleteTheDeclaration) return;
      // A file constant is deleted the way the move refactoring deletes it, and a class constant
      // is removed with its PHPDoc; any other element is left in place.
      if (myConstant instanceof Constant constant) PhpMoveFileConstantProcessor.deleteOriginalConstantDeclaration(constant);
      else if (myConstant instanceof Field field) PhpMoveClassMemberBase.removeFieldWithPhpDoc(field);
    }
  }
}
