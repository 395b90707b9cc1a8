/*
 * Walks PHP syntax trees statement by statement and hands each expression it reaches, as a whole,
 * to a consumer supplied by the caller. Statement and control-flow methods descend into
 * conditions, bodies, branches and clauses through the private visitElements overloads, which pass
 * every child to the inherited apply. Expression kinds are routed to visitPhpExpression, which
 * only calls the consumer and does not descend further, so nested operands are left to the
 * consumer. The consumer is the only state and is fixed at construction.
 */
package com.jetbrains.php.lang.inspections.reference.visitors;

import com.intellij.psi.PsiElement;
import com.intellij.util.Consumer;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpEval;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpExpressionVisitor extends PhpElementVisitor {
  /**
   * Receives every expression the walk reaches, plus echo statements and the target reference of
   * use clauses; it is set once and never replaced.
   */
  @NotNull final Consumer<? super PhpPsiElement> myExpressionProcessor;

  public PhpExpressionVisitor(@NotNull Consumer<? super PhpPsiElement> expressionProcessor) {
    myExpressionProcessor = expressionProcessor;
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    if (element instanceof Statement) {
      visitPhpStatement((Statement) element);
    }
    if (element instanceof PhpExpression) {
      visitPhpExpression((PhpExpression) element);
    }
  }

  /**
   * Visits the if's own condition and body first, then each elseif branch, then the else branch,
   * so the consumer sees expressions in source order.
   */
  public void visitPhpIf(If ifStatement) {
    visitControlFlow(ifStatement);
    visitElements(ifStatement.getElseIfBranches());
    visitElements(ifStatement.getElseBranch());
  }

  /**
   * An elseif is handled like the if itself: its condition, then its body.
   */
  public void visitPhpElseIf(ElseIf elseIfStatement) {
    visitControlFlow(elseIfStatement);
  }

  public void visitPhpElse(Else elseStatement) {
    visitElements(elseStatement.getStatement());
  }

  public void visitPhpWhile(While whileStatement) {
    visitControlFlow(whileStatement);
  }

  public void visitPhpDoWhile(DoWhile doWhileStatement) {
    visitControlFlow(doWhileStatement);
  }

  /**
   * Order is key, value, iterated array, then loop body.
   */
  @Override
  public void visitPhpForeach(ForeachStatement foreach) {
    visitElements(foreach.getKey(), foreach.getValue(), foreach.getArray(), foreach.getStatement());
  }

  /**
   * The three header arrays go through the array-of-arrays overload, so the order is initializers,
   * conditions, then step expressions, with the body last.
   */
  public void visitPhpFor(For forStatement) {
    visitElements(forStatement.getInitialExpressions(), forStatement.getConditionalExpressions(), forStatement.getRepeatedExpressions());
    visitElements(forStatement.getStatement());
  }

  /**
   * The switch subject is visited before any case, and each case then visits its own condition and
   * body through visitPhpCase.
   */
  public void visitPhpSwitch(PhpSwitch switchStatement) {
    visitElements(switchStatement.getArgument());
    visitElements(switchStatement.getAllCases());
  }

  public void visitPhpCase(PhpCase phpCase) {
    visitControlFlow(phpCase);
  }

  /**
   * Catch clauses are visited before the try body and the finally block, so consumer order here
   * does not match source order.
   */
  public void visitPhpTry(Try tryStatement) {
    visitElements(tryStatement.getCatchClauses());
    visitElements(tryStatement.getStatement(), tryStatement.getFinallyBlock());
  }

  /**
   * Visits the caught exception part before the handler body.
   */
  @Override
  public void visitPhpCatch(Catch phpCatch) {
    visitElements(phpCatch.getException(), phpCatch.getStatement());
  }

  @Override
  public void visitPhpFinally(Finally element) {
    visitElements(element.getStatement());
  }

  public void visitPhpReturn(PhpReturn returnStatement) {
    visitElements(returnStatement.getArgument());
  }

  @Override
  public void visitPhpYield(PhpYield element) {
    visitElements(element.getArgument());
  }

  @Override
  public void visitPhpGroupStatement(GroupStatement groupStatement) {
    visitElements(groupStatement.getStatements());
  }

  @Override
  public void visitPhpGlobal(Global globalStatement) {
    visitElements(globalStatement.getVariables());
  }

  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    visitElements(namespace.getStatements());
  }

  /**
   * Sole point where expressions reach the consumer; it does not visit the expression's children,
   * so nested sub-expressions are not reported separately by this visitor.
   */
  @Override
  public void visitPhpExpression(PhpExpression expression) {
    myExpressionProcessor.consume(expression);
  }

  @Override
  public void visitPhpUse(PhpUse expression) {
    PhpReference targetReference = expression.getTargetReference();
    if (targetReference != null) {
      visitPhpExpression(targetReference);
    }
  }

  /**
   * This and the following overrides send each expression kind to visitPhpExpression, so the whole
   * expression reaches the consumer as one unit and its operands are not walked here.
   */
  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    visitPhpExpression(expression);
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
    visitPhpExpression(assignmentExpression);
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    visitPhpExpression(expression);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    visitPhpExpression(multiassignmentExpression);
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    visitPhpExpression(expr);
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    visitPhpExpression(variable);
  }

  @Override
  public void visitPhpClassReference(ClassReference classReference) {
    visitPhpExpression(classReference);
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    visitPhpExpression(reference);
  }

  @Override
  public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
    visitPhpExpression(constantReference);
  }

  @Override
  public void visitPhpFieldReference(FieldReference fieldReference) {
    visitPhpExpression(fieldReference);
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    visitPhpExpression(reference);
  }

  @Override
  public void visitPhpInclude(Include include) {
    visitPhpExpression(include);
  }

  @Override
  public void visitPhpConstantReference(ConstantReference reference) {
    visitPhpExpression(reference);
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    visitPhpExpression(expression);
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    visitPhpExpression(expression);
  }

  @Override
  public void visitPhpTernaryExpression(TernaryExpression expression) {
    visitPhpExpression(expression);
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    visitPhpExpression(expression);
  }

  @Override
  public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
    visitPhpExpression(expression);
  }

  @Override
  public void visitPhpIsset(PhpIsset issetExpression) {
    visitPhpExpression(issetExpression);
  }

  @Override
  public void visitPhpEmpty(PhpEmpty emptyExpression) {
    visitPhpExpression(emptyExpression);
  }

  /**
   * Unlike the expression kinds above, unset is not reported as a whole; each argument is visited
   * on its own.
   */
  @Override
  public void visitPhpUnset(PhpUnset unsetStatement) {
    visitElements(unsetStatement.getArguments());
  }

  @Override
  public void visitPhpExit(PhpExit exitExpression) {
    visitPhpExpression(exitExpression);
  }

  @Override
  public void visitPhpPrint(PhpPrintExpression printExpression) {
    visitPhpExpression(printExpression);
  }

  @Override
  public void visitPhpEval(PhpEval element) {
    visitPhpExpression(element);
  }

  /**
   * The throw itself is not reported; only its argument is passed on, and it reaches the consumer
   * if it is an expression.
   */
  @Override
  public void visitPhpThrowExpression(PhpThrowExpression throwExpression) {
    apply(throwExpression.getArgument());
  }

  /**
   * Each declaration in the static statement is visited in turn instead of the statement as a
   * whole.
   */
  public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
    staticStatement.getDeclarations().forEach(this::apply);
  }

  /**
   * The echo statement is given to the consumer directly as one element rather than having its
   * arguments visited one by one.
   */
  public void visitPhpEchoStatement(PhpEchoStatement echoStatement) {
    myExpressionProcessor.consume(echoStatement);
  }

  /**
   * Visits the original reference, then every override class reference, then the original, so all
   * names named in the rule are passed on.
   */
  @Override
  public void visitPhpTraitUseRule(PhpTraitUseRule rule) {
    apply(rule.getOriginalReference());
    for (ClassReference override : rule.getOverrides()) {
      apply(override);
    }
    apply(rule.getOriginal());
  }

  @Override
  public void visitPhpAttributesList(PhpAttributesList attributesList) {
    visitElements(attributesList.getAttributes());
  }

  /**
   * The attribute's class reference is visited before its arguments.
   */
  @Override
  public void visitPhpAttribute(PhpAttribute attribute) {
    apply(attribute.getClassReference());
    visitElements(attribute.getParameters());
  }

  /**
   * Visits the match subject first, then for each arm its conditions followed by its result
   * expression.
   */
  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    visitElements(matchExpression.getArgument());
    for (PhpMatchArm arm : matchExpression.getMatchArms()) {
      visitElements(arm.getConditions());
      visitElements(arm.getBodyExpression());
    }
  }

  /**
   * A constant has no dedicated handling; all of its children are visited.
   */
  @Override
  public void visitPhpConstant(Constant constant) {
    visitElements(constant.getChildren());
  }

  /**
   * Fallback for statements without a specific method: visits all children, which is how
   * visitPhpElement reaches nested statements and expressions.
   */
  @Override
  public void visitPhpStatement(Statement statement) {
    visitElements(statement.getChildren());
  }

  /**
   * Passes each element to apply in order; a single value from a getter such as getStatement
   * arrives here as a one-element array.
   */
  private void visitElements(PsiElement @NotNull ... elements) {
    for (PsiElement element : elements) {
      apply(element);
    }
  }

  /**
   * Same as the varargs form but for collections such as elseif branches, cases or catch clauses.
   */
  private void visitElements(Collection<? extends PsiElement> elements) {
    for (PsiElement element : elements) {
      apply(element);
    }
  }

  /**
   * Flattens several arrays into one pass, keeping the order of the arrays and of the elements
   * within each.
   */
  private void visitElements(PsiElement[] @NotNull ... elementArrays) {
    for (PsiElement[] elementArray : elementArrays) {
      visitElements(elementArray);
    }
  }

  /**
   * Shared by if, elseif, while, do-while and case: the condition is visited before the body.
   */
  private void visitControlFlow(@NotNull ControlStatement controlStmt) {
    visitElements(controlStmt.getCondition(), controlStmt.getStatement());
  }
}
