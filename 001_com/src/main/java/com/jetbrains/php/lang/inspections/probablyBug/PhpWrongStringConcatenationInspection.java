/*
 * Reports + and += used where both or one operand is typed as string, hinting that PHP's . or .=
 * concatenation was meant. Both visitor methods feed the two operands to checkOperands, which
 * counts string-typed ones, and inspect turns that count into a problem. A quick fix is attached
 * only when both sides are strings. Field references are kept out of the count when their type is
 * unreliable: a dynamic name, a deep chain, or, with the option on, magic-method access. Each fix
 * rewrites the operator token to its concatenation form.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptRegularComponent;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpWrongStringConcatenationInspection extends PhpInspection {

  /**
   * Each fix is a single shared instance, and its display name is exposed as a public constant for
   * use outside this inspection.
   */
  private static final ReplacePlusToConcatQuickFix REPLACE_PLUS_TO_CONCAT_FIX = new ReplacePlusToConcatQuickFix();
  public static final @IntentionName String REPLACE_PLUS_TO_CONCAT_FIX_NAME = REPLACE_PLUS_TO_CONCAT_FIX.getName();
  private static final ReplacePlusAsgnToConcatAsgnQuickFix REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX = new ReplacePlusAsgnToConcatAsgnQuickFix();
  public static final @IntentionName String REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX_NAME =
    REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX.getName();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        if (PhpTokenTypes.opPLUS == expression.getOperationType()) {
          int numberOfStrings = checkOperands(expression.getLeftOperand(), expression.getRightOperand());
          inspect(expression, numberOfStrings, isOnTheFly, holder, REPLACE_PLUS_TO_CONCAT_FIX);
        }
      }

      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        PsiElement operation = expression.getOperation();
        if (operation == null) return;
        if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opPLUS_ASGN)) {
          int numberOfStrings = checkOperands(expression.getVariable(), expression.getValue());
          inspect(expression, numberOfStrings, isOnTheFly, holder, REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX);
        }
      }
    };
  }

  /**
   * With a count of 0 nothing is reported; with 1 the problem carries no fix, since turning 1 +
   * 'a' into 1 . 'a' may not be what was meant; with 2 the fix is offered.
   */
  private static void inspect(PhpExpression expression,
                              int numberOfStrings,
                              boolean isOnTheFly,
                              @NotNull ProblemsHolder holder,
                              LocalQuickFix quickFix) {
    if (numberOfStrings >= 1) {
      @InspectionMessage String message = getInspectionMessage(isOnTheFly);
      if (numberOfStrings == 2) {
        holder.registerProblem(expression, message, quickFix);
      }
      else {
        holder.registerProblem(expression, message);
      }
    }
  }

  /**
   * Batch runs use a separate message key from the in-editor highlighting.
   */
  private static @InspectionMessage String getInspectionMessage(boolean isOnTheFly) {
    return isOnTheFly
           ? PhpBundle.message("inspection.wrong.string.concatenation.operator.problem")
           : PhpBundle.message("inspection.wrong.string.concatenation.operator.problem.batch");
  }

  /**
   * Returns 0, 1 or 2; if either operand is missing or not a typed element, the whole expression
   * counts as 0 even when the other side is a string.
   */
  private int checkOperands(@Nullable PsiElement leftOperand, @Nullable PsiElement rightOperand) {
    if (leftOperand instanceof PhpTypedElement typedLeftOperand
        && rightOperand instanceof PhpTypedElement typedRightOperand) {

      Project project = leftOperand.getProject();
      int answer = 0;
      if (isString(typedLeftOperand, project)) {
        answer++;
      }
      if (isString(typedRightOperand, project)) {
        answer++;
      }
      return answer;
    }
    return 0;
  }

  /**
   * A field whose type is judged unreliable never counts as a string, which can drop the count
   * from 2 to 1 or from 1 to 0 and so change or suppress the report.
   */
  private boolean isString(PhpTypedElement element, Project project) {
    if (element instanceof FieldReference && isTypeTricky(element, project)) return false;
    return PhpType.globalTypeEquals(element, PhpType.STRING);
  }

  private boolean isTypeTricky(PhpTypedElement element, Project project) {
    FieldReference reference = (FieldReference)element;

    ASTNode nameNode = reference.getNameNode();
    if (nameNode == null || PhpPsiUtil.isOfType(nameNode, PhpStubElementTypes.VARIABLE)) {
      // resolving classOrExpression::<expression>, it is better not to report on this,
      // because if <expression> results in string, it probably means that it refers to
      // a class field, like this: `Foo::${'field'} . '_solved'`
      return true;
    }

    PhpExpression classReference = reference.getClassReference();
    // The chain-depth check is delegated to MemberReferenceImpl; a too-deep receiver makes the
    // field's type treated as unreliable.
    if (MemberReferenceImpl.chainIsTooDeep(classReference)) {
      // disable for some chains
      // $this->insideObject->property
      return true;
    }

    // Off by default, so magic properties are still checked unless the user enables the option.
    if (DISABLE_FOR_MAGIC_PROPERTIES) {
      if (isAccessedViaMagicMethod(project, reference, classReference)) return true;
    }
    return false;
  }

  /**
   * True only for instance access ($obj->f, not static) where the receiver's type has __set for
   * writes or __get for reads, the field itself resolves to nothing, and the receiver resolves to
   * at least one target.
   */
  private static boolean isAccessedViaMagicMethod(Project project, FieldReference reference, PhpExpression classReference) {
    if (classReference instanceof PhpReference && reference.getReferenceType() == PhpModifier.State.DYNAMIC) {
      PhpType type = classReference.getGlobalType();
      PhpIndex index = PhpIndex.getInstance(project);
      if (PhpCodeInsightUtil.hasMagicMethod(type, index, reference.isWriteAccess() ? "__set" : "__get") &&
          reference.multiResolve(false).length == 0 &&
          ((PhpReference)classReference).multiResolve(false).length > 0) {
        // ignore inaccessible $index->field  with a magic ClassName::__get() method
        return true;
      }
    }
    return false;
  }

  /**
   * Rebuilds the expression from text with the single-character + swapped for a dot, then reparses
   * it as a concatenation.
   */
  private static class ReplacePlusToConcatQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("replace.plus.to.concat.quick.fix.family.name");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      BinaryExpression binaryExpression = (BinaryExpression)element;
      PsiElement operation = binaryExpression.getOperation();
      if (operation == null) return;
      // The offset is relative to the binary expression, so for "$a + $b" it is 3 and the new text
      // is "$a . $b"; skipping one character after the offset relies on + being one character
      // wide.
      int operationOffset = operation.getStartOffsetInParent();
      String currentText = binaryExpression.getText();
      String newText = currentText.substring(0, operationOffset) + "." + currentText.substring(operationOffset + 1);
      ConcatenationExpression result = PhpPsiElementFactory.createFirstFromText(project, ConcatenationExpression.class, newText);
      // The swapped text is expected to parse as a concatenation expression; a null result fails
      // this assertion.
      assert result != null;
      binaryExpression.replace(result);
    }
  }

  /**
   * Only the += token is swapped for .=; the variable and value nodes stay untouched.
   */
  private static class ReplacePlusAsgnToConcatAsgnQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("replace.plus.asgn.to.concat.asgn.quick.fix.family.name");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      SelfAssignmentExpression selfAssignmentExpression = (SelfAssignmentExpression)element;
      selfAssignmentExpression.getOperation().replace(PhpPsiElementFactory.createOpConcatAsgn(project));
    }
  }

  // --------------------------------options-------------------------------//

  @SuppressWarnings("PublicField")
  public boolean DISABLE_FOR_MAGIC_PROPERTIES = false;

  /**
   * The checkbox id must match the public field name DISABLE_FOR_MAGIC_PROPERTIES, which is how
   * the option pane binds to the stored setting.
   */
  @Override
  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane(
      OptPane.checkbox("DISABLE_FOR_MAGIC_PROPERTIES", PhpBundle.message("inspection.wrong.string.concatenation.operator.option.ignore.magic"))
    );
  }
}
