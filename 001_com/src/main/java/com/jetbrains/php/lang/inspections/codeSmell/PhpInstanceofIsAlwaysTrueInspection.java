/*
 * Reports PHP `$this instanceof X` tests where X is the enclosing class or one of its supers, and
 * offers a quick fix when one fits. The visitor keeps only instanceof on `$this` with a class
 * reference on the right. It skips assertion parts and closures that may be bound to another
 * object, then checks the hierarchy. For a trait, every non-trait class using it must qualify. The
 * public getFix and getFixInternal accept any TRUE or FALSE constant:
 * computeTopmostExpressionWithConstantValue climbs to the largest enclosing expression whose value
 * is still known, and getFixInternal picks one of the nested fix classes by that expression's
 * parent.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.inspections.probablyBug.PhpDuplicateSwitchCaseBodyInspection;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator.ConstantValue;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.GroupStatementSimpleImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.unwrap.PhpIfUnwrapper;
import com.jetbrains.php.refactoring.unwrap.PhpUnwrapper;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.LocalQuickFix.from;
import static com.intellij.util.ArrayUtil.getLastElement;
import static com.intellij.util.ObjectUtils.tryCast;

/*
 * "$this instanceof A" where the class containing this usage is A itself, a subclass of A or implements A
 */
public final class PhpInstanceofIsAlwaysTrueInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        // Anything other than an instanceof operator is ignored before any more costly lookup is
        // done.
        if (expression.getOperationType() != PhpTokenTypes.kwINSTANCEOF) {
          return;
        }
        // tryCast yields null when the left operand is not a plain variable, so calls and
        // properties on the left are not reported.
        Variable thiz = tryCast(expression.getLeftOperand(), Variable.class);
        if (!PhpLangUtil.isThisReference(thiz)) {
          return;
        }

        // A check that is part of an assertion is left alone even when it is always true.
        if (PhpConditionAlreadyCheckedInspection.isLogicalPartOfAssertion(expression)) return;

        // Only a ClassReference gives the FQN compared against the hierarchy below; any other
        // right operand ends the check.
        ClassReference classReference = tryCast(expression.getRightOperand(), ClassReference.class);
        if (classReference == null) return;

        String fqn = classReference.getFQN();

        // Without an enclosing class there is no type for `$this` to compare with.
        PhpClass containingClass = PhpClassImpl.getContainingClass(thiz);
        if (containingClass == null) {
          return;
        }

        Function function = PhpPsiUtil.getParentOfClass(expression, Function.class);
        // A closure that may be rebound can run with `$this` set to an object of another class, so
        // the test is not provably true there and nothing is reported.
        if (function != null && function.isClosure() && canRebind(function)) {
          return;
        }
        if (isAlwaysInHierarchy(fqn, containingClass, holder)) {
          // getFix may return null, for example inside a match arm condition, so the problem is
          // registered with either one fix or none.
          LocalQuickFix fix = getFix(ConstantValue.TRUE, expression);
          LocalQuickFix[] fixes = fix != null ? new LocalQuickFix[]{fix} : LocalQuickFix.EMPTY_ARRAY;

          holder.registerProblem(expression, PhpBundle.message("instanceof.is.always.true", fqn, thiz.getText()), fixes);
        }
      }
    };
  }

  /**
   * Inside a trait, `$this` is an instance of whichever class uses the trait, so each non-trait
   * user found through nested trait usages is checked. The first class outside the hierarchy stops
   * the walk. Example: trait T used by A extends Base and by C, with `$this instanceof Base` in T,
   * gives false because of C. A trait with no using class gives false, because usageExists stays
   * false.
   */
  private static boolean isAlwaysInHierarchy(String fqn, PhpClass containingClass, @NotNull ProblemsHolder holder) {
    if (containingClass.isTrait()) {
      Ref<Boolean> usageExists = new Ref<>(false);
      Ref<Boolean> classOutsideHierarchy = new Ref<>(false);
      PhpIndex.getInstance(holder.getProject()).processNestedTraitUsages(containingClass, null, phpClass -> {
        if (phpClass.isTrait()) {
          // A trait that uses this trait is not a concrete type of `$this`; returning true keeps
          // the walk going into its own users.
          return true;
        }
        usageExists.set(true);
        if (!isAlwaysInHierarchy(fqn, phpClass)) {
          classOutsideHierarchy.set(true);
          return false;
        }
        return true;
      });
      return usageExists.get() && !classOutsideHierarchy.get();
    }
    else {
      return isAlwaysInHierarchy(fqn, containingClass);
    }
  }

  /**
   * Walks the class's supers through processSupers and stops at the first whose FQN matches under
   * equalsClassNames; the flag stays false when none matches.
   */
  private static boolean isAlwaysInHierarchy(String fqn, PhpClass containingClass) {
    Ref<Boolean> alwaysInHierarchy = new Ref<>(false);
    PhpClassHierarchyUtils.processSupers(containingClass, true, true, (Processor<PhpClass>)aClass -> {
      if (PhpLangUtil.equalsClassNames(aClass.getFQN(), fqn)) {
        alwaysInHierarchy.set(true);
        return false;
      }
      else {
        return true;
      }
    });
    return alwaysInHierarchy.get();
  }

  /**
   * Decides whether a closure might be bound to another object. The closure must sit directly
   * under a CLOSURE element. If that element is itself an argument of the nearest enclosing call,
   * it may be bound by the callee. If it is assigned to something other than a plain variable, its
   * later use cannot be followed, so it is treated as rebindable. If it is assigned to a variable,
   * the variable's later uses decide. Every other placement returns false.
   */
  private static boolean canRebind(Function closure) {
    PsiElement parent = closure.getParent();
    if (!PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE)) {
      return false;
    }
    FunctionReference parentFunctionCall = PhpPsiUtil.getParentOfClass(closure, FunctionReference.class);
    // The closure element must be one of the call's direct parameters; a closure nested deeper
    // inside an argument expression does not match here.
    if (parentFunctionCall != null && ArrayUtil.find(parentFunctionCall.getParameters(), parent) >= 0) {
      return true;
    }
    AssignmentExpression assignment = ObjectUtils.tryCast(parent.getParent(), AssignmentExpression.class);
    if (assignment != null && assignment.getValue() == parent) {
      Variable assignedVariable = tryCast(assignment.getVariable(), Variable.class);
      if (assignedVariable == null) {
        return true;
      }
      return usedAsFunctionCallArgument(assignedVariable);
    }
    return false;
  }

  /**
   * Follows control flow from the variable's own access instruction to see whether the stored
   * closure later escapes. A read the local-aware check accepts sets the flag, and so does a
   * `->bindTo` call made on the variable. A write to the same name ends processing without setting
   * it, because the variable then holds a different value. With no access instruction the answer
   * is false.
   */
  private static boolean usedAsFunctionCallArgument(@NotNull Variable variable) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction == null) {
      return false;
    }

    Ref<Boolean> usedAsArgument = Ref.create(Boolean.FALSE);
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variable.getName())) {
          final PhpAccessInstruction.Access access = instruction.getAccess();
          // The variable is overwritten before any use, so the closure held in it cannot escape
          // from this point.
          if (access.isWrite()) {
            return false;
          }
          else if (((PhpAccessInstructionImpl)instruction).isReadOrReadRefAccessLocalAware()) {
            usedAsArgument.set(Boolean.TRUE);
            return false;
          }
          return true;
        }
        return true;
      }

      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        MethodReference reference = tryCast(instruction.getFunctionReference(), MethodReference.class);
        // Method names are compared with equalsFunctionNames, so `$f->BindTo(...)` also counts,
        // following PHP's case-insensitive method names.
        if (reference != null && PhpLangUtil.equalsFunctionNames(reference.getName(), "bindTo")) {
          Variable classReference = tryCast(reference.getClassReference(), Variable.class);
          if (classReference != null && PhpLangUtil.equalsVariableNames(classReference.getName(), variable.getName())) {
            usedAsArgument.set(Boolean.TRUE);
            return false;
          }
          return true;
        }
        return true;
      }
    });
    return usedAsArgument.get();
  }

  /**
   * Only TRUE and FALSE lead to a fix; any other constant returns null. The fix targets the
   * topmost expression that still has a known value, not the reported expression itself. Example:
   * in `if (!($this instanceof A))` the climb passes the parentheses and the negation and reaches
   * the if condition with FALSE.
   */
  public static @Nullable LocalQuickFix getFix(ConstantValue constantValue, @NotNull PsiElement expression) {
    if (constantValue == ConstantValue.TRUE || constantValue == ConstantValue.FALSE) {
      Pair<ConstantValue, PsiElement> pair = computeTopmostExpressionWithConstantValue(constantValue, expression, null);
      PsiElement parent = pair.second.getParent();
      if (parent instanceof PhpMatchArm) {
        if (((PhpMatchArm)parent).getConditions().contains(expression)) {
          // No fix is offered for match arm conditions
          return null;
        }
      }
      // A FALSE case would be deleted. If the case before it may fall through into it, deleting it
      // would also drop code that the earlier case reaches, so no fix is offered.
      if (pair.first != ConstantValue.TRUE) {
        PhpCase prevPhpCase = tryCast(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parent, true), PhpCase.class);
        if (prevPhpCase != null && !isAlwaysBreaks(prevPhpCase)) {
          return null;
        }
      }
      return getFixInternal(pair.first, pair.second);
    }
    return null;
  }

  /**
   * Returns true when, once this case matches, control never reaches the next case's code. The
   * last case trivially qualifies. Without a control-flow host instruction, or without a
   * true-condition successor, the result is false so that no fix is offered.
   */
  private static boolean isAlwaysBreaks(@NotNull PhpCase aCase) {
    PhpCase nextCase = tryCast(PhpPsiUtil.getNextSiblingIgnoreWhitespace(aCase, true), PhpCase.class);
    if (nextCase == null) return true;

    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(aCase);
    PhpHostInstruction caseHostInstruction = scopeHolder != null
                                             ? scopeHolder.getControlFlow().getInstruction(aCase, PhpHostInstruction.class)
                                             : null;
    if (caseHostInstruction == null) return false;

    // The successor condition whose result is true is the path taken when the case's value
    // matches.
    PhpInstruction trueCondition =
      ContainerUtil.find(caseHostInstruction.getSuccessors(), instruction -> instruction instanceof PhpConditionInstruction && ((PhpConditionInstruction)instruction).getResult());
    if (trueCondition == null) return false;

    Ref<Boolean> nextCaseIsAccessible = new Ref<>(false);
    TextRange nextCaseRange = nextCase.getTextRange();
    // Successors are walked from the matched path. An instruction anchored inside the next case
    // means control falls through into it. An anchor at or past the next case's end offset ends
    // that branch, because the code there lies after the next case. Anchorless instructions are
    // passed over.
    PhpControlFlowUtil.processSuccessors(trueCondition, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        PsiElement anchor = instruction.getAnchor();
        if (anchor == null) {
          return true;
        }
        TextRange anchorRange = anchor.getTextRange();
        if (nextCaseRange.contains(anchorRange)) {
          nextCaseIsAccessible.set(true);
          return false;
        }
        if (nextCaseRange.getEndOffset() <= anchorRange.getStartOffset()) {
          return false;
        }
        return super.processInstruction(instruction);
      }
    });
    return !nextCaseIsAccessible.get();
  }

  /**
   * Chooses a fix by what encloses the expression, checked in order: logical or coalesce operator,
   * if, ternary, last elseif, switch case, and finally a plain literal replacement. Every branch
   * except coalesce wraps a mod-command action with from and treats a null result as an error, so
   * the method never returns null.
   */
  public static @NotNull LocalQuickFix getFixInternal(ConstantValue constantValue, @NotNull PsiElement expression) {
    PsiElement parent = expression.getParent();
    boolean isTrue = constantValue == ConstantValue.TRUE;
    if (parent instanceof BinaryExpression) {
      final BinaryExpression binOp = (BinaryExpression)parent;
      IElementType type = binOp.getOperationType();
      // A true operand of && or a false operand of || does not change the result, so only that
      // operand is deleted. Example: `$this instanceof A && $x` becomes `$x`.
      if ((type == PhpTokenTypes.opAND && isTrue) ||
          (type == PhpTokenTypes.opOR && constantValue == ConstantValue.FALSE)) {
        LocalQuickFix fix = from(new PhpDeleteBinaryOperandQuickFix(expression));
        if (fix == null) {
          throw new IllegalStateException();
        }
        return fix;
      }
      // For `??` the whole expression is replaced by one operand: the left one for TRUE and the
      // right one otherwise, as the constructor of PhpReplaceBinaryExpressionWithOperandQuickFix
      // decides.
      if (type == PhpTokenTypes.opCOALESCE) {
        return new PhpReplaceBinaryExpressionWithOperandQuickFix(binOp, constantValue);
      }
    }
    if (parent instanceof If) {
      If anIf = (If)parent;
      // Only an if whose condition is this expression and which has no else or elseif is handled.
      // TRUE unwraps its body and FALSE deletes the whole statement. Other ifs fall through to the
      // literal replacement at the end.
      if (anIf.getCondition() == expression && anIf.getElseBranch() == null && anIf.getElseIfBranches().length == 0) {
        LocalQuickFix fix =
          isTrue ? from(new PhpUnwrapQuickFix(anIf)) : from(new PhpDeleteElementQuickFix(parent, PhpBundle.message("delete.if")));
        if (fix == null) {
          throw new IllegalStateException();
        }
        return fix;
      }
    }
    // A ternary whose condition is constant collapses to the branch that is always taken.
    if (parent instanceof TernaryExpression && ((TernaryExpression)parent).getCondition() == expression) {
      LocalQuickFix fix = from(new PhpReplaceTernaryWithTrueBranchQuickFix((TernaryExpression)parent, isTrue));
      if (fix == null) {
        throw new IllegalStateException();
      }
      return fix;
    }
    // Only the last elseif of an if without else is handled. TRUE turns it into an else and FALSE
    // deletes it. Earlier elseifs get the literal replacement instead.
    if (parent instanceof ElseIf) {
      If parentIf = tryCast(parent.getParent(), If.class);
      if (parentIf != null && parentIf.getElseBranch() == null && getLastElement(parentIf.getElseIfBranches()) == parent) {
        LocalQuickFix fix = isTrue
                            ? from(new PhpReplaceLastElseIfWithElseQuickFix(parent))
                            : from(new PhpDeleteElementQuickFix(parent, PhpBundle.message("delete.elseif")));
        if (fix == null) {
          throw new IllegalStateException();
        }
        return fix;
      }
    }
    // A case whose value is always true gets a default label placed before it. An always-false
    // case is removed by the shared redundant-case fix.
    if (parent instanceof PhpCase) {
      LocalQuickFix fix = isTrue
                          ? from(new PhpPrependDefaultCaseQuickFix((PhpCase)parent))
                          : PhpDuplicateSwitchCaseBodyInspection.PhpDeleteRedundantSwitchCaseQuickFix.INSTANCE;
      if (fix == null) {
        throw new IllegalStateException();
      }
      return fix;
    }
    LocalQuickFix fix = from(new PhpReplaceWithConstantQuickFix(expression, constantValue));
    if (fix == null) {
      throw new IllegalStateException();
    }
    return fix;
  }

  /**
   * Climbs from expression while its value stays known and returns the final value with the
   * topmost element reached. stopAt bounds the climb: an operand or ternary branch is evaluated
   * with its parent as stopAt, so it returns at once with only its own literal value, or UNKNOWN.
   */
  static Pair<ConstantValue, PsiElement> computeTopmostExpressionWithConstantValue(ConstantValue value,
                                                                                   PsiElement expression,
                                                                                   PsiElement stopAt) {
    PsiElement parent = expression.getParent();
    // Literal true or false overrides the value passed in, except directly under a case, so a case
    // label keeps the value given by the caller.
    if (!(parent instanceof PhpCase)) {
      if (PhpLangUtil.isTrue(expression)) {
        value = ConstantValue.TRUE;
      }
      else if (PhpLangUtil.isFalse(expression)) {
        value = ConstantValue.FALSE;
      }
    }

    if (stopAt != null && (parent == stopAt || expression == stopAt)) {
      return Pair.create(value, expression);
    }

    if (parent instanceof ParenthesizedExpression) {
      return computeTopmostExpressionWithConstantValue(value, parent, stopAt);
    }
    if (parent instanceof BinaryExpression) {
      PsiElement leftOperand = ((BinaryExpression)parent).getLeftOperand();
      // otherOperand is the sibling of expression in the binary, whichever side expression is on.
      PsiElement otherOperand = leftOperand == expression ? ((BinaryExpression)parent).getRightOperand() : leftOperand;
      ConstantValue constantValueOfOtherOperand =
        otherOperand != null
        ? computeTopmostExpressionWithConstantValue(ConstantValue.UNKNOWN, otherOperand, parent).first
        : ConstantValue.UNKNOWN;
      IElementType type = ((BinaryExpression)parent).getOperationType();
      // Example: `$this instanceof A && false` climbs with TRUE, the other operand is the literal
      // FALSE, and the whole && climbs further as FALSE.
      if (type == PhpTokenTypes.opAND &&
          ((value == ConstantValue.FALSE) || constantValueOfOtherOperand == ConstantValue.FALSE)) {
        return computeTopmostExpressionWithConstantValue(ConstantValue.FALSE, parent, stopAt);
      }

      if (type == PhpTokenTypes.opOR && ((value == ConstantValue.TRUE) || constantValueOfOtherOperand == ConstantValue.TRUE)) {
        return computeTopmostExpressionWithConstantValue(ConstantValue.TRUE, parent, stopAt);
      }

      // Equal operand values carry over to the whole expression: true && true stays TRUE and false
      // || false stays FALSE.
      if ((type == PhpTokenTypes.opOR || type == PhpTokenTypes.opAND) && value == constantValueOfOtherOperand) {
        return computeTopmostExpressionWithConstantValue(value, parent, stopAt);
      }

      // A comparison with a known operand has a known result. Example: `$this instanceof A ==
      // false` compares TRUE with FALSE, so the values differ and the equality climbs as FALSE,
      // while `!=` would climb as TRUE.
      if (constantValueOfOtherOperand != ConstantValue.UNKNOWN) {
        boolean equalValues = (constantValueOfOtherOperand == value);
        boolean equality = type == PhpTokenTypes.opEQUAL || type == PhpTokenTypes.opIDENTICAL;
        boolean nonEquality = type == PhpTokenTypes.opNOT_EQUAL || type == PhpTokenTypes.opNOT_IDENTICAL;
        if (equality || nonEquality) {
          return computeTopmostExpressionWithConstantValue(
            (equality && equalValues) || (!equalValues && nonEquality) ? ConstantValue.TRUE : ConstantValue.FALSE,
            parent,
            stopAt
          );
        }
      }
    }
    if (parent instanceof UnaryExpression) {
      // Under `!`, a TRUE value climbs as FALSE and any other value climbs as TRUE.
      if (PhpPsiUtil.isOfType(((UnaryExpression)parent).getOperation(), PhpTokenTypes.opNOT)) {
        return computeTopmostExpressionWithConstantValue(
          value == ConstantValue.TRUE ? ConstantValue.FALSE : ConstantValue.TRUE,
          parent,
          stopAt
        );
      }
    }
    // A constant ternary condition picks one branch, and only that branch's own literal value
    // carries upward. A missing true branch gives UNKNOWN, which stops the climb. A missing false
    // branch gives UNKNOWN_BOOLEAN_VALUE, which does not stop it.
    if (parent instanceof TernaryExpression &&
        ((TernaryExpression)parent).getCondition() == expression) {
      ConstantValue branchConstantValue;
      if (value == ConstantValue.TRUE) {
        PhpPsiElement trueVariant = ((TernaryExpression)parent).getTrueVariant();
        branchConstantValue =
          trueVariant != null
          ? computeTopmostExpressionWithConstantValue(ConstantValue.UNKNOWN, trueVariant, parent).first
          : ConstantValue.UNKNOWN;
      }
      else {
        PhpPsiElement falseVariant = ((TernaryExpression)parent).getFalseVariant();
        branchConstantValue =
          falseVariant != null
          ? computeTopmostExpressionWithConstantValue(ConstantValue.UNKNOWN, falseVariant, parent).first
          : ConstantValue.UNKNOWN_BOOLEAN_VALUE;
      }
      if (branchConstantValue != ConstantValue.UNKNOWN) {
        return computeTopmostExpressionWithConstantValue(branchConstantValue, parent, stopAt);
      }
    }
    // No rule applies to this parent, so the climb stops at the current expression.
    return Pair.create(value, expression);
  }

  private static final class PhpUnwrapQuickFix extends PsiUpdateModCommandAction<If> {
    private PhpUnwrapQuickFix(If anIf) {
      super(anIf);
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("unwrap.if");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull If element, @NotNull ModPsiUpdater updater) {
      // The unwrapping itself is done by PhpIfUnwrapper; the updater argument is not used.
      new PhpIfUnwrapper().unwrapElement(element, new PhpUnwrapper.Context(true));
    }
  }

  private static final class PhpReplaceWithConstantQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    /**
     * The constant whose PSI replaces the element, and whose presentable name appears in the fix
     * title.
     */
    private final ConstantValue myValue;

    private PhpReplaceWithConstantQuickFix(PsiElement element, ConstantValue value) {
      super(element);
      myValue = value;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.replace.with", myValue.getPresentableName());
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      element.replace(myValue.createPsi(context.project()));
    }
  }

  public static final class PhpDeleteBinaryOperandQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    private final String myText;

    public PhpDeleteBinaryOperandQuickFix(PsiElement expression) {
      super(expression);
      // The text is stored at construction, so the title still shows the deleted operand without
      // reading the element again.
      myText = expression.getText();
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is always an operand of a binary expression, since getFixInternal creates this
      // fix only under a BinaryExpression. The whole binary is replaced by the other operand, and
      // nothing happens if that operand is missing.
      BinaryExpression expression = (BinaryExpression)element.getParent();
      PsiElement elementToRemain = element == expression.getLeftOperand() ? expression.getRightOperand() : expression.getLeftOperand();
      if (elementToRemain == null) {
        return;
      }
      expression.replace(elementToRemain);
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("quick.fix.delete", myText);
    }
  }

  private static class PhpReplaceTernaryWithTrueBranchQuickFix extends PsiUpdateModCommandAction<TernaryExpression> {
    /**
     * True keeps the true branch and false keeps the false branch when the ternary is collapsed.
     */
    private final boolean myReplaceWithTrueBranch;

    protected PhpReplaceTernaryWithTrueBranchQuickFix(@NotNull TernaryExpression element, boolean trueBranch) {
      super(element);
      myReplaceWithTrueBranch = trueBranch;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.ternary.expression.with.true.branch",
                               myReplaceWithTrueBranch ? "true" : "false");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull TernaryExpression ternaryExpression, @NotNull ModPsiUpdater updater) {
      // trueVariant holds whichever branch was selected. A missing branch, as in a short ternary,
      // leaves the code unchanged.
      PhpPsiElement trueVariant = myReplaceWithTrueBranch ? ternaryExpression.getTrueVariant() : ternaryExpression.getFalseVariant();
      if (trueVariant == null) {
        return;
      }
      ternaryExpression.replace(trueVariant);
    }
  }

  private static class PhpReplaceLastElseIfWithElseQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    protected PhpReplaceLastElseIfWithElseQuickFix(@NotNull PsiElement element) {
      super(element);
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.elseif.with.else");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The edit always targets the last elseif of the nearest enclosing If, which getFixInternal
      // ensured is the element itself when the fix was offered.
      If anIf = PhpPsiUtil.getParentOfClass(element, false, If.class);
      if (anIf == null) {
        return;
      }
      ElseIf lastElseIf = getLastElement(anIf.getElseIfBranches());
      if (lastElseIf == null) {
        return;
      }
      Statement lastElseIfStatement = lastElseIf.getStatement();
      if (lastElseIfStatement == null) {
        return;
      }
      // The parser has no standalone else, so a throwaway if is parsed and its Else is taken. A
      // GroupStatementSimpleImpl body is placed in the `if: else: endif;` form and any other body
      // in the plain form, so the copied body text parses in its own syntax.
      Else newElse = lastElseIfStatement instanceof GroupStatementSimpleImpl
                     ? PhpPsiElementFactory.createFirstFromText(context.project(), Else.class, "if ($a): echo 1; else: " + lastElseIfStatement.getText() + " endif;")
                     : PhpPsiElementFactory.createFirstFromText(context.project(), Else.class, "if ($a) echo 1; else " + lastElseIfStatement.getText());
      if (newElse == null) {
        return;
      }
      lastElseIf.replace(newElse);
    }
  }

  private static class PhpReplaceBinaryExpressionWithOperandQuickFix extends LocalQuickFixOnPsiElement {
    private PhpReplaceBinaryExpressionWithOperandQuickFix(BinaryExpression parent, ConstantValue value) {
      // The start element is the whole `??` expression and the end element is the operand kept:
      // the left one for TRUE, otherwise the right one.
      super(parent, value == ConstantValue.TRUE ? parent.getLeftOperand() : parent.getRightOperand());
    }

    @Override
    public @NotNull String getText() {
      PsiElement element = getEndElement();
      return element != null ? PhpBundle.message("intention.name.replace.coalesce.expression.with", element.getText())
                             : PhpBundle.message("intention.name.replace.coalesce.expression.with.operand");
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile psiFile,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The coalesce expression is replaced by the stored operand. getText shows that operand's
      // text while it still exists, and a generic title otherwise.
      startElement.replace(endElement);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.name.replace.coalesce.expression.with.operand");
    }
  }

  private static class PhpPrependDefaultCaseQuickFix extends PsiUpdateModCommandAction<PhpCase> {
    private PhpPrependDefaultCaseQuickFix(PhpCase aCase) {
      super(aCase);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.name.prepend.default.case");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpCase aCase, @NotNull ModPsiUpdater updater) {
      // Any existing default is deleted first so the switch keeps a single default. The new empty
      // default, inserted right before this case, falls through into its body, so values no other
      // case matches also reach this body.
      PhpSwitch phpSwitch = PhpPsiUtil.getParentOfClass(aCase, PhpSwitch.class);
      if (phpSwitch == null) return;
      if (phpSwitch.getDefaultCase() != null) {
        phpSwitch.getDefaultCase().delete();
      }
      // The default case is taken from a parsed dummy switch; the assert relies on that fixed text
      // always containing one.
      PhpCase defaultCase = PhpPsiElementFactory.createPhpPsiFromText(context.project(), PhpSwitch.class, "switch($a) {default: }")
        .getDefaultCase();
      assert defaultCase != null;
      phpSwitch.addBefore(defaultCase, aCase);
    }
  }
}
