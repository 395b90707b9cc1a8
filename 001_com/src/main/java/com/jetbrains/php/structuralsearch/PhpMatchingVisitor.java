/*
 * Matches a PHP structural-search pattern tree against code. Each visit method receives a pattern
 * element, while the shared GlobalMatchingVisitor holds the code element being compared and the
 * running boolean result. Most visits first call getElement for a code element of the same PSI
 * type; that call records a failed match when the type differs. They then compare children
 * pairwise through myVisitor.match, the sequence helpers or text comparison. Follow-up checks go
 * through update, which evaluates a check only while the result is still true, so the order of
 * update calls decides what is compared first and what is skipped after a mismatch. Template
 * variables are found with isTypedVar and resolved through the compiled pattern's substitution
 * handlers instead of by text.
 */
package com.jetbrains.php.structuralsearch;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.structuralsearch.StructuralSearchUtil;
import com.intellij.structuralsearch.impl.matcher.CompiledPattern;
import com.intellij.structuralsearch.impl.matcher.GlobalMatchingVisitor;
import com.intellij.structuralsearch.impl.matcher.handlers.DelegatingHandler;
import com.intellij.structuralsearch.impl.matcher.handlers.MatchingHandler;
import com.intellij.structuralsearch.impl.matcher.handlers.SubstitutionHandler;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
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
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpEval;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.FunctionReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMatchingVisitor extends PhpElementVisitor {
  /**
   * Shared matcher that supplies the current code element, the match context and the running
   * result; every method here reads or writes that result.
   */
  private final GlobalMatchingVisitor myVisitor;

  public PhpMatchingVisitor(GlobalMatchingVisitor visitor) {
    myVisitor = visitor;
  }

  /**
   * Finds the first PhpExpression child of each eval with a child search rather than an accessor,
   * then compares the two with the general matcher.
   */
  @Override
  public void visitPhpEval(PhpEval patternEval) {
    final PhpEval eval = getElement(PhpEval.class);
    if (!myVisitor.setResult(eval != null)) return;

    update(() -> {
      final PhpExpression patternArgument =
        (PhpExpression)PhpPsiUtil.getChildByCondition(patternEval, PhpExpression.class::isInstance);
      final PhpExpression argument = (PhpExpression)PhpPsiUtil.getChildByCondition(eval, PhpExpression.class::isInstance);
      return myVisitor.match(patternArgument, argument);
    });
  }

  /**
   * Only the arguments are compared, and they are handed to myVisitor.match as returned by
   * getArgument.
   */
  @Override
  public void visitPhpExit(PhpExit patternExit) {
    final PhpExit exit = getElement(PhpExit.class);
    if (!myVisitor.setResult(exit != null)) return;

    update(() -> myVisitor.match(patternExit.getArgument(), exit.getArgument()));
  }

  /**
   * Variables of empty(...) are compared in order, but a pattern with no variables accepts any
   * list.
   */
  @Override
  public void visitPhpEmpty(final PhpEmpty patternEmpty) {
    final PhpEmpty empty = getElement(PhpEmpty.class);
    if (!myVisitor.setResult(empty != null)) return;

    update(() -> {
      final PsiElement[] patternVariables = patternEmpty.getVariables();
      final PsiElement[] variables = empty.getVariables();
      return matchSequentiallyOptionally(patternVariables, variables);
    });
  }

  /**
   * The call name comes from getNameIdentifierNode, or from the first child when that returns
   * null, and is matched as a possibly typed identifier. This direct call overwrites the result
   * that getElement set to true. For the arguments, a pattern `foo()` with no arguments matches
   * `foo($a, $b)`, because an empty pattern list passes matchSequentiallyOptionally.
   */
  @Override
  public void visitPhpFunctionCall(FunctionReference patternFunctionCall) {
    final FunctionReference functionCall = getElement(FunctionReference.class);
    if (functionCall == null) return;

    PsiElement nameIdentifier = ObjectUtils.notNull(getNameIdentifierNode(functionCall), functionCall.getFirstChild());
    PsiElement patternNameIdentifier = ObjectUtils.notNull(getNameIdentifierNode(patternFunctionCall), patternFunctionCall.getFirstChild());
    matchTypedIdentifier(patternNameIdentifier, nameIdentifier);
    update(() -> {
      PsiElement[] patternParameters = patternFunctionCall.getParameters();
      PsiElement[] parameters = functionCall.getParameters();
      return matchSequentiallyOptionally(patternParameters, parameters);
    });
  }

  /**
   * Null on either side fails without touching the shared result; otherwise the full element text
   * is used as the identifier text.
   */
  @Contract("null, _ -> false; _, null -> false")
  private boolean matchTypedIdentifier(@Nullable PsiElement patternIdentifier, @Nullable PsiElement identifier) {
    return patternIdentifier != null && identifier != null && matchTypedIdentifier(patternIdentifier, identifier, PsiElement::getText);
  }

  /**
   * Writes its outcome into the shared result and also returns it. A typed pattern identifier is
   * handed, with the whole code identifier, to its substitution handler. Any other identifier is
   * compared by matchText on the strings from textSupplier, and a null string on either side
   * fails.
   */
  private <T extends PsiElement> boolean matchTypedIdentifier(@NotNull T patternIdentifier,
                                                              @NotNull T identifier,
                                                              Function<T, String> textSupplier) {
    String patternText = textSupplier.apply(patternIdentifier);
    String text = textSupplier.apply(identifier);
    return myVisitor.setResult(isTypedVar(patternIdentifier)
                               ? handleTypedElement(patternIdentifier, identifier)
                               : patternText != null &&
                                          text != null &&
                                          myVisitor.matchText(patternText, text));
  }

  /**
   * The supplier runs only while the result is still true, because && short-circuits. Once the
   * result is false it stays false, and checks placed later are never evaluated, so any result
   * they would record is never written.
   */
  private void update(@NotNull Supplier<Boolean> supplier) {
    myVisitor.setResult(myVisitor.getResult() && supplier.get());
  }

  /**
   * Returns the PSI of the call's name node. With no name node, it looks at the second child PSI
   * and returns that Variable's name identifier, or null when the child is missing or not a
   * Variable. A null argument also yields null.
   */
  @Nullable
  public PsiElement getNameIdentifierNode(FunctionReference patternFunctionCall) {
    final ASTNode nameNode = patternFunctionCall != null
                             ? patternFunctionCall.getNameNode()
                             : null;
    if (nameNode == null) {
      final PsiElement element = patternFunctionCall != null && patternFunctionCall.getChildren().length > 1
                                 ? patternFunctionCall.getChildren()[1]
                                 : null;
      return element instanceof Variable
             ? ((Variable)element).getNameIdentifier()
             : null;
    }
    return nameNode.getPsi();
  }

  /**
   * Compares name, receiver, static flag and arguments in that order. The direct
   * matchTypedIdentifier call replaces the result from getElement, and the later steps use update,
   * so they stop at the first mismatch. Code elements that are FunctionReferenceImpl instances get
   * no further comparison here.
   */
  @Override
  public void visitPhpMethodReference(MethodReference patternMethodCall) {
    final MethodReference methodCall = getElement(MethodReference.class);
    if (methodCall == null || methodCall instanceof FunctionReferenceImpl) return;

    matchTypedIdentifier(getNameIdentifierNode(patternMethodCall), getNameIdentifierNode(methodCall));

    final PhpExpression patternClassReference = patternMethodCall.getClassReference();
    final PhpExpression classReference = methodCall.getClassReference();
    update(() -> matchClassReference(patternClassReference, classReference));

    update(() -> patternMethodCall.isStatic() == methodCall.isStatic());

    update(() -> {
      PsiElement[] patternParameterList = patternMethodCall.getParameters();
      PsiElement[] parameterList = methodCall.getParameters();
      return matchSequentiallyOptionally(patternParameterList, parameterList);
    });
  }

  /**
   * A typed pattern receiver that is not itself a method or field reference is bound as a whole
   * through matchTypedIdentifier. Chained receivers and plain expressions are matched
   * structurally, so their own visit methods run.
   */
  private boolean matchClassReference(@Nullable PhpExpression patternClassReference, @Nullable PhpExpression classReference) {
    return isTypedVar(patternClassReference) && !(patternClassReference instanceof MethodReference) &&
           !(patternClassReference instanceof FieldReference)
           ? matchTypedIdentifier(patternClassReference, classReference)
           : myVisitor.match(patternClassReference, classReference);
  }

  /**
   * A typed constant reference is passed to its handler together with the current code element of
   * any type, since getElement is not called on that path. A plain one must face a
   * ConstantReference and is then compared by text.
   */
  @Override
  public void visitPhpConstantReference(ConstantReference patternReference) {
    if (isTypedVar(patternReference)) {
      handleTypedElement(patternReference);
    }
    else {
      final ConstantReference element = getElement(ConstantReference.class);
      if (element != null) {
        myVisitor.setResult(myVisitor.matchText(patternReference, element));
      }
    }
  }

  /**
   * The name node is compared first, then the class part through matchClassReference, so a typed
   * variable can stand for either the constant name or the class qualifier.
   */
  @Override
  public void visitPhpClassConstantReference(ClassConstantReference patternConstantReference) {
    final MemberReference classConstantReference = getElement(ClassConstantReference.class);
    if (classConstantReference == null) {
      return;
    }
    matchTypedIdentifier(patternConstantReference.getNameNode(), classConstantReference.getNameNode());

    final PhpExpression patternClassReference = patternConstantReference.getClassReference();
    final PhpExpression classReference = classConstantReference.getClassReference();
    update(() -> matchClassReference(patternClassReference, classReference));
  }

  /**
   * Only the name nodes are compared, and a null name node on either side fails.
   */
  @Override
  public void visitPhpClassReference(ClassReference patternClassReference) {
    final ClassReference classReference = getElement(ClassReference.class);
    if (classReference == null) {
      return;
    }
    update(() -> matchTypedIdentifier(patternClassReference.getNameNode(), classReference.getNameNode()));
  }

  /**
   * Binds the typed pattern element to whatever code element myVisitor currently points at.
   */
  private void handleTypedElement(@NotNull PsiElement patternTypedParameter) {
    handleTypedElement(patternTypedParameter, myVisitor.getElement());
  }

  /**
   * When the handler is not a SubstitutionHandler, returns false without changing the shared
   * result. Otherwise it records and returns the handler's verdict on the code element in the
   * current match context.
   */
  private boolean handleTypedElement(@NotNull PsiElement patternTypedParameter, @NotNull PsiElement typedParameter) {
    final MatchingHandler handler = getHandler(patternTypedParameter);
    return handler instanceof SubstitutionHandler
           && myVisitor.setResult(((SubstitutionHandler)handler).handle(typedParameter, myVisitor.getMatchContext()));
  }

  /**
   * A Variable is looked up in the compiled pattern by its text; any other element by the handler
   * registered for the element itself. A DelegatingHandler is unwrapped one level by getDelegate.
   */
  @Nullable
  private MatchingHandler getHandler(@NotNull PsiElement patternTypedParameter) {
    final CompiledPattern pattern = myVisitor.getMatchContext().getPattern();
    final MatchingHandler handler = patternTypedParameter instanceof Variable
                                    ? pattern.getHandler(patternTypedParameter.getText())
                                    : pattern.getHandlerSimple(patternTypedParameter);
    return getDelegate(handler);
  }

  @Nullable
  private static MatchingHandler getDelegate(@Nullable MatchingHandler handler) {
    return handler instanceof DelegatingHandler compiledDecorator ? compiledDecorator.getDelegate() : handler;
  }

  @Contract("null -> false")
  public boolean isTypedVar(@Nullable PsiElement element) {
    return myVisitor.getMatchContext().getPattern().isTypedVar(element);
  }

  /**
   * Fallback for elements without a dedicated visit method. Identifier leaves that are typed
   * variables go to their handler; everything else must equal the code element by text.
   */
  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (StructuralSearchUtil.isIdentifier(element) && isTypedVar(element)) {
      handleTypedElement(element);
    }
    else {
      myVisitor.setResult(myVisitor.matchText(element, myVisitor.getElement()));
    }
  }

  /**
   * A statement that is only a template variable is bound whole by its handler; any other
   * statement compares its children with matchSons.
   */
  @Override
  public void visitPhpStatement(Statement patternStatement) {
    final Statement statement = getElement(Statement.class);
    if (statement == null) return;

    if (isTypedVarStatement(patternStatement, myVisitor.getMatchContext().getPattern())) {
      handleTypedElement(patternStatement);
    }
    else {
      myVisitor.setResult(myVisitor.matchSons(patternStatement, statement));
    }
  }

  /**
   * Compares the arguments with matchSequentially directly, without the empty-pattern shortcut of
   * matchSequentiallyOptionally.
   */
  public void visitPhpEchoStatement(PhpEchoStatement patternEcho) {
    final PhpEchoStatement echo = getElement(PhpEchoStatement.class);
    if (echo == null) {
      return;
    }
    myVisitor.setResult(myVisitor.matchSequentially(patternEcho.getArguments(), echo.getArguments()));
  }

  /**
   * Modifier equality is written first and overwrites getElement's result. The default value goes
   * through matchOptionally, and the name is checked last, both through update.
   */
  @Override
  public void visitPhpField(Field patternField) {
    final Field field = getElement(Field.class);
    if (field == null) return;

    myVisitor.setResult(patternField.getModifier() == field.getModifier());

    update(() -> myVisitor.matchOptionally(patternField.getDefaultValue(), field.getDefaultValue()));
    update(() -> matchTypedIdentifier(patternField.getNameIdentifier(), field.getNameIdentifier()));
  }

  /**
   * Compares parameters (an empty pattern list accepts any), then the return type through
   * matchOptionally, then the body via matchBody. The name check is skipped when both sides are
   * closures, so closure names are never compared.
   */
  @Override
  public void visitPhpFunction(com.jetbrains.php.lang.psi.elements.Function patternFunction) {
    final com.jetbrains.php.lang.psi.elements.Function function = getElement(com.jetbrains.php.lang.psi.elements.Function.class);
    if (function == null) {
      return;
    }

    myVisitor.setResult(matchSequentiallyOptionally(patternFunction.getParameters(), function.getParameters()));
    update(() -> myVisitor.matchOptionally(patternFunction.getTypeDeclaration(), function.getTypeDeclaration()));
    update(() -> matchBody(patternFunction, function));

    update(() -> (patternFunction.isClosure() && function.isClosure()) ||
                 matchTypedIdentifier(patternFunction.getNameIdentifier(), function.getNameIdentifier()));
  }

  /**
   * The class name replaces the result. Then come the modifiers, the first extends entry, the
   * implemented interfaces in any order, and finally own methods and own fields in any order. Only
   * the first extends reference on each side is compared, and getFirstItem gives null for an empty
   * list.
   */
  @Override
  public void visitPhpClass(PhpClass patternClass) {
    final PhpClass clazz = getElement(PhpClass.class);
    if (clazz == null) return;

    matchTypedIdentifier(patternClass.getNameIdentifier(), clazz.getNameIdentifier());
    update(() -> checkModifiers(patternClass, clazz));
    update(() -> myVisitor.match(ContainerUtil.getFirstItem(patternClass.getExtendsList().getReferenceElements()),
                                 ContainerUtil.getFirstItem(clazz.getExtendsList().getReferenceElements())));

    update(() -> myVisitor.matchInAnyOrder(patternClass.getImplementsList().getReferenceElements().toArray(ClassReference.EMPTY_ARRAY),
                                           clazz.getImplementsList().getReferenceElements().toArray(ClassReference.EMPTY_ARRAY)));

    update(() -> myVisitor.matchInAnyOrder(patternClass.getOwnMethods(), clazz.getOwnMethods()));
    update(() -> myVisitor.matchInAnyOrder(patternClass.getOwnFields(), clazz.getOwnFields()));
  }

  /**
   * pushResult runs before any comparison. scopeMatch in the finally block receives the pattern
   * name, whether it is a typed variable, and the code name, so the pair stays balanced on every
   * exit path. Parameters, method type, first PSI child, return type, body and the old-style
   * constructor rule are all checked before the name.
   */
  @Override
  public void visitPhpMethod(Method patternMethod) {
    final Method method = getElement(Method.class);
    if (method == null) return;
    myVisitor.getMatchContext().pushResult();
    try {
      myVisitor.setResult(matchSequentiallyOptionally(patternMethod.getParameters(), method.getParameters()));
      // The method types returned by getMethodType(true) must be identical on both sides.
      update(() -> method.getMethodType(true) == patternMethod.getMethodType(true));
      update(() -> myVisitor.match(patternMethod.getFirstPsiChild(), method.getFirstPsiChild()));
      update(() -> myVisitor.match(patternMethod.getTypeDeclaration(), method.getTypeDeclaration()));
      update(() -> matchBody(patternMethod, method));

      matchOldStyleConstructor(patternMethod, method);

      // A match that already failed returns early, so the name check below only runs on a
      // successful match. The finally block still runs.
      if (!myVisitor.getResult()) return;

      // A typed method name is not compared by text here; it is left to scopeMatch, which receives
      // the typed flag.
      update(() -> isTypedVar(patternMethod.getNameIdentifier()) || myVisitor.matchText(patternMethod.getNameIdentifier(), method.getNameIdentifier()));
    } finally {
      myVisitor.scopeMatch(patternMethod.getNameIdentifier(), isTypedVar(patternMethod.getNameIdentifier()),
                           method.getNameIdentifier());
    }
  }

  /**
   * An empty pattern array matches any code array, including a longer one: pattern arguments []
   * against [$a, $b] return true without calling matchSequentially. A non-empty pattern array
   * needs a sequential match.
   */
  private boolean matchSequentiallyOptionally(PsiElement[] patternElements, PsiElement[] elements) {
    return patternElements.length == 0 || myVisitor.matchSequentially(patternElements, elements);
  }

  // a public PHP4 style constructor in the pattern
  // only matches a public PHP4 style constructor
  public void matchOldStyleConstructor(Method patternMethod, Method method) {
    // The rule applies only when the pattern method is public and has the same name as its
    // containing class. The code method must then also be public and named like its own class, or
    // the result becomes false.
    PhpClass patternClass = patternMethod.getContainingClass();
    if (patternClass != null && patternMethod.getAccess().isPublic() && StringUtil.equals(patternClass.getName(), patternMethod.getName())) {
      PhpClass clazz = method.getContainingClass();
      if (clazz == null || !StringUtil.equals(clazz.getName(), method.getName()) || !method.getAccess().isPublic()) {
        myVisitor.setResult(false);
      }
      else {
        // With both constructor shapes present, the class names are matched as identifiers, so a
        // template variable on the pattern class name can bind. This call writes the shared result
        // directly.
        matchTypedIdentifier(patternClass.getNameIdentifier(), clazz.getNameIdentifier());
      }
    }
  }

  /**
   * Uses the first GroupStatement child of each element as its body. A pattern with no
   * GroupStatement child accepts any code, with or without a body. Code without one fails against
   * a pattern that has one.
   */
  public boolean matchBody(PsiElement pattern, PsiElement element) {
    final GroupStatement patternBody =
      (GroupStatement)PhpPsiUtil.getChildByCondition(pattern, GroupStatement.INSTANCEOF);
    final GroupStatement body = (GroupStatement)PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);
    return match(patternBody, body);
  }

  /**
   * Only the case with both bodies present writes the shared result. The null shortcuts just
   * return, and callers pass that value through setResult or update.
   */
  public boolean match(GroupStatement patternBody, GroupStatement body) {
    if (patternBody == null) return true;
    if (body == null) return false;
    return myVisitor.setResult(myVisitor.matchSequentially(patternBody.getStatements(), body.getStatements()));
  }

  /**
   * The identifier text is the parameter name from getName. A typed pattern parameter is bound
   * with the whole Parameter element, while a plain one is compared by name only, so its type and
   * default value play no part.
   */
  @Override
  public void visitPhpParameter(Parameter patternParameter) {
    final Parameter parameter = getElement(Parameter.class);
    if (parameter == null) return;
    matchTypedIdentifier(patternParameter, parameter, Parameter::getName);
  }

  /**
   * Variables are compared by full element text, or bound through the handler when the pattern
   * variable is typed.
   */
  @Override
  public void visitPhpVariable(Variable patternVariable) {
    final Variable variable = getElement(Variable.class);
    if (variable == null) return;
    matchTypedIdentifier(patternVariable, variable);
  }

  /**
   * Condition, elseif branches (an empty pattern list accepts any) and else branch are joined with
   * &&, so later parts are skipped after a mismatch. The body follows through update.
   */
  public void visitPhpIf(If patternIfStatement) {
    final If ifStatement = getElement(If.class);
    if (ifStatement == null) return;

    myVisitor.setResult(
      myVisitor.match(patternIfStatement.getCondition(), ifStatement.getCondition()) &&
      matchSequentiallyOptionally(patternIfStatement.getElseIfBranches(), ifStatement.getElseIfBranches()) &&
      myVisitor.match(patternIfStatement.getElseBranch(), ifStatement.getElseBranch())
    );
    update(() -> matchBody(patternIfStatement, ifStatement));
  }

  /**
   * The array, key and value expressions are compared, stopping at the first mismatch, before the
   * body.
   */
  @Override
  public void visitPhpForeach(ForeachStatement patternForeach) {
    final ForeachStatement foreach = getElement(ForeachStatement.class);
    if (foreach == null) return;

    myVisitor.setResult(myVisitor.match(patternForeach.getArray(), foreach.getArray()) &&
                        myVisitor.match(patternForeach.getKey(), foreach.getKey()) &&
                        myVisitor.match(patternForeach.getValue(), foreach.getValue()));
    update(() -> matchBody(patternForeach, foreach));
  }

  /**
   * Passes matchSequentially the first statement of each block, or null for an empty block via
   * getFirstElement, rather than the statement arrays.
   */
  @Override
  public void visitPhpGroupStatement(GroupStatement patternGroupStatement) {
    final GroupStatement groupStatement = getElement(GroupStatement.class);
    if (groupStatement == null) return;
    myVisitor.setResult(myVisitor
                          .matchSequentially(ArrayUtil.getFirstElement(patternGroupStatement.getStatements()),
                                             ArrayUtil.getFirstElement(groupStatement.getStatements())));
  }

  public void visitPhpElseIf(ElseIf patternElseIf) {
    final ElseIf elseIf = getElement(ElseIf.class);
    if (elseIf == null) return;
    // The condition is compared first and the branch body only while it still matches.
    myVisitor.setResult(myVisitor.match(patternElseIf.getCondition(), elseIf.getCondition()));

    update(() -> matchBody(patternElseIf, elseIf));
  }

  public void visitPhpElse(Else patternElseStatement) {
    final Else elseStatement = getElement(Else.class);
    if (elseStatement == null) return;
    // Only the statements returned by getStatement are compared.
    myVisitor.setResult(myVisitor.match(patternElseStatement.getStatement(), elseStatement.getStatement()));
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression patternExpr) {
    final UnaryExpression expr = getElement(UnaryExpression.class);
    if (expr == null) return;

    // The operator is compared as an element before the operand.
    myVisitor.setResult(myVisitor.match(patternExpr.getOperation(), expr.getOperation()) &&
                        myVisitor.match(patternExpr.getValue(), expr.getValue()));
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression patternBinaryExpression) {
    final BinaryExpression binaryExpression = getElement(BinaryExpression.class);
    if (binaryExpression == null) return;

    // Compares left operand, operator and right operand in that order, with no operand swap. A
    // pattern `$a + 1` against `1 + $a` therefore pairs $a with 1.
    myVisitor.setResult(
      myVisitor.match(patternBinaryExpression.getLeftOperand(), binaryExpression.getLeftOperand()) &&
      myVisitor.match(patternBinaryExpression.getOperation(), binaryExpression.getOperation()) &&
      myVisitor.match(patternBinaryExpression.getRightOperand(), binaryExpression.getRightOperand()));
  }

  /**
   * All four kind flags must be equal: a plain class pattern fails against an abstract or final
   * class, and an interface pattern only matches interfaces.
   */
  public boolean checkModifiers(PhpClass patternClass, PhpClass clazz) {
    return clazz.isInterface() == patternClass.isInterface() &&
           clazz.isTrait() == patternClass.isTrait() &&
           clazz.isAbstract() == patternClass.isAbstract() &&
           clazz.isFinal() == patternClass.isFinal();
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression patternAssignment) {
    final AssignmentExpression assignment = getElement(AssignmentExpression.class);
    if (assignment == null) return;
    final PhpPsiElement patternVariable = patternAssignment.getVariable();
    final PhpPsiElement variable = assignment.getVariable();
    // Compares the value first. Then both variables must be non-null, then the first
    // non-whitespace sibling after each variable is compared, and the variables themselves last.
    myVisitor.setResult(myVisitor.match(patternAssignment.getValue(), assignment.getValue()) &&
                        patternVariable != null && variable != null &&
                        myVisitor.match(PhpPsiUtil.getNextSiblingIgnoreWhitespace(patternVariable, true),
                                        PhpPsiUtil.getNextSiblingIgnoreWhitespace(variable, true)) &&
                        myVisitor.match(patternVariable, variable));
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression patternExpression) {
    final SelfAssignmentExpression expression = getElement(SelfAssignmentExpression.class);
    if (expression == null) return;
    // Variable, operator and value are compared in order, stopping at the first mismatch.
    myVisitor.setResult(myVisitor.match(patternExpression.getVariable(), expression.getVariable())
                        && myVisitor.match(patternExpression.getOperation(), expression.getOperation())
                        && myVisitor.match(patternExpression.getValue(), expression.getValue()));
  }

  public void visitPhpFor(For patternFor) {
    final For aFor = getElement(For.class);
    if (aFor == null) return;
    // Each of the three header lists uses the optional helper, so a pattern with empty header
    // lists accepts any header. The body is compared last.
    myVisitor.setResult(matchSequentiallyOptionally(patternFor.getInitialExpressions(), aFor.getInitialExpressions()) &&
                        matchSequentiallyOptionally(patternFor.getConditionalExpressions(), aFor.getConditionalExpressions()) &&
                        matchSequentiallyOptionally(patternFor.getRepeatedExpressions(), aFor.getRepeatedExpressions()) &&
                        matchBody(patternFor, aFor));
  }

  @Override
  public void visitPhpFieldReference(FieldReference patternFieldReference) {
    final FieldReference fieldReference = getElement(FieldReference.class);
    if (fieldReference == null) return;
    // Compares the receiver via matchClassReference, then the name node, then the static flag; &&
    // stops at the first mismatch.
    myVisitor.setResult(
      matchClassReference(patternFieldReference.getClassReference(), fieldReference.getClassReference()) &&
      matchTypedIdentifier(patternFieldReference.getNameNode(), fieldReference.getNameNode()) &&
      patternFieldReference.isStatic() == fieldReference.isStatic()
    );
  }

  /**
   * Converts the AST nodes to PSI. A null node becomes null and so fails in the PSI overload.
   */
  private boolean matchTypedIdentifier(@Nullable ASTNode patternNode, @Nullable ASTNode node) {
    PsiElement patternNameIdentifier = patternNode != null ? patternNode.getPsi() : null;
    PsiElement nameIdentifier = node != null ? node.getPsi() : null;
    return matchTypedIdentifier(patternNameIdentifier, nameIdentifier);
  }

  public void visitPhpReturn(PhpReturn patternReturnStatement) {
    final PhpReturn phpReturn = getElement(PhpReturn.class);
    if (phpReturn == null) return;
    // Only the returned expressions are compared, via myVisitor.match.
    myVisitor.setResult(myVisitor.match(patternReturnStatement.getArgument(), phpReturn.getArgument()));
  }

  /**
   * Writes into the result whether the current code element is an instance of aClass, and returns
   * it cast or null. Callers that return on null therefore leave the match recorded as failed. The
   * isInstance test covers the unchecked cast.
   */
  @Nullable
  private <T extends PhpPsiElement> T getElement(@NotNull Class<T> aClass) {
    final PsiElement other = myVisitor.getElement();
    return myVisitor.setResult(aClass.isInstance(other))
           ? (T)other
           : null;
  }

  /**
   * True only for a StatementImpl whose single child is a ConstantReference, or whose two children
   * are a ConstantReference and a PsiErrorElement, and that the compiled pattern reports as a real
   * typed variable. Three children fail the length test before the pattern is consulted.
   */
  public static boolean isTypedVarStatement(Statement statement, CompiledPattern pattern) {
    PsiElement[] children = statement.getChildren();
    return children.length > 0
           && children.length < 3
           && statement instanceof StatementImpl
           && children[0] instanceof ConstantReference
           && (children.length == 1 || children[1] instanceof PsiErrorElement)
           && pattern.isRealTypedVar(statement);
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression patternString) {
    final StringLiteralExpression string = getElement(StringLiteralExpression.class);
    if (string == null) return;

    // The handler stored under HANDLER_KEY on the pattern literal decides which of three
    // comparisons is used.
    final MatchingHandler handler = patternString.getUserData(CompiledPattern.HANDLER_KEY);
    if (handler instanceof SubstitutionHandler) {
      // The substitution handler receives offsets 1 to length-1, which drops the first and last
      // characters. For a literal of text length 5 that is offsets 1 to 4, covering three
      // characters.
      myVisitor.setResult(((SubstitutionHandler)handler).handle(string, 1, string.getTextLength() - 1, myVisitor.getMatchContext()));
    }
    else if (handler != null) {
      myVisitor.setResult(handler.match(patternString, string, myVisitor.getMatchContext()));
    }
    else {
      // Without a handler only getContents is compared by text, so the surrounding quote
      // characters take no part.
      myVisitor.setResult(myVisitor.matchText(patternString.getContents(), string.getContents()));
    }
  }

  @Override
  public void visitPhpNewExpression(NewExpression patternNewExpression) {
    final NewExpression newExpression = getElement(NewExpression.class);
    if (newExpression == null) return;

    // The class reference is compared first, then the parameter lists through matchSonsOptionally.
    myVisitor.setResult(myVisitor.match(patternNewExpression.getClassReference(), newExpression.getClassReference()));
    update(() -> myVisitor.matchSonsOptionally(patternNewExpression.getParameterList(), newExpression.getParameterList()));
  }

  @Override
  public void visitPhpConstant(Constant patternConstant) {
    final Constant constant = getElement(Constant.class);
    if (constant == null) return;

    // A define() pattern only matches a define() constant. A non-define pattern fails against a
    // define and otherwise compares value then name.
    if (patternConstant instanceof PhpDefine) {
      if (constant instanceof PhpDefine) {
        myVisitor.setResult(matchDefineConstant((PhpDefine)patternConstant, (PhpDefine)constant));
      }
      else {
        myVisitor.setResult(false);
      }
      return;
    }
    myVisitor.setResult(!(constant instanceof PhpDefine));

    update(() -> myVisitor.match(patternConstant.getValue(), constant.getValue()));
    update(() -> matchTypedIdentifier(patternConstant.getNameIdentifier(), constant.getNameIdentifier()));
  }

  /**
   * Both defines must have a FunctionReference as first child. Their arguments are then compared
   * with the optional helper, so a pattern with no arguments accepts any define.
   */
  private boolean matchDefineConstant(PhpDefine patternDefine, PhpDefine define) {
    FunctionReference patternReference = ObjectUtils.tryCast(patternDefine.getFirstChild(), FunctionReference.class);
    FunctionReference reference = ObjectUtils.tryCast(define.getFirstChild(), FunctionReference.class);

    if (reference == null || patternReference == null) {
      return false;
    }

    return matchSequentiallyOptionally(patternReference.getParameters(), reference.getParameters());
  }

  public void visitPhpTry(Try patternTryStatement) {
    final Try aTry = getElement(Try.class);
    if (aTry == null) return;

    // Compares the try body, then the catch clauses in order (an empty pattern list accepts any),
    // then the finally block.
    myVisitor.setResult(matchBody(patternTryStatement, aTry));

    update(() -> {
      final Catch[] patternCatchClauses = patternTryStatement.getCatchClauses();
      final Catch[] catchClauses = aTry.getCatchClauses();
      return matchSequentiallyOptionally(patternCatchClauses, catchClauses);
    });

    update(() -> myVisitor.match(patternTryStatement.getFinallyBlock(), aTry.getFinallyBlock()));
  }

  @Override
  public void visitPhpCatch(Catch patternCatch) {
    final Catch aCatch = getElement(Catch.class);
    if (aCatch == null) return;

    // Compares the caught variable, then the exception types in order, then the catch body.
    myVisitor.setResult(myVisitor.match(patternCatch.getException(), aCatch.getException()));
    update(
      () -> matchSequentiallyOptionally(patternCatch.getExceptionTypes().toArray(ClassReference.EMPTY_ARRAY),
                                        aCatch.getExceptionTypes().toArray(ClassReference.EMPTY_ARRAY)));

    update(() -> matchBody(patternCatch, aCatch));
  }

  @Override
  public void visitPhpFinally(Finally patternFinally) {
    final Finally aFinally = getElement(Finally.class);
    if (aFinally == null) return;

    // Only the finally bodies are compared, through matchBody.
    myVisitor.setResult(matchBody(patternFinally, aFinally));
  }

  @Override
  public void visitPhpYield(PhpYield patternYield) {
    matchStatementWithArgument(patternYield);
  }

  /**
   * getElement uses the runtime class of the pattern element, so the code element must be an
   * instance of that concrete class and not merely of StatementWithArgument. Yield, break,
   * continue and throw share this path and compare only their arguments.
   */
  private <T extends StatementWithArgument> void matchStatementWithArgument(T patternElement) {
    final StatementWithArgument element = getElement(patternElement.getClass());
    if (element == null) return;
    myVisitor.setResult(myVisitor.match(patternElement.getArgument(), element.getArgument()));
  }

  @Override
  public void visitPhpNamespace(PhpNamespace patternNamespace) {
    final PhpNamespace namespace = getElement(PhpNamespace.class);
    if (namespace == null) return;

    // The name replaces the result; brace style and then the statements follow, the statements
    // with the optional helper.
    matchTypedIdentifier(patternNamespace.getNameIdentifier(), namespace.getNameIdentifier());
    update(() -> matchBraces(patternNamespace, namespace));
    update(
      () -> matchSequentiallyOptionally(patternNamespace.getStatements(), namespace.getStatements()));
  }

  /**
   * When the pattern namespace is braced but its last child does not begin with a left-brace
   * token, brace style is not checked. Otherwise both braced flags must agree.
   */
  private static boolean matchBraces(@NotNull PhpNamespace patternNamespace, @NotNull PhpNamespace namespace) {
    final boolean patternBraced = patternNamespace.isBraced();
    if (patternBraced) {
      PsiElement groupStatement = patternNamespace.getLastChild();
      if (!PhpPsiUtil.isOfType(groupStatement.getFirstChild(), PhpTokenTypes.chLBRACE)) {
        return true;
      }
    }
    return patternBraced == namespace.isBraced();
  }

  /**
   * A null pattern block accepts anything and a null code block fails. Otherwise the statements go
   * through the array helper, where an empty pattern list accepts any.
   */
  private boolean matchSequentiallyOptionally(@Nullable GroupStatement patternGroupStatement, @Nullable GroupStatement groupStatement) {
    if (patternGroupStatement == null) return true;
    if (groupStatement == null) return false;
    return matchSequentiallyOptionally(patternGroupStatement.getStatements(), groupStatement.getStatements());
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression patternArrayAccessExpression) {
    final ArrayAccessExpression arrayAccessExpression = getElement(ArrayAccessExpression.class);
    if (arrayAccessExpression == null) return;

    // The indexed value is compared before the index.
    myVisitor.setResult(myVisitor.match(patternArrayAccessExpression.getValue(),
                                        arrayAccessExpression.getValue()));
    update(() -> myVisitor.match(patternArrayAccessExpression.getIndex(),
                                 arrayAccessExpression.getIndex()));
  }

  @Override
  public void visitPhpArrayIndex(ArrayIndex patternIndex) {
    final ArrayIndex index = getElement(ArrayIndex.class);
    if (index == null) return;

    // Passes the single value elements, not arrays, to matchSequentially.
    myVisitor.setResult(myVisitor.matchSequentially(patternIndex.getValue(), index.getValue()));
  }

  @Override
  public void visitPhpUse(PhpUse patternUse) {
    final PhpUse use = getElement(PhpUse.class);
    if (use == null) return;

    // Compares the name identifiers, the trait-import flag, the keyword taken from each use list,
    // and then the target reference, stopping at the first mismatch.
    myVisitor.setResult(myVisitor
                          .matchSequentially(patternUse.getNameIdentifier(), use.getNameIdentifier()));
    update(() -> patternUse.isTraitImport() == use.isTraitImport());

    final PhpUseList patternUseList = PhpUseImpl.getUseList(patternUse), useList = PhpUseImpl.getUseList(use);
    update(() -> PhpGroupUseElement.getKeyword(patternUse, patternUseList).equals(PhpGroupUseElement.getKeyword(use, useList)));

    update(() -> myVisitor.match(patternUse.getTargetReference(), use.getTargetReference()));
  }

  @Override
  public void visitPhpUseList(PhpUseList patternUseList) {
    final PhpUseList useList = getElement(PhpUseList.class);
    if (useList == null) return;

    // Declarations are compared in order with no empty-pattern shortcut.
    myVisitor.setResult(myVisitor.matchSequentially(patternUseList.getDeclarations(), useList.getDeclarations()));
  }

  @Override
  public void visitPhpParenthesizedExpression(ParenthesizedExpression patternParenthesizedExpression) {
    final ParenthesizedExpression parenthesizedExpression = getElement(ParenthesizedExpression.class);
    if (parenthesizedExpression == null) return;
    // Only the inner arguments are compared, so the parentheses themselves play no part.
    myVisitor.setResult(myVisitor.match(patternParenthesizedExpression.getArgument(), parenthesizedExpression.getArgument()));
  }

  public void visitPhpThrow(PhpThrow throwStatement) {
    matchStatementWithArgument(throwStatement);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression patternAssignment) {
    final MultiassignmentExpression assignment = getElement(MultiassignmentExpression.class);
    if (assignment == null) return;

    // Converts the assigned variables to arrays and matches them in order before the assigned
    // value.
    myVisitor.setResult(myVisitor.matchSequentially(patternAssignment.getVariables().toArray(PsiElement.EMPTY_ARRAY),
                                                    assignment.getVariables().toArray(PsiElement.EMPTY_ARRAY)));
    update(() -> myVisitor.match(patternAssignment.getValue(), assignment.getValue()));
  }

  @Override
  public void visitPhpExpression(PhpExpression patternExpression) {
    final PhpExpression expression = getElement(PhpExpression.class);
    if (expression == null) {
      return;
    }
    // Generic expressions pass when their text matches, and otherwise fall back to comparing
    // children with matchSons.
    myVisitor.setResult(myVisitor.matchText(patternExpression, expression) ||
                        myVisitor.matchSons(patternExpression, expression));
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression patternExpression) {
    final ArrayCreationExpression expression = getElement(ArrayCreationExpression.class);
    if (expression == null) {
      return;
    }
    // Short and long array syntax never match each other; the values are compared only after the
    // syntax agrees.
    myVisitor.setResult(patternExpression.isShortSyntax() == expression.isShortSyntax());

    update(() -> {
      final PsiElement[] patternValues = extractArrayValues(patternExpression);
      final PsiElement[] values = extractArrayValues(expression);
      return myVisitor.matchSequentially(patternValues, values);
    });
  }

  /**
   * Keeps key-value elements whole and replaces every other child by its own first child. For
   * children A (plain) and B (an ArrayHashElement), the result is A's first child followed by B.
   */
  public PsiElement @NotNull [] extractArrayValues(ArrayCreationExpression patternExpression) {
    return ContainerUtil.map(patternExpression.getChildren(),
                             (child) -> child instanceof ArrayHashElement
                                        ? child
                                        : child.getFirstChild())
      .toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public void visitPhpTernaryExpression(TernaryExpression patternExpression) {
    final TernaryExpression expression = getElement(TernaryExpression.class);
    if (expression == null) {
      return;
    }
    // The short form flag must agree before condition, true variant and false variant are compared
    // in turn.
    myVisitor.setResult(patternExpression.isShort() == expression.isShort());
    update(() -> myVisitor.match(patternExpression.getCondition(), expression.getCondition()));
    update(() -> myVisitor.match(patternExpression.getTrueVariant(), expression.getTrueVariant()));
    update(() -> myVisitor.match(patternExpression.getFalseVariant(), expression.getFalseVariant()));
  }

  public void visitPhpWhile(While patternWhile) {
    final While aWhile = getElement(While.class);
    if (aWhile == null) return;
    // The condition is compared before the loop body.
    myVisitor.setResult(myVisitor.match(patternWhile.getCondition(), aWhile.getCondition()));
    update(() -> matchBody(patternWhile, aWhile));
  }

  public void visitPhpDoWhile(DoWhile patternWhile) {
    final DoWhile aWhile = getElement(DoWhile.class);
    if (aWhile == null) return;
    // The condition is compared before the loop body, as for while.
    myVisitor.setResult(myVisitor.match(patternWhile.getCondition(), aWhile.getCondition()));
    update(() -> matchBody(patternWhile, aWhile));
  }

  @Override
  public void visitPhpContinue(PhpContinue patternContinue) {
    matchStatementWithArgument(patternContinue);
  }

  @Override
  public void visitPhpBreak(PhpBreak patternBreak) {
    matchStatementWithArgument(patternBreak);
  }

  public void visitPhpSwitch(PhpSwitch patternSwitch) {
    final PhpSwitch aSwitch = getElement(PhpSwitch.class);
    if (aSwitch == null) return;

    // Compares the argument, then the cases in order (an empty pattern list accepts any), then the
    // default case.
    myVisitor.setResult(myVisitor.match(patternSwitch.getArgument(), aSwitch.getArgument()));
    update(
      () -> matchSequentiallyOptionally(patternSwitch.getCases(), aSwitch.getCases()));
    update(() -> myVisitor.match(patternSwitch.getDefaultCase(), aSwitch.getDefaultCase()));
  }

  @Override
  public void visitPhpIsset(PhpIsset patternIsset) {
    final PhpIsset isset = getElement(PhpIsset.class);
    if (isset == null) return;
    // An isset pattern with no variables accepts any variable list.
    myVisitor.setResult(matchSequentiallyOptionally(patternIsset.getVariables(), isset.getVariables()));
  }

  @Override
  public void visitPhpUnset(PhpUnset patternUnset) {
    final PhpUnset unset = getElement(PhpUnset.class);
    if (unset == null) return;
    // An unset pattern with no arguments accepts any argument list.
    myVisitor.setResult(matchSequentiallyOptionally(patternUnset.getArguments(), unset.getArguments()));
  }

  @Override
  public void visitPhpPrint(PhpPrintExpression patternPrint) {
    final PhpPrintExpression printExpression = getElement(PhpPrintExpression.class);
    if (printExpression == null) return;
    myVisitor.setResult(myVisitor.match(patternPrint.getArgument(), printExpression.getArgument()));
  }

  @Override
  public void visitPhpGoto(PhpGoto patternGoto) {
    final PhpGoto aGoto = getElement(PhpGoto.class);
    if (aGoto == null) return;
    // Only the target names are compared; the result comes from matchTypedIdentifier.
    matchTypedIdentifier(patternGoto.getNameNode(), aGoto.getNameNode());
  }

  @Override
  public void visitPhpGotoLabel(PhpGotoLabel patternGotoLabel) {
    final PhpGotoLabel gotoLabel = getElement(PhpGotoLabel.class);
    if (gotoLabel == null) return;
    // Only the label names are compared; a typed pattern label binds the code label's name
    // identifier.
    matchTypedIdentifier(patternGotoLabel.getNameIdentifier(), gotoLabel.getNameIdentifier());
  }

  @Override
  public void visitPhpElement(PhpPsiElement patternElement) {
    // Fallback for PHP elements without their own visit method: children are compared with
    // matchSons.
    final PhpPsiElement element = getElement(PhpPsiElement.class);
    if (element == null) return;
    myVisitor.setResult(myVisitor.matchSons(patternElement, element));
  }

  public void visitPhpCase(PhpCase patternCase) {
    final PhpCase phpCase = getElement(PhpCase.class);
    if (phpCase == null) return;
    // A default case only matches a default case; condition and statement follow.
    myVisitor.setResult(PhpPsiUtil.isOfType(patternCase, PhpElementTypes.CASE_DEFAULT)
                        == PhpPsiUtil.isOfType(phpCase, PhpElementTypes.CASE_DEFAULT));

    update(() -> myVisitor.match(patternCase.getCondition(), phpCase.getCondition()));
    update(() -> myVisitor.match(patternCase.getStatement(), phpCase.getStatement()));
  }

  @Override
  public void visitPhpArrayHashElement(ArrayHashElement patternArrayHashElement) {
    final ArrayHashElement arrayHashElement = getElement(ArrayHashElement.class);
    if (arrayHashElement == null) return;

    // The key is compared before the value, and a key mismatch skips the value.
    myVisitor.setResult(myVisitor.match(patternArrayHashElement.getKey(), arrayHashElement.getKey()) &&
                        myVisitor.match(patternArrayHashElement.getValue(), arrayHashElement.getValue()));
  }
}
