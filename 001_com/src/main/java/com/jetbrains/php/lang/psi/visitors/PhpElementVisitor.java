/*
 * Subclasses override the methods for the kinds they handle and let the rest fall through to the
 * more general methods. None of these methods calls accept on another element or visits children,
 * so an element below the visited one is reached only if a subclass walks on, for example by
 * overriding visitElement. A PHP file or expression code fragment goes to visitFile, not
 * visitPhpElement. EMPTY overrides nothing, so each call that reaches it does only what the base
 * methods do.
 */
package com.jetbrains.php.lang.psi.visitors;

import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.Nullable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpEval;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;

/**
 * Visitor of PHP PSI: each element's accept calls the method for its kind, which by default hands
 * on to the method of the more general kind (a method to visitPhpFunction, an expression to
 * visitPhpExpression, a statement to visitPhpStatement) and finally to visitPhpElement and
 * visitElement.
 */
public class PhpElementVisitor extends PsiElementVisitor {
  /** A visitor that visits nothing (a tool that has nothing to check in a file returns it). */
  public static final PhpElementVisitor EMPTY = new PhpElementVisitor();

  /** Visits the element, when there is one. */
  public void apply(@Nullable PsiElement element) {
    // A null element is skipped. Otherwise accept picks the method for the element's kind, which
    // calling a visitPhp method directly would bypass.
    if (element != null) element.accept(this);
  }

  /**
   * Every PHP kind's chain ends here and then in visitElement. A subclass that overrides
   * visitElement therefore sees each PHP element that no more specific method it overrides has
   * taken.
   */
  public void visitPhpElement(PhpPsiElement element) {
    visitElement(element);
  }

  /**
   * A code fragment is treated as a file. A visitor that overrides only visitPhpElement does not
   * see it.
   */
  public void visitPhpExpressionCodeFragment(PhpExpressionCodeFragment fragment) {
    visitFile(fragment);
  }

  /**
   * Like the code fragment, a PHP file bypasses visitPhpElement and goes to visitFile.
   */
  public void visitPhpFile(PhpFile file) {
    visitFile(file);
  }

  public void visitPhpArrayAccessExpression(ArrayAccessExpression element) {
    visitPhpExpression(element);
  }

  public void visitPhpArrayCreationExpression(ArrayCreationExpression element) {
    visitPhpExpression(element);
  }

  /**
   * Array hash elements and array indexes go straight to visitPhpElement, so visitPhpExpression
   * does not see them.
   */
  public void visitPhpArrayHashElement(ArrayHashElement element) {
    visitPhpElement(element);
  }

  public void visitPhpArrayIndex(ArrayIndex element) {
    visitPhpElement(element);
  }

  public void visitPhpAssignmentExpression(AssignmentExpression element) {
    visitPhpExpression(element);
  }

  public void visitPhpAttribute(PhpAttribute element) {
    visitPhpElement(element);
  }

  public void visitPhpAttributesList(PhpAttributesList element) {
    visitPhpElement(element);
  }

  public void visitPhpBinaryExpression(BinaryExpression element) {
    visitPhpExpression(element);
  }

  /**
   * break, continue and goto are handled as statements, like the loops and branches.
   */
  public void visitPhpBreak(PhpBreak element) {
    visitPhpStatement(element);
  }

  public void visitPhpCallableFunction(PhpCallableFunction element) {
    visitPhpExpression(element);
  }

  public void visitPhpCallableMethod(PhpCallableMethod element) {
    visitPhpExpression(element);
  }

  /**
   * Cases, catch, else, elseif and finally clauses also go to visitPhpStatement. A visitor that
   * overrides visitPhpStatement sees these parts as well as whole statements.
   */
  public void visitPhpCase(PhpCase element) {
    visitPhpStatement(element);
  }

  public void visitPhpCatch(Catch element) {
    visitPhpStatement(element);
  }

  /**
   * A class declaration skips both the expression and the statement methods.
   */
  public void visitPhpClass(PhpClass element) {
    visitPhpElement(element);
  }

  public void visitPhpClassConstantReference(ClassConstantReference element) {
    visitPhpExpression(element);
  }

  /**
   * Each type-declaration kind (class constant, field, parameter, return) goes first to
   * visitPhpTypeDeclaration and from there to visitPhpElement. One override of
   * visitPhpTypeDeclaration covers all four.
   */
  public void visitPhpClassConstantTypeDeclaration(PhpClassConstantType element) {
    visitPhpTypeDeclaration(element);
  }

  public void visitPhpClassFieldsList(PhpClassFieldsList element) {
    visitPhpElement(element);
  }

  /**
   * A class reference is an expression here, while a namespace reference goes straight to
   * visitPhpElement.
   */
  public void visitPhpClassReference(ClassReference element) {
    visitPhpExpression(element);
  }

  public void visitPhpConstant(Constant element) {
    visitPhpElement(element);
  }

  public void visitPhpConstantReference(ConstantReference element) {
    visitPhpExpression(element);
  }

  public void visitPhpContinue(PhpContinue element) {
    visitPhpStatement(element);
  }

  public void visitPhpDoWhile(DoWhile element) {
    visitPhpStatement(element);
  }

  public void visitPhpDocParamTag(PhpDocParamTag element) {
    visitPhpElement(element);
  }

  public void visitPhpDocTag(PhpDocTag element) {
    visitPhpElement(element);
  }

  public void visitPhpDocType(PhpDocType element) {
    visitPhpElement(element);
  }

  public void visitPhpDocVariable(PhpDocVariable element) {
    visitPhpElement(element);
  }

  public void visitPhpEchoStatement(PhpEchoStatement element) {
    visitPhpStatement(element);
  }

  public void visitPhpElse(Else element) {
    visitPhpStatement(element);
  }

  public void visitPhpElseIf(ElseIf element) {
    visitPhpStatement(element);
  }

  /**
   * empty, isset, unset, exit, eval, include and print are all treated as expressions, not
   * statements.
   */
  public void visitPhpEmpty(PhpEmpty element) {
    visitPhpExpression(element);
  }

  public void visitPhpEnumCase(PhpEnumCase element) {
    visitPhpElement(element);
  }

  public void visitPhpEval(PhpEval element) {
    visitPhpExpression(element);
  }

  public void visitPhpExit(PhpExit element) {
    visitPhpExpression(element);
  }

  /**
   * Every expression kind meets here before visitPhpElement.
   */
  public void visitPhpExpression(PhpExpression element) {
    visitPhpElement(element);
  }

  /**
   * Fields and constants are declarations and go straight to visitPhpElement.
   */
  public void visitPhpField(Field element) {
    visitPhpElement(element);
  }

  public void visitPhpFieldReference(FieldReference element) {
    visitPhpExpression(element);
  }

  public void visitPhpFieldTypeDeclaration(PhpFieldType element) {
    visitPhpTypeDeclaration(element);
  }

  public void visitPhpFinally(Finally element) {
    visitPhpStatement(element);
  }

  public void visitPhpFor(For element) {
    visitPhpStatement(element);
  }

  public void visitPhpForeach(ForeachStatement element) {
    visitPhpStatement(element);
  }

  /**
   * A function declaration goes to visitPhpElement. Methods reach this method too, by way of
   * visitPhpMethod.
   */
  public void visitPhpFunction(Function element) {
    visitPhpElement(element);
  }

  /**
   * Function calls go to visitPhpExpression. Method references have their own method, which also
   * goes straight to visitPhpExpression, so overriding this method does not catch method calls.
   */
  public void visitPhpFunctionCall(FunctionReference element) {
    visitPhpExpression(element);
  }

  public void visitPhpGlobal(Global element) {
    visitPhpStatement(element);
  }

  public void visitPhpGoto(PhpGoto element) {
    visitPhpStatement(element);
  }

  /**
   * A goto label goes to visitPhpElement, unlike goto itself, which is a statement.
   */
  public void visitPhpGotoLabel(PhpGotoLabel element) {
    visitPhpElement(element);
  }

  public void visitPhpGroupStatement(GroupStatement element) {
    visitPhpStatement(element);
  }

  public void visitPhpIf(If element) {
    visitPhpStatement(element);
  }

  public void visitPhpInclude(Include element) {
    visitPhpExpression(element);
  }

  public void visitPhpIsset(PhpIsset element) {
    visitPhpExpression(element);
  }

  public void visitPhpMatchExpression(PhpMatchExpression element) {
    visitPhpExpression(element);
  }

  /**
   * A method goes on to visitPhpFunction, so a visitor that overrides only visitPhpFunction sees
   * methods as well. Override this method to handle them apart.
   */
  public void visitPhpMethod(Method element) {
    visitPhpFunction(element);
  }

  public void visitPhpMethodReference(MethodReference element) {
    visitPhpExpression(element);
  }

  public void visitPhpModifierList(PhpModifierList element) {
    visitPhpElement(element);
  }

  public void visitPhpMultiassignmentExpression(MultiassignmentExpression element) {
    visitPhpExpression(element);
  }

  public void visitPhpNamespace(PhpNamespace element) {
    visitPhpElement(element);
  }

  /**
   * A namespace reference is not an expression here, unlike a class reference.
   */
  public void visitPhpNamespaceReference(PhpNamespaceReference element) {
    visitPhpElement(element);
  }

  public void visitPhpNewExpression(NewExpression element) {
    visitPhpExpression(element);
  }

  /**
   * Parameters and parameter lists go straight to visitPhpElement.
   */
  public void visitPhpParameter(Parameter element) {
    visitPhpElement(element);
  }

  public void visitPhpParameterList(ParameterList element) {
    visitPhpElement(element);
  }

  public void visitPhpParameterTypeDeclaration(PhpParameterType element) {
    visitPhpTypeDeclaration(element);
  }

  public void visitPhpParenthesizedExpression(ParenthesizedExpression element) {
    visitPhpExpression(element);
  }

  public void visitPhpPrint(PhpPrintExpression element) {
    visitPhpExpression(element);
  }

  public void visitPhpReturn(PhpReturn element) {
    visitPhpStatement(element);
  }

  public void visitPhpReturnType(PhpReturnType element) {
    visitPhpTypeDeclaration(element);
  }

  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression element) {
    visitPhpExpression(element);
  }

  /**
   * Every statement kind meets here before visitPhpElement.
   */
  public void visitPhpStatement(Statement element) {
    visitPhpElement(element);
  }

  public void visitPhpStaticStatement(PhpStaticStatement element) {
    visitPhpStatement(element);
  }

  public void visitPhpStringLiteralExpression(StringLiteralExpression element) {
    visitPhpExpression(element);
  }

  public void visitPhpSwitch(PhpSwitch element) {
    visitPhpStatement(element);
  }

  public void visitPhpTernaryExpression(TernaryExpression element) {
    visitPhpExpression(element);
  }

  /**
   * The throw statement and the throw expression take separate paths: one through
   * visitPhpStatement, the other through visitPhpExpression.
   */
  public void visitPhpThrow(PhpThrow element) {
    visitPhpStatement(element);
  }

  public void visitPhpThrowExpression(PhpThrowExpression element) {
    visitPhpExpression(element);
  }

  public void visitPhpTraitUseRule(PhpTraitUseRule element) {
    visitPhpElement(element);
  }

  public void visitPhpTry(Try element) {
    visitPhpStatement(element);
  }

  /**
   * Shared by the four type-declaration kinds before visitPhpElement.
   */
  public void visitPhpTypeDeclaration(PhpTypeDeclaration element) {
    visitPhpElement(element);
  }

  public void visitPhpUnaryExpression(UnaryExpression element) {
    visitPhpExpression(element);
  }

  public void visitPhpUnset(PhpUnset element) {
    visitPhpExpression(element);
  }

  public void visitPhpUse(PhpUse element) {
    visitPhpElement(element);
  }

  public void visitPhpUseList(PhpUseList element) {
    visitPhpElement(element);
  }

  /**
   * Variables are expressions, so visitPhpExpression sees each variable use.
   */
  public void visitPhpVariable(Variable element) {
    visitPhpExpression(element);
  }

  public void visitPhpWhile(While element) {
    visitPhpStatement(element);
  }

  /**
   * yield is an expression here, not a statement.
   */
  public void visitPhpYield(PhpYield element) {
    visitPhpExpression(element);
  }
}
