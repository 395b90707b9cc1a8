/*
 * Reports PHP 8 code where a null or truthiness check guards a dynamic member access, and offers
 * to rewrite it with the null-safe `?->` operator. The visitor handles four shapes: full
 * ternaries, an if whose only statement uses a member, an if whose only statement assigns one, and
 * an if/else or if-then-return whose two branches have the same shape. The ternary and two-branch
 * paths first normalize the condition so the true variant is the non-null branch, and every path
 * ends in the doCheck overloads. Those overloads strip a cast whose result on null equals the
 * default value, then require the checked operand to appear, free of side effects, as a
 * not-yet-null-safe link of the member chain. The quick fix splices `?->` in at the matching
 * arrow, restores an assignment target or return keyword, replaces the checked construct and
 * deletes the redundant trailing statement.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpApplyingEmptyIndexOperatorOnStringInspection;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedVariableInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.probablyBug.PhpDivisionByZeroInspection;
import com.jetbrains.php.lang.intentions.PhpNegateExpressionIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.ObjectUtils.tryCast;
import static com.jetbrains.php.lang.PhpLangUtil.isNull;
import static com.jetbrains.php.lang.inspections.PhpArrayIndexImmediatelyRewrittenInspection.isPlainWriteAccess;
import static com.jetbrains.php.lang.inspections.codeStyle.PhpSwitchCanBeReplacedWithMatchExpressionInspection.destructureStatement;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opEQUAL;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opIDENTICAL;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opNOT_EQUAL;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opNOT_IDENTICAL;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.areElementsEquivalent;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getChildByCondition;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getNextSiblingIgnoreWhitespace;

public final class PhpNullSafeOperatorCanBeUsedInspection extends PhpInspection {
  // For each cast operator: checks that a default value equals the result of applying that cast to null
  private static final Map<IElementType, Predicate<PsiElement>> CAST_TYPES_TO_NULL_RESULT_OF_CAST = Map.of(
    PhpTokenTypes.opINTEGER_CAST, PhpNullSafeOperatorCanBeUsedInspection::isIntZero,
    PhpTokenTypes.opSTRING_CAST, PhpApplyingEmptyIndexOperatorOnStringInspection::isEmptyStringExpression,
    PhpTokenTypes.opBOOLEAN_CAST, PhpLangUtil::isFalse,
    PhpTokenTypes.opARRAY_CAST, PhpLoopCanBeConvertedToArrayMapInspection::isEmptyArrayCreation);

  /**
   * The `?->` operator exists only from PHP 8.0, so the check is not offered for older language
   * levels.
   */
  @Nullable
  @Override
  protected PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTernaryExpression(TernaryExpression expression) {
        // Short ternaries `a ?: b` have no separate true branch to rewrite, so they are skipped.
        if (expression.isShort()) {
          return;
        }

        PsiElement condition = expression.getCondition();
        PsiElement trueVariant = expression.getTrueVariant();
        PsiElement falseVariant = expression.getFalseVariant();

        // After normalization the false variant is the default that must match the result on null.
        // For ConditionalBranch.EMPTY the true variant is null, so extractMemberReferenceCastAware
        // yields null and nothing is reported.
        ConditionalBranch conditionalBranch = getConditionalBranch(condition, trueVariant, falseVariant);
        doCheck(expression, expression, conditionalBranch.myCondition, conditionalBranch.myTrueVariant,
                Collections.singletonList(conditionalBranch.myFalseVariant), null);
      }

      @Override
      public void visitPhpIf(If ifStatement) {
        // Elseif chains have more than two outcomes and cannot collapse into one null-safe
        // expression.
        if (ifStatement.getElseIfBranches().length > 0) {
          return;
        }
        Statement statement = ifStatement.getStatement();
        // A braced body counts only when it reduces to one statement; the unwrapped body must be a
        // StatementImpl, so any other result, including null, ends the check.
        PsiElement onlyStatement = statement instanceof GroupStatement ? ((GroupStatement)statement).getOnlyStatement() : statement;
        if (!(onlyStatement instanceof StatementImpl)) {
          return;
        }

        // With an else, or with a return body that may pair with a following return, both outcomes
        // are explicit and go through the two-branch path, e.g. `if ($a !== null) return $a->b;
        // return null;`.
        if (ifStatement.getElseBranch() != null || onlyStatement instanceof PhpReturn) {
          tryMultipleBranches(ifStatement, onlyStatement);
          return;
        }

        // Only bodies of the form `expr;` qualify; anything more in the statement makes
        // getSingleChild return null.
        PsiElement firstChild = getSingleChild(onlyStatement);
        if (firstChild == null) {
          return;
        }

        // A bare access such as `if ($a !== null) $a->foo();` becomes `$a?->foo();`. Passing the
        // reference as both arguments skips cast unwrapping and default checks, since the skipped
        // call produces no value.
        if (firstChild instanceof MemberReference) {
          doCheck(ifStatement.getFirstChild(), ifStatement, ifStatement.getCondition(), firstChild, firstChild, null);
        }
        else if (firstChild instanceof AssignmentExpression) {
          tryAssignmentInsideIf(ifStatement, (AssignmentExpression)firstChild);
        }
      }

      // Uses the assigned variable's earlier writes as default values: `$x = null; if ($a !==
      // null) $x = $a->b;` yields defaults [null], and the if is replaced by `$x=$a?->b;`. Targets
      // that are not a plain Variable are ignored.
      private void tryAssignmentInsideIf(If ifStatement, @NotNull AssignmentExpression assignmentExpression) {
        Variable variable = tryCast(assignmentExpression.getVariable(), Variable.class);
        PsiElement value = assignmentExpression.getValue();
        if (variable != null) {
          doCheck(ifStatement.getFirstChild(), ifStatement, ifStatement.getCondition(), value, getAllPreviousWrites(variable), null);
        }
      }

      // Final gate shared by every path. The condition must yield an operand that is compared to
      // null, isset-checked or truth-tested, and that operand must occur in the member chain as a
      // dynamic link that is not yet null-safe. It must also have no side effects, because `?->`
      // evaluates it once where the original code evaluated it twice.
      private void doCheck(PsiElement elementToHighlight,
                           PsiElement elementToReplace,
                           PsiElement condition,
                           PsiElement memberReference,
                           PsiElement memberReferenceExpression,
                           @Nullable PsiElement elementToDelete) {
        PsiElement classReference = findClassReferenceInCondition(condition);
        if (classReference == null) {
          return;
        }
        if (memberReference instanceof MemberReferenceImpl &&
            findSameClassReference(classReference, memberReference) != null &&
            !PhpSideEffectDetector.canContainSideEffect(classReference)) {
          holder.registerProblem(elementToHighlight, PhpBundle.message("inspection.message.can.be.replaced.with.operator"),
                                 new LocalQuickFix[]{new PhpReplaceWithNullSafeOperatorQuickFix(
                                   elementToReplace, classReference, memberReferenceExpression, elementToDelete)});
        }
      }

      // Unwraps a matching cast and checks the default values before delegating.
      // memberReferenceExpression keeps the cast, so the rewrite covers the whole cast expression.
      private void doCheck(PsiElement elementToHighlight,
                           PsiElement elementToReplace,
                           PsiElement condition,
                           PsiElement memberReferenceExpression,
                           Collection<PsiElement> defaultValues,
                           @Nullable PsiElement elementToDelete) {
        MemberReference memberReference = extractMemberReferenceCastAware(memberReferenceExpression, defaultValues);
        if (memberReference != null) {
          doCheck(elementToHighlight, elementToReplace, condition, memberReference, memberReferenceExpression, elementToDelete);
        }
      }

      // Splits both branches with destructureStatement. The first parts of the two pairs must be
      // of the same class, so branches that destructure differently are not merged.
      private void tryMultipleBranches(@NotNull If ifStatement, @NotNull PsiElement onlyStatement) {
        // This is the else branch's only statement or, without an else, a return directly after
        // the if.
        PsiElement element = getSingleStatementInElseBranch(ifStatement);
        if (element == null) {
          return;
        }
        Pair<PsiElement, PhpExpression> destructedStatementInIf = destructureStatement(onlyStatement);
        Pair<PsiElement, PhpExpression> destructedStatementInElse = destructureStatement(element);
        PsiElement condition = ifStatement.getCondition();
        PsiElement trueVariant = destructedStatementInIf.second;
        PsiElement falseVariant = destructedStatementInElse.second;
        if (destructedStatementInIf.first != null &&
            destructedStatementInElse.first != null &&
            destructedStatementInIf.first.getClass() == destructedStatementInElse.first.getClass()) {

          ConditionalBranch conditionalBranch = getConditionalBranch(condition, trueVariant, falseVariant);
          // The else statement or trailing return is passed for deletion, since its value is
          // folded into the replacement.
          doCheck(ifStatement.getFirstChild(), ifStatement, conditionalBranch.myCondition, conditionalBranch.myTrueVariant,
                  Collections.singleton(conditionalBranch.myFalseVariant), getSingleStatementInElseBranch(ifStatement));
        }
      }

      // Normalizes so the true variant is the non-null branch. `!$a ? x : y` is unwrapped to `$a`
      // with the branches swapped. For `$a === null ? x : y` or `$a == null ? x : y` the condition
      // is kept and only the branches swap, because findClassReferenceInCondition reads the null
      // comparison either way round.
      private static @NotNull ConditionalBranch getConditionalBranch(PsiElement condition, PsiElement trueVariant, PsiElement falseVariant) {
        boolean swap = false;
        if (condition instanceof UnaryExpression && PhpNegateExpressionIntention.isNegation((UnaryExpression)condition)) {
          condition = ((UnaryExpression)condition).getValue();
          swap = true;
        }
        else if (condition instanceof BinaryExpression &&
                 (((BinaryExpression)condition).getOperationType() == PhpTokenTypes.opEQUAL ||
                  ((BinaryExpression)condition).getOperationType() == PhpTokenTypes.opIDENTICAL)) {
          swap = true;
        }
        if (swap) {
          PsiElement tmp = trueVariant;
          trueVariant = falseVariant;
          falseVariant = tmp;
        }
        // Any missing part yields EMPTY rather than a partly filled branch.
        if (condition != null && trueVariant != null && falseVariant != null) {
          return new ConditionalBranch(condition, trueVariant, falseVariant);
        }
        return ConditionalBranch.EMPTY;
      }

      // Returns null when the else body is not a single statement, and when no return follows the
      // if.
      private static @Nullable PsiElement getSingleStatementInElseBranch(@NotNull If ifStatement) {
        Else elseBranch = ifStatement.getElseBranch();
        if (elseBranch != null) {
          PhpPsiElement statement = elseBranch.getStatement();
          return statement instanceof GroupStatement ? ((GroupStatement)statement).getOnlyStatement() : statement;
        }
        PsiElement nextSiblingIgnoreWhitespace = getNextSiblingIgnoreWhitespace(ifStatement, true);
        return tryCast(nextSiblingIgnoreWhitespace, PhpReturn.class);
      }
    };
  }

  /**
   * Matches the result of `(int)null`, which is 0; the type must be exactly int, so zeros of other
   * types don't count.
   */
  private static boolean isIntZero(@Nullable PsiElement element) {
    return PhpDivisionByZeroInspection.isZero(element) && PhpType.global(element).equals(PhpType.INT);
  }

  /**
   * Returns the member reference the guarded value reads, or null when the defaults don't fit. For
   * example, `(string)$a->b` with default '' unwraps to `$a->b`, because (string)null is also ''.
   * A plain `$a->b` needs every default to be the null literal. An empty collection, meaning no
   * known defaults, always fails.
   */
  private static @Nullable MemberReference extractMemberReferenceCastAware(PsiElement value, Collection<PsiElement> defaultValues) {
    if (defaultValues.isEmpty()) {
      return null;
    }
    if (value instanceof UnaryExpression) {
      IElementType elementType = PsiUtilCore.getElementType(((UnaryExpression)value).getOperation());
      Predicate<PsiElement> predicate = CAST_TYPES_TO_NULL_RESULT_OF_CAST.get(elementType);
      // Every default must match, so one unrelated earlier write blocks the report.
      if (predicate != null && ContainerUtil.all(defaultValues, predicate::test)) {
        return tryCast(((UnaryExpression)value).getValue(), MemberReference.class);
      }
    }
    return value instanceof MemberReference && ContainerUtil.all(defaultValues, PhpLangUtil::isNull)
           ? (MemberReference)value
           : null;
  }

  /**
   * Returns the expression of a statement made of that expression plus a final semicolon;
   * `$a->foo();` gives `$a->foo()`, and any extra child before the semicolon gives null.
   */
  public static @Nullable PsiElement getSingleChild(@Nullable PsiElement statement) {
    if (statement == null) {
      return null;
    }
    PsiElement firstChild = statement.getFirstChild();
    PsiElement semicolon = getNextSiblingIgnoreWhitespace(firstChild, true);
    if (PhpPsiUtil.isOfType(semicolon, PhpTokenTypes.opSEMICOLON) && semicolon == statement.getLastChild()) {
      return firstChild;
    }
    return null;
  }

  /**
   * Walks control flow backward from the assignment's own write and collects the value of the
   * nearest earlier write on each path. Reads continue the walk. A write without an assigned
   * value, or reaching the entry point, makes the result ambiguous, and an empty list is returned.
   */
  private static Collection<PsiElement> getAllPreviousWrites(Variable variable) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction != null) {
      Collection<PsiElement> res = new ArrayList<>();
      Ref<Boolean> ambiguous = new Ref<>(false);
      PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          // Precedence reads this as isRead() || (isLightRead() && !isUnset()), so an unset access
          // is handled as a write below.
          if (access.isRead() || access.isLightRead() && !access.isUnset()) {
            return true;
          }
          PsiElement value = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
          if (value == null) {
            ambiguous.set(true);
            haltTraversal();
          }
          else {
            res.add(value);
          }
          // Returning false ends the walk along this path only, so other branches still contribute
          // their own writes.
          return false;
        }

        @Override
        public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
          // Reaching the entry point means some path has no write before the if, so the default
          // value is unknown.
          ambiguous.set(true);
          haltTraversal();
          return super.processEntryPointInstruction(instruction);
        }
      });
      if (!ambiguous.get()) {
        return res;
      }
    }
    return Collections.emptyList();
  }

  /**
   * Finds the operand whose nullness is tested. For `===`/`!==` it is the side opposite a null
   * literal. For `==`/`!=` that side counts only when its type is purely object-like, since loose
   * comparison with null also matches 0, '', false and []. Otherwise it is the single isset()
   * variable if always defined, or the whole condition as a truthiness test under the same type
   * rule. Returns null otherwise.
   */
  private static @Nullable PsiElement findClassReferenceInCondition(PsiElement condition) {
    if (condition instanceof BinaryExpression) {
      IElementType type = ((BinaryExpression)condition).getOperationType();
      PsiElement classReference = chooseNotNullLiteral((BinaryExpression)condition);
      // For strict comparisons the result is null when neither side is the null literal, which
      // stops doCheck.
      if (opNOT_IDENTICAL == type || opIDENTICAL == type ||
          (opNOT_EQUAL == type || opEQUAL == type) && hasOnlyNonPrimitiveType(classReference)) {
        return classReference;
      }
    }
    // isset() is also false for an undefined variable, where `$a?->b` would warn, so the variable
    // must be defined on every path.
    if (condition instanceof PhpIsset && ((PhpIsset)condition).getVariables().length == 1) {
      Variable variable = tryCast(((PhpIsset)condition).getVariables()[0], Variable.class);
      if (variable != null && isAlwaysDefined(variable)) {
        return variable;
      }
    }
    return hasOnlyNonPrimitiveType(condition) ? condition : null;
  }

  /**
   * Nullable object types such as ?Foo pass. Ambiguous types fail, as does any type containing a
   * primitive that PhpType.isNotExtendablePrimitiveType accepts.
   */
  private static boolean hasOnlyNonPrimitiveType(PsiElement element) {
    PhpType type = PhpType.global(element);
    return !type.isAmbiguous() && ContainerUtil.all(type.getTypes(), t -> PhpType.isNull(t) || !PhpType.isNotExtendablePrimitiveType(t));
  }

  /**
   * True only when some path reaches a plain write and no path reaches an unset, an include, or
   * the function entry without the variable being predefined there. Light reads are walked past,
   * and other accesses get the default handling.
   */
  private static boolean isAlwaysDefined(Variable variable) {
    Ref<Boolean> mayBeDefined = new Ref<>(false);
    Ref<Boolean> mayBeUndefined = new Ref<>(false);
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction != null) {
      PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          if (access.isUnset()) {
            mayBeUndefined.set(true);
            return false;
          }
          if (access.isLightRead()) {
            return true;
          }
          if (isPlainWriteAccess(instruction.getAnchor())) {
            mayBeDefined.set(true);
            return false;
          }
          return super.processAccessVariableInstruction(instruction);
        }

        @Override
        public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
          Function function = tryCast(instruction.getAnchor(), Function.class);
          if (function != null) {
            Set<CharSequence> names = PhpUndefinedVariableInspection.getPredefinedVariableNames(function);
            // Names that PhpUndefinedVariableInspection treats as predefined for the function
            // count as defined at entry and end that path.
            if (names != null && names.contains(variable.getNameCS())) {
              mayBeDefined.set(true);
              return false;
            }
          }
          mayBeUndefined.set(true);
          return super.processEntryPointInstruction(instruction);
        }

        @Override
        public boolean processIncludeInstruction(PhpIncludeInstruction instruction) {
          // An include can define or remove variables, so the state after it counts as possibly
          // undefined.
          mayBeUndefined.set(true);
          return false;
        }
      });
    }
    return mayBeDefined.get() && !mayBeUndefined.get();
  }

  /**
   * Returns the operand opposite a null literal, checking the left side first, or null when
   * neither side is the null literal.
   */
  private static @Nullable PsiElement chooseNotNullLiteral(BinaryExpression condition) {
    if (isNull(condition.getLeftOperand())) {
      return condition.getRightOperand();
    }
    else if (isNull(condition.getRightOperand())) {
      return condition.getLeftOperand();
    }
    return null;
  }

  /**
   * Finds the link in the guarded chain whose object equals the condition operand, and returns
   * that object so the quick fix knows which arrow to change. For `$a->b !== null` and
   * `$a->b->c->d`, `$a->b->c` is tested first and fails, then `$a->b` matches. A match under a
   * static `::` access is skipped, and a match whose arrow is already null-safe returns null.
   */
  private static @Nullable PsiElement findSameClassReference(PsiElement conditionClassReference, PsiElement memberReferenceExpression) {
    // A cast or other wrapper is looked through to its first member reference child.
    MemberReference memberReference = memberReferenceExpression instanceof MemberReference
                                      ? (MemberReference)memberReferenceExpression
                                      : (MemberReference)getChildByCondition(memberReferenceExpression, MemberReference.class::isInstance);
    if (memberReference == null) {
      return null;
    }
    for (PhpExpression classReference = memberReference.getClassReference();
         classReference != null;
         classReference = ((MemberReference)classReference).getClassReference()) {
      if (memberReference.getReferenceType().isDynamic() && areElementsEquivalent(conditionClassReference, classReference)) {
        return !((MemberReferenceImpl)memberReference).isNullSafeDereference() ? classReference : null;
      }
      // The walk stops at the first object that is not itself a member reference, such as a plain
      // variable.
      if (!(classReference instanceof MemberReference)) {
        break;
      }
      memberReference = (MemberReference)classReference;
    }
    return null;
  }

  /**
   * Rewrites the guarded construct into one null-safe expression. The start element is the if or
   * ternary to replace, and the end element is the guarded expression. The condition operand and
   * the optional statement to delete are held in smart pointers so they survive PSI changes.
   */
  private static class PhpReplaceWithNullSafeOperatorQuickFix extends LocalQuickFixOnPsiElement {
    @FileModifier.SafeFieldForPreview
    private final SmartPsiElementPointer<PsiElement> myClassReference;
    private final SmartPsiElementPointer<PsiElement> myElementToDelete;

    private PhpReplaceWithNullSafeOperatorQuickFix(PsiElement toReplace,
                                                   PsiElement classReference,
                                                   PsiElement memberReferenceExpression,
                                                   @Nullable PsiElement toDelete) {
      super(toReplace, memberReferenceExpression);
      myClassReference = SmartPointerManager.getInstance(classReference.getProject())
        .createSmartPsiElementPointer(classReference, classReference.getContainingFile());
      myElementToDelete = toDelete != null ? SmartPointerManager.getInstance(toDelete.getProject())
        .createSmartPsiElementPointer(toDelete, toDelete.getContainingFile()) : null;
    }

    /**
     * The preview works on a copy of the file, so each element is mapped into that copy and a new
     * quick fix is built there. If a required element cannot be mapped, no preview is produced.
     */
    @Override
    public @Nullable FileModifier getFileModifierForPreview(@NotNull PsiFile target) {
      PsiElement toReplace = PsiTreeUtil.findSameElementInCopy(getStartElement(), target);
      PsiElement memberReferenceExpression = PsiTreeUtil.findSameElementInCopy(getEndElement(), target);
      PsiElement classReference = PsiTreeUtil.findSameElementInCopy(myClassReference.getElement(), target);
      PsiElement elementToDelete = myElementToDelete != null ? PsiTreeUtil.findSameElementInCopy(myElementToDelete.getElement(), target) : null;
      if (toReplace != null && memberReferenceExpression != null && classReference != null) {
        return new PhpReplaceWithNullSafeOperatorQuickFix(toReplace, classReference, memberReferenceExpression, elementToDelete);
      }
      return null;
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    /**
     * For `if ($a !== null) { $x = $a->b; }`, this finds `$a` inside `$a->b`, changes the arrow
     * after it, and writes `$x=$a?->b;` in place of the if.
     */
    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile psiFile,
                       @NotNull PsiElement elementToReplace,
                       @NotNull PsiElement memberReferenceExpression) {
      String nullSafeReferenceText = memberReferenceExpression.getText();

      PsiElement arrow =
        getNextSiblingIgnoreWhitespace(findSameClassReference(myClassReference.getElement(), memberReferenceExpression), true);
      // Without an arrow token there is nothing to make null-safe, so the quick fix stops.
      if (arrow == null) {
        return;
      }
      // The arrow's range is made relative to the expression's start and replaced in its text. For
      // `$a->b->c` checked on `$a->b`, the arrow at offsets 5..7 gives `$a->b?->c`.
      String expressionToReplaceText = arrow.getTextRange()
        .shiftLeft(memberReferenceExpression.getTextRange().getStartOffset())
        .replace(nullSafeReferenceText, "?->");
      PsiElement parent = memberReferenceExpression.getParent();
      // Only the value is rebuilt, so an assignment's target is prefixed back; an assignment
      // without a target aborts the quick fix.
      if (parent instanceof AssignmentExpression) {
        expressionToReplaceText = recreateAssignmentText(expressionToReplaceText, (AssignmentExpression)parent);
        if (expressionToReplaceText == null) {
          return;
        }
      }
      // A return keeps its keyword, giving e.g. `return $a?->b`.
      if (parent instanceof PhpReturn && parent.getFirstChild() != null) {
        expressionToReplaceText = parent.getFirstChild().getText() + " " + expressionToReplaceText;
      }
      PsiElement nullSafeReference;
      // Replacing an if needs a whole statement with a closing semicolon, while a ternary is
      // replaced by an expression in place.
      if (elementToReplace instanceof Statement) {
        nullSafeReference = PhpPsiElementFactory.createStatement(project, expressionToReplaceText + ";");
      }
      else {
        nullSafeReference = PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, expressionToReplaceText);
      }

      elementToReplace.replace(nullSafeReference);
      // Deletes the else statement or trailing return after the replacement. The null check covers
      // a pointer that no longer resolves, as can happen when the statement lay inside the
      // replaced if.
      if (myElementToDelete != null && myElementToDelete.getElement() != null) {
        myElementToDelete.getElement().delete();
      }
    }

    /**
     * Joins target text and value with `=` and no spaces; returns null when the assignment has no
     * target.
     */
    private static @Nullable String recreateAssignmentText(String nullSafeReferenceText, AssignmentExpression parent) {
      PhpPsiElement variable = parent.getVariable();
      return variable != null ? variable.getText() + "=" + nullSafeReferenceText : null;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.operator");
    }
  }

  /**
   * Holds the condition and branches after getConditionalBranch normalization. EMPTY marks an
   * unusable ternary or if/else and carries only nulls.
   */
  private static final class ConditionalBranch {
    static final ConditionalBranch EMPTY = new ConditionalBranch(null, null, null);
    public PsiElement myCondition;
    public PsiElement myTrueVariant;
    public PsiElement myFalseVariant;

    private ConditionalBranch(PsiElement condition, PsiElement trueVariant, PsiElement falseVariant) {
      this.myCondition = condition;
      this.myTrueVariant = trueVariant;
      this.myFalseVariant = falseVariant;
    }
  }
}
