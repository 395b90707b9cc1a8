/*
 * Walks the PHP syntax tree and reports each construct that needs a particular PHP language
 * feature, such as nullables, property hooks or named arguments. Most visit methods first call the
 * super visit, then inspect the element's child tokens and siblings to pick a PhpLanguageFeature
 * and the element, and sometimes the text range, to anchor the report on. Every report funnels
 * through the checkFeature overloads into the one abstract four-argument checkFeature, which a
 * subclass implements to decide whether the feature is allowed and how to report it.
 * checkPhp7TypeHints, checkScalarTypeHint, isString and checkKeywordInFQN are protected hooks that
 * subclasses may override. The only state is the myGlobal flag, fixed at construction.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.lang.ASTNode;
import com.intellij.lang.FileASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTemplateTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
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
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpLanguageFeatureUsageVisitor extends PhpElementVisitor {
  /**
   * Read only in visitPhpStaticStatement. When true, static variable initializers that
   * PhpCodeValidationUtil rejects are reported as ARBITRARY_STATIC_VARIABLE_INITIALIZERS instead
   * of going through the NEW_IN_INIT check.
   */
  private final boolean myGlobal;

  public PhpLanguageFeatureUsageVisitor(boolean global) {
    myGlobal = global;
  }

  @Override
  public void visitPhpFieldReference(final FieldReference reference) {
    super.visitPhpFieldReference(reference);
    checkStaticReferenceAccess(reference);
    checkNullsafeDereferencing(reference);

    if (FieldReferenceImpl.isClassNameLiteral(reference)) {
      final ASTNode nameNode = reference.getNameNode();
      // A field reference with no name node reports nothing for CLASS_NAME_LITERAL_ON_OBJECT.
      if (nameNode != null) {
        checkFeature(PhpLanguageFeature.CLASS_NAME_LITERAL_ON_OBJECT, nameNode.getPsi());
      }
    }
    super.visitPhpFieldReference(reference);
  }

  @Override
  public void visitPhpMethod(Method method) {
    super.visitPhpMethod(method);

    final PhpClass containingClass = method.getContainingClass();
    if (containingClass != null && containingClass.isTrait()) {
      PhpModifier modifier = method.getModifier();
      if (modifier.isAbstract() && modifier.isPrivate()) {
        PsiElement modifierList = PhpPsiUtil.getChildByCondition(method, PhpModifierList.INSTANCEOF);
        if (modifierList != null) {
          checkFeature(PhpLanguageFeature.ABSTRACT_PRIVATE_TRAIT_METHODS, modifierList);
        }
      }
    }
  }

  @Override
  public void visitPhpParameter(Parameter parameter) {
    super.visitPhpParameter(parameter);

    if (parameter.isVariadic()) {
      checkFeature(PhpLanguageFeature.VARIADIC_FUNCTIONS, parameter);
    }
    // A promoted constructor parameter is also a Field, so it is cast to read finality and
    // property hooks. FINAL_PROPERTY_PROMOTION is anchored on the `final` keyword and needs that
    // token to be a direct child.
    if (parameter.isPromotedField()) {
      if (((Field) parameter).isFinal()) {
        PsiElement finalKeyword = PhpPsiUtil.getChildOfType(parameter, PhpTokenTypes.kwFINAL);
        if (finalKeyword != null) {
          checkFeature(PhpLanguageFeature.FINAL_PROPERTY_PROMOTION, finalKeyword);
        }
      }
      // READONLY_PROPERTIES and PROPERTY_PROMOTION exclude each other. A readonly promoted
      // parameter is reported only as readonly, and a plain one only as promotion.
      PsiElement readonlyModifier = getReadonlyModifier(parameter);
      if (readonlyModifier != null) {
        checkFeature(PhpLanguageFeature.READONLY_PROPERTIES, readonlyModifier);
      }
      else {
        checkFeature(PhpLanguageFeature.PROPERTY_PROMOTION, parameter);
      }

      // Only the first hook is reported, on its name identifier. A hook without a name identifier
      // produces no report.
      List<PhpPropertyHook> hooks = ((Field)parameter).getPropertyHooksList();
      PhpPropertyHook hook = hooks.stream().findFirst().orElse(null);
      if (hook != null) {
        PsiElement elementToRegisterProblem = hook.getNameIdentifier();

        if (elementToRegisterProblem != null) {
          checkFeature(PhpLanguageFeature.PROPERTY_HOOKS, elementToRegisterProblem);
        }
      }

      PsiElement setOperationModifier = PhpModifierListImpl.getSetOperationModifierPsiElement(parameter);
      if (setOperationModifier != null) {
        checkFeature(PhpLanguageFeature.ASYMMETRIC_VISIBILITY, setOperationModifier);
      }
    }

    // Parameters whose nearest enclosing Function is a PhpDoc @method declaration stop here.
    if (PhpPsiUtil.getParentOfClass(parameter, Function.class) instanceof PhpDocMethod) {
      return;
    }

    // The whole declared type as one string, for example "int" or "object". Multi-part types give
    // a combined string, which the single-name comparisons below do not match.
    String type = parameter.getDeclaredType().toString();

    checkScalarTypeHint(parameter, type);

    // OBJECT_TYPE_HINT is reported once per class reference, and only when the whole type string
    // is "object", compared case-insensitively. The hook receives the full type string, not each
    // reference's own name.
    final PhpTypeDeclaration typeDeclaration = (PhpTypeDeclaration)PhpPsiUtil.getChildByCondition(parameter, PhpTypeDeclaration.class::isInstance);
    Collection<ClassReference> classReferences = typeDeclaration != null ? typeDeclaration.getClassReferences() : Collections.emptyList();
    for (ClassReference classReference : classReferences) {
      if ("object".equalsIgnoreCase(type)) {
        checkFeature(PhpLanguageFeature.OBJECT_TYPE_HINT, classReference);
      }
      checkPhp7TypeHints(type, classReference);
    }

    if (typeDeclaration != null) {
      // A leading `?` token marks a nullable type. With a class reference after it, the range runs
      // from the `?` to the end of that reference, in offsets inside the type declaration. For
      // example, `?Foo` gives 0..4 and `? Foo` gives 0..5. Otherwise only the `?` itself is
      // reported.
      final PsiElement quest = typeDeclaration.getFirstChild();
      if (PhpPsiUtil.isOfType(quest, PhpTokenTypes.opQUEST)) {
        PsiElement ref = PhpPsiUtil.getNextSiblingByCondition(quest, ClassReference.INSTANCEOF);
        if (ref != null) {
          TextRange range = TextRange.create(quest.getStartOffsetInParent(), ref.getStartOffsetInParent() + ref.getTextLength());
          checkFeature(PhpLanguageFeature.NULLABLES, typeDeclaration, range);
        }
        else {
          checkFeature(PhpLanguageFeature.NULLABLES, quest);
        }
      }
    }

    PsiElement defaultValue = parameter.getDefaultValue();
    // A `new` expression used as a parameter default is reported as NEW_IN_INIT.
    if (defaultValue instanceof NewExpression) {
      checkFeature(PhpLanguageFeature.NEW_IN_INIT, defaultValue);
    }
  }

  /**
   * Reports types that PhpType.isPrimitiveType accepts, other than array, callable and null,
   * compared case-insensitively. "int" is reported and "array" is not. The report is anchored on
   * the parameter's first child.
   */
  protected void checkScalarTypeHint(Parameter parameter, String type) {
    if (!type.equalsIgnoreCase("array") &&
        !type.equalsIgnoreCase("callable") &&
        !type.equalsIgnoreCase("null") &&
        PhpType.isPrimitiveType(type)) {
      checkFeature(PhpLanguageFeature.SCALAR_TYPE_HINTS, parameter.getFirstChild());
    }
  }

  @Override
  public void visitPhpReturnType(PhpReturnType returnType) {
    super.visitPhpReturnType(returnType);

    if (returnType.isNullable()) {
      checkFeature(PhpLanguageFeature.NULLABLES, returnType);
    }
    else {
      // getOnlyItem gives null unless there is exactly one class reference. So `void`, `never` and
      // plain RETURN_TYPES are judged only for single-type returns.
      ClassReference reference = (ClassReference)ContainerUtil.getOnlyItem(returnType.getClassReferences());
      if (reference != null) {
        if ("void".equalsIgnoreCase(returnType.getDeclaredType().toString())) {
          checkFeature(PhpLanguageFeature.RETURN_VOID, returnType);
        }
        else if ("never".equalsIgnoreCase(returnType.getDeclaredType().toString())) {
          checkFeature(PhpLanguageFeature.RETURN_NEVER, returnType);
        }
        else {
          checkFeature(PhpLanguageFeature.RETURN_TYPES, returnType);
        }
      }
      // STATIC_RETURN_TYPE_HINT is reported only when some enclosing PhpClass exists. Each
      // reference is also passed to the hook with its case-sensitive name.
      boolean classContext = PhpPsiUtil.getParentOfClass(returnType, PhpClass.class) != null;
      for (ClassReference r : returnType.getClassReferences()) {
        checkPhp7TypeHints(r.getNameCS(), r);

        if (classContext && PhpAnnotatorVisitor.isStaticKeywordClassReference(r)) {
          checkFeature(PhpLanguageFeature.STATIC_RETURN_TYPE_HINT, r);
        }
      }
    }
  }

  /**
   * True when the access is the child of a Variable that sits directly inside a string literal, as
   * with interpolated `$s[-1]` text.
   */
  private static boolean isInsideStringLiteral(ArrayAccessExpression expression) {
    return expression.getParent() instanceof Variable && expression.getParent().getParent() instanceof StringLiteralExpression;
  }

  /**
   * Exact equality with PhpType.STRING. A union that contains string does not count unless a
   * subclass widens this check.
   */
  protected boolean isString(PhpType type) {
    return type.equals(PhpType.STRING);
  }

  /**
   * Empty by default, so nothing is reported unless a subclass overrides it. Callers pass either a
   * whole type string or a single reference name.
   */
  protected void checkPhp7TypeHints(CharSequence name, @NotNull PsiElement psi) {
  }

  @Override
  public void visitPhpField(Field field) {
    super.visitPhpField(field);

    List<PhpPropertyHook> hooks = field.getPropertyHooksList();
    PhpPropertyHook hook = hooks.stream().findFirst().orElse(null);

    if (hook != null) {
      PsiElement elementToRegisterProblem = hook.getNameIdentifier();

      if (elementToRegisterProblem != null) {
        checkFeature(PhpLanguageFeature.PROPERTY_HOOKS, elementToRegisterProblem);
      }
    }

    ASTNode node = field.getNameNode();

    // Only constants are checked for names lexed as keywords. The report is anchored on the name
    // node.
    if (field.isConstant() && node != null && PhpTokenTypes.tsKEYWORDS.contains(node.getElementType())) {
      checkFeature(PhpLanguageFeature.KEYWORD_NAMES, node.getPsi());
    }

    // The modifier list is a previous sibling of the field, not its child. A field without one
    // skips readonly, final, visibility and asymmetric-visibility checks.
    PhpModifierList modifierList = (PhpModifierList)PhpPsiUtil.getPrevSiblingByCondition(field, PhpModifierList.INSTANCEOF);
    if (modifierList != null) {
      PsiElement readonlyModifier = getReadonlyModifier(modifierList);
      if (readonlyModifier != null) {
        checkFeature(PhpLanguageFeature.READONLY_PROPERTIES, readonlyModifier);
      }
      // For a constant with any modifier list, a `final` keyword gives FINAL_CLASS_CONSTANTS only.
      // Otherwise the whole list is reported as CLASS_CONSTANT_VISIBILITY.
      if (field.isConstant()) {
        ASTNode finalModifier = modifierList.getNode().findChildByType(PhpTokenTypes.kwFINAL);
        if (finalModifier != null) {
          checkFeature(PhpLanguageFeature.FINAL_CLASS_CONSTANTS, finalModifier.getPsi());
        }
        else {
          checkFeature(PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY, modifierList);
        }
      }
      PsiElement setOperationModifier = PhpModifierListImpl.getSetOperationModifierPsiElement(modifierList);
      if (setOperationModifier != null) {
        checkFeature(PhpLanguageFeature.ASYMMETRIC_VISIBILITY, setOperationModifier);
      }
    }
    // This check does not depend on modifiers, so a constant in a trait is reported even without a
    // modifier list.
    if (field.isConstant()) {
      PhpClass containingClass = field.getContainingClass();
      if (containingClass != null && containingClass.isTrait()) {
        checkFeature(PhpLanguageFeature.CONSTANTS_IN_TRAITS, field);
      }
    }
  }

  @Override
  public void visitPhpClassFieldsList(PhpClassFieldsList classFieldsList) {
    super.visitPhpClassFieldsList(classFieldsList);
  }

  /**
   * Returns readonly modifier PsiElement of PsiElement or null if there isn't one
   */
  @Nullable
  private static PsiElement getReadonlyModifier(@NotNull PsiElement element) {
    // findChildByType returns the first IDENTIFIER child only. If that identifier is not
    // "readonly" (case-insensitive), the result is null, even when a later identifier would match.
    // Used on parameters, modifier lists and classes.
    ASTNode readonlyKw = element.getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
    return readonlyKw != null && "readonly".equalsIgnoreCase(readonlyKw.getText()) ? readonlyKw.getPsi() : null;
  }

  @Override
  public void visitPhpFunction(final Function function) {
    super.visitPhpFunction(function);

    final ASTNode node = function.getNameNode();
    // A function name that the lexer gave a keyword token type is reported as KEYWORD_NAMES on the
    // name node.
    if (node != null && PhpTokenTypes.tsKEYWORDS.contains(node.getElementType())) {
      checkFeature(PhpLanguageFeature.KEYWORD_NAMES, node.getPsi());
    }
    // The `fn` check and the use-list comma check apply only to closures. A closure without an
    // `fn` keyword child still gets the trailing-comma check.
    if (function.isClosure()) {
      final ASTNode fnKeyword = function.getNode().findChildByType(PhpTokenTypes.kwFN);
      if (fnKeyword != null) {
        checkFeature(PhpLanguageFeature.ARROW_FUNCTION_SYNTAX, fnKeyword.getPsi());
      }

      checkTrailingCommaInClosureUseList(function);
    }
  }

  private void checkTrailingCommaInClosureUseList(Function function) {
    // Only a use list that is a direct child counts. A closure with no use list returns early.
    final PhpUseList useList = (PhpUseList)PsiTreeUtil.getChildOfType(function, PhpUseList.class);
    if (useList == null) return;

    PsiElement trailingComma = PhpUseListImpl.getTrailingComma(useList);
    if (trailingComma != null) {
      checkFeature(PhpLanguageFeature.TRAILING_COMMA_IN_CLOSURE_USE_LIST, trailingComma);
    }
  }

  @Override
  public void visitPhpArrayCreationExpression(final ArrayCreationExpression expression) {
    super.visitPhpArrayCreationExpression(expression);

    // A short `[...]` array literal is reported on the whole expression.
    if (expression.isShortSyntax()) {
      checkFeature(PhpLanguageFeature.SHORT_ARRAY_SYNTAX, expression);
    }

    // Unpacking inside arrays
    for (PhpPsiElement child : ArrayCreationExpressionImpl.children(expression).limit(PhpTypeAnalyserVisitor.MAX_ARRAY_VALUES)) {
      // At most MAX_ARRAY_VALUES children are examined, which bounds the work on huge literals.
      // For key-value elements, the parents of the key and the value are tested, not the key and
      // value themselves.
      if (child instanceof ArrayHashElement) {
        PhpPsiElement key = ((ArrayHashElement)child).getKey();
        if (key != null) {
          checkSpreadOperatorInArrayAllowance(key.getParent());
        }
        PhpPsiElement value = ((ArrayHashElement)child).getValue();
        if (value != null) {
          checkSpreadOperatorInArrayAllowance(value.getParent());
        }
      }
      else {
        checkSpreadOperatorInArrayAllowance(child);
      }
    }
  }

  private void checkSpreadOperatorInArrayAllowance(PsiElement value) {
    // The element is reported only when ArrayCreationExpressionImpl recognises it as an unpacked
    // `...` argument.
    if (ArrayCreationExpressionImpl.isUnpackedArrayArgument(value)) {
      checkFeature(PhpLanguageFeature.SPREAD_OPERATOR_IN_ARRAY, value);
    }
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    super.visitPhpArrayAccessExpression(expression);

    final PhpPsiElement value = expression.getValue();
    // Indexing a call result, such as `f()[0]`, is reported on the first `{` or `[` after the
    // call. If neither is found, the whole expression is reported.
    if (value instanceof FunctionReference) {
      // Array dereferencing
      PsiElement target = PhpPsiUtil.findNextSiblingOfAnyType(value, PhpTokenTypes.chLBRACE, PhpTokenTypes.chLBRACKET);
      checkFeature(PhpLanguageFeature.ARRAY_DEREFERENCING, target != null ? target : expression);
    }

    // Negative array indices on StringAccess..
    final ArrayIndex index = expression.getIndex();
    final PhpPsiElement indexValue = index != null ? index.getValue() : null;
    // The index must be a unary minus. Either its last child is an integer token and the access is
    // interpolated in a string, or its operand is a NUMBER and the indexed value's type is exactly
    // string. For example, `$s[-1]` with $s typed string is reported on the index.
    if (indexValue instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(((UnaryExpression)indexValue).getOperation(), PhpTokenTypes.opMINUS) &&
        (PhpPsiUtil.isOfType(indexValue.getLastChild(), PhpTokenTypes.tsINTEGERS) && isInsideStringLiteral(expression) ||
         PhpPsiUtil.isOfType(((UnaryExpression)indexValue).getValue(), PhpElementTypes.NUMBER) && isString(new PhpType().add(value)))) {

      // Any negative index
      checkFeature(PhpLanguageFeature.NEGATIVE_NUMERIC_INDICES, index);
    }
  }

  @Override
  public void visitPhpBreak(final PhpBreak breakStatement) {
    super.visitPhpBreak(breakStatement);

    // The argument of `break` is judged by checkBreakContinueArgument, with the break-specific
    // pair of features.
    checkBreakContinueArgument(breakStatement.getArgument(),
                               PhpLanguageFeature.VAR_BREAK_ARGUMENT,
                               PhpLanguageFeature.VAR_BREAK_ZERO_ARGUMENT);
  }

  @Override
  public void visitPhpFinally(final Finally element) {
    super.visitPhpFinally(element);
    // Every finally block is reported, with no further condition.
    checkFeature(PhpLanguageFeature.FINALLY, element);
  }

  @Override
  public void visitPhpClassConstantReference(final ClassConstantReference expression) {
    super.visitPhpClassConstantReference(expression);

    // Only the last child is examined. `Foo::class` ends in the `class` keyword, and a dynamic
    // constant fetch ends in a closing `}`.
    final PsiElement child = expression.getLastChild();
    if (PhpPsiUtil.isOfType(child, PhpTokenTypes.kwCLASS)) {
      checkFeature(PhpLanguageFeature.CLASS_NAME_CONST, child);
    }

    if (PhpPsiUtil.isOfType(child, PhpTokenTypes.chRBRACE)) {
      checkFeature(PhpLanguageFeature.DYNAMIC_CLASS_CONSTANT, expression);
    }
  }

  @Override
  public void visitPhpEmpty(PhpEmpty expression) {
    super.visitPhpEmpty(expression);

    final PhpPsiElement child = expression.getFirstPsiChild();
    // `empty()` on a plain variable, field or array access is the base form. Any other first
    // argument, such as a call in `empty(f())`, is reported on that argument.
    if (child != null && !(child instanceof Variable) && !(child instanceof FieldReference) && !(child instanceof ArrayAccessExpression)) {
      checkFeature(PhpLanguageFeature.EMPTY_ANY_EXPRESSION, child);
    }
  }

  @Override
  public void visitPhpArrayIndex(ArrayIndex expression) {
    super.visitPhpArrayIndex(expression);
    final PhpPsiElement prev = expression.getPrevPsiSibling();
    // An index placed directly after an array literal or a string literal, as in `[1, 2][0]` or
    // `"abc"[0]`, is reported on the whole access, which is the index's parent.
    if (prev instanceof ArrayCreationExpression || prev instanceof StringLiteralExpression) {
      checkFeature(PhpLanguageFeature.IMMEDIATE_DEREFERENCING, expression.getParent());
    }
  }

  @Override
  public void visitPhpYield(final PhpYield element) {
    super.visitPhpYield(element);
    // Every yield is reported as GENERATORS.
    checkFeature(PhpLanguageFeature.GENERATORS, element);
  }

  @Override
  public void visitPhpContinue(final PhpContinue continueStatement) {
    super.visitPhpContinue(continueStatement);
    // Same rules as for break, with the continue-specific pair of features.
    checkBreakContinueArgument(continueStatement.getArgument(),
                               PhpLanguageFeature.VAR_CONTINUE_ARGUMENT,
                               PhpLanguageFeature.VAR_CONTINUE_ZERO_ARGUMENT);
  }

  /**
   * A null argument reports nothing. One pair of parentheses is unwrapped before inspection, but
   * the report stays on the original argument. A non-number such as `break $n` gives
   * argumentFeature. A number that does not convert, or is 0 or below, as in `break 0`, gives
   * zeroArgumentFeature. `break 2` reports nothing.
   */
  private void checkBreakContinueArgument(@Nullable final PsiElement argument, @NotNull final PhpLanguageFeature argumentFeature, @NotNull final PhpLanguageFeature zeroArgumentFeature) {
    if (argument != null) {
      PsiElement element;
      if (argument instanceof ParenthesizedExpression) {
        element = ((ParenthesizedExpression)argument).extract();
      }
      else {
        element = argument;
      }
      if (!PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
        checkFeature(argumentFeature, argument);
      }
      else {
        final Integer depth = PhpCodeInsightUtil.toInt(element);
        if (depth == null || depth <= 0) {
          checkFeature(zeroArgumentFeature, argument);
        }
      }
    }
  }

  @Override
  public void visitPhpClass(PhpClass clazz) {
    super.visitPhpClass(clazz);

    // Trait and enum are mutually exclusive here. Anonymous is checked on its own, and all three
    // reports are anchored on the class's first child.
    if (clazz.isTrait()) {
      checkFeature(PhpLanguageFeature.TRAITS, clazz.getFirstChild());
    }
    else if (clazz.isEnum()) {
      checkFeature(PhpLanguageFeature.ENUM_CLASSES, clazz.getFirstChild());
    }
    if (clazz.isAnonymous()) {
      checkFeature(PhpLanguageFeature.ANONYMOUS_CLASSES, clazz.getFirstChild());
    }
    // A readonly anonymous class gets ANONYMOUS_READONLY_CLASSES instead of READONLY_CLASSES. The
    // anchor is the first IDENTIFIER child, found by getReadonlyModifier.
    if (clazz.isReadonly()) {
      PsiElement readonlyModifier = getReadonlyModifier(clazz);
      if (clazz.isAnonymous()) {
        checkFeature(PhpLanguageFeature.ANONYMOUS_READONLY_CLASSES, readonlyModifier);
      } else {
        checkFeature(PhpLanguageFeature.READONLY_CLASSES, readonlyModifier);
      }
    }
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    super.visitPhpVariable(variable);

    // Only uses of `$this` count, not declarations, and only when the nearest enclosing Function
    // is a closure.
    if (PhpLangUtil.equalsVariableNames("this", variable.getName()) && !variable.isDeclaration()) {
      final Function f = PhpPsiUtil.getParentOfClass(variable, Function.class);
      if (f != null && f.isClosure()) {
        checkFeature(PhpLanguageFeature.THIS_IN_CLOSURE, variable);
      }
    }
  }

  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    super.visitPhpNamespace(namespace);

    ASTNode node = namespace.getNameNode();
    if (node != null) {
      // A fresh lexer for each namespace, used to re-lex the name and see whether it is a keyword.
      PhpLexer lexer = new PhpLexer(false);
      checkKeywordInFQN(lexer, node.getPsi());
    }
  }

  @Override
  public void visitPhpNamespaceReference(PhpNamespaceReference reference) {
    super.visitPhpNamespaceReference(reference);

    // Each child of the namespace reference is re-lexed through checkKeywordsInNamespaceReference.
    PhpLexer lexer = new PhpLexer(false);
    checkKeywordsInNamespaceReference(reference, lexer);
  }

  @Override
  public void visitPhpClassReference(ClassReference classReference) {
    super.visitPhpClassReference(classReference);

    // The namespace prefix and the final name are both re-lexed with one shared lexer.
    // checkKeywordInFQN restarts the lexer for each piece.
    final PhpNamespaceReference ref = (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(classReference, PhpNamespaceReference.class::isInstance);
    PhpLexer lexer = new PhpLexer(false);
    if (ref != null) {
      checkKeywordsInNamespaceReference(ref, lexer);
    }
    ASTNode node = classReference.getNameNode();
    if (node != null) {
      checkKeywordInFQN(lexer, node.getPsi());
    }
    String name = classReference.getName();
    // `self`, `static` and `parent` are compared case-sensitively, and are reported only inside a
    // closure, the nearest enclosing Function.
    if (name != null && (name.equals("self") || name.equals("static") || name.equals("parent"))) {
      final Function f = PhpPsiUtil.getParentOfClass(classReference, Function.class);
      if (f != null && f.isClosure()) {
        if (name.equals("self")) {
          checkFeature(PhpLanguageFeature.SELF_IN_CLOSURE, classReference);
        }
        if (name.equals("static")) {
          checkFeature(PhpLanguageFeature.STATIC_IN_CLOSURE, classReference);
        }
        if (name.equals("parent")) {
          checkFeature(PhpLanguageFeature.PARENT_IN_CLOSURE, classReference);
        }
      }
    }
  }

  private void checkKeywordsInNamespaceReference(PhpNamespaceReference reference, PhpLexer lexer) {
    // Walks every direct child, separators included. Children that are not identifiers are ignored
    // by checkKeywordInFQN.
    for (PsiElement child = reference.getFirstChild(); child != null; child = child.getNextSibling()) {
      checkKeywordInFQN(lexer, child);
    }
  }

  private void checkKeywordInFQN(PhpLexer lexer, @Nullable PsiElement child) {
    // The identifier's text is lexed from start state 2, and only the first token is examined. Any
    // type other than IDENTIFIER is passed with the element to the protected overload.
    if (PhpPsiUtil.isOfType(child, PhpTokenTypes.IDENTIFIER)) {
      String text = child.getText();
      lexer.start(text, 0, text.length(), 2);
      IElementType type = lexer.getTokenType();
      if (type != PhpTokenTypes.IDENTIFIER) {
        checkKeywordInFQN(child, type);
      }
    }
  }

  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    super.visitPhpNewExpression(expression);
    // Call-time `&`, `...` unpacking and trailing commas in the constructor arguments are checked
    // first.
    checkCallParameterList(expression);

    PsiElement parent = expression.getParent();
    // `(new Foo)->x` or `(new Foo)->m()` is reported on the parentheses, which are the new
    // expression's parent.
    if (parent instanceof ParenthesizedExpression) {
      parent = parent.getParent();
      if (parent instanceof FieldReference || parent instanceof MethodReference) {
        checkFeature(PhpLanguageFeature.CLASS_MEMBER_ACCESS_ON_INSTANTIATION, expression.getParent());
      }
    }
    else {
      // Without parentheses, NEW_WITHOUT_PARENTHESES is reported on the parent access. This
      // requires no class reference or a present parameter list, and a parent that is a field
      // reference, function reference or array access.
      boolean isAnonymousClassOrNoConstructorArgumentsParentheses = expression.getClassReference() == null || expression.getParameterList() != null;
      if (isAnonymousClassOrNoConstructorArgumentsParentheses &&
          (parent instanceof FieldReference || parent instanceof FunctionReference || parent instanceof ArrayAccessExpression)) {
        checkFeature(PhpLanguageFeature.NEW_WITHOUT_PARENTHESES, parent);
      }
    }
  }

  @Override
  public void visitPhpMethodReference(final MethodReference reference) {
    super.visitPhpMethodReference(reference);

    // The same static-parent, argument-list and nullsafe checks that field references get.
    checkStaticReferenceAccess(reference);
    checkCallParameterList(reference);
    checkNullsafeDereferencing(reference);

    // For a static call, the PSI element after the first one is checked. If it is a string literal
    // with non-empty text, it is reported as LITERAL_IN_STATIC_CALL.
    if (reference.isStatic()) {
      final PhpPsiElement child = reference.getFirstPsiChild();
      if (child != null) {
        final PhpPsiElement ref = child.getNextPsiSibling();
        if (ref instanceof StringLiteralExpression && ref.getTextLength() > 0) {
          checkFeature(PhpLanguageFeature.LITERAL_IN_STATIC_CALL, ref);
        }
      }
    }
  }

  @Override
  public void visitPhpFunctionCall(final FunctionReference reference) {
    super.visitPhpFunctionCall(reference);

    final PhpPsiElement child = reference.getFirstPsiChild();
    // A parenthesised callee, as in `(function () {})()`, is reported as UNIFORM_VARIABLE_SYNTAX.
    if (child instanceof ParenthesizedExpression) {
      checkFeature(PhpLanguageFeature.UNIFORM_VARIABLE_SYNTAX, child);
    }

    checkCallParameterList(reference);
  }

  @Override
  public void visitPhpCallableFunction(PhpCallableFunction reference) {
    PsiElement variadicElement = PhpPsiUtil.getChildOfType(reference, PhpTokenTypes.opVARIADIC);
    if (variadicElement != null) {
      checkFeature(PhpLanguageFeature.FIRST_CLASS_CALLABLE, variadicElement);
    }
  }

  @Override
  public void visitPhpCallableMethod(PhpCallableMethod reference) {
    // Method callables share the function check, so `$obj->m(...)` is reported in the same way.
    visitPhpCallableFunction(reference);
  }

  /**
   * Looks only at direct children of the argument list. The first `&` and the first `...` are each
   * reported once, and a comma as the last child counts as a trailing comma. A call without an
   * argument list reports nothing.
   */
  private void checkCallParameterList(@NotNull final ParameterListOwner callableOwner) {
    final ParameterList parameterList = callableOwner.getParameterList();
    if (parameterList != null) {
      final PsiElement bitOperator = PhpPsiUtil.getChildOfType(parameterList, PhpTokenTypes.opBIT_AND);
      if (bitOperator != null) {
        checkFeature(PhpLanguageFeature.CALL_TIME_PASS_BY_REFERENCE, bitOperator);
      }
      final PsiElement unpacking = PhpPsiUtil.getChildOfType(parameterList, PhpTokenTypes.opVARIADIC);
      if (unpacking != null) {
        checkFeature(PhpLanguageFeature.ARGUMENT_UNPACKING, unpacking);
      }
      if (PhpPsiUtil.isOfType(parameterList.getLastChild(), PhpTokenTypes.opCOMMA)) {
        checkFeature(PhpLanguageFeature.TRAILING_COMMA_IN_FUNCTION_CALL, parameterList.getLastChild());
      }
    }
  }

  @Override
  public void visitPhpParameterList(final ParameterList list) {
    super.visitPhpParameterList(list);

    final PsiElement parent = list.getParent();
    // PhpDoc @method parameter lists are skipped entirely.
    if (parent instanceof PhpDocMethod) {
      return;
    }

    // A trailing comma in a declaration is reported only when the list belongs to a Function. Call
    // lists get theirs through checkCallParameterList.
    if (parent instanceof Function && PhpPsiUtil.isOfType(list.getLastChild(), PhpTokenTypes.opCOMMA)) {
      checkFeature(PhpLanguageFeature.TRAILING_COMMA_IN_PARAMETER_LIST, list.getLastChild());
    }
    if (parent instanceof ParameterListOwner) {
      // Each named argument is reported separately on the list, with that argument's range inside
      // the list. This assumes the list is a ParameterListImpl.
      for (ParameterListImpl.PhpNamedArgumentPart part : ((ParameterListImpl)list).getNamedArgumentsParts()) {
        checkFeature(PhpLanguageFeature.NAMED_ARGUMENTS, list, part.getRangeInParent());
      }
    }
  }

  @Override
  public void visitPhpIsset(PhpIsset issetExpression) {
    super.visitPhpIsset(issetExpression);

    final ASTNode lastChildNode = issetExpression.getNode().getLastChildNode();
    // Whitespace before `)` is skipped, so `isset($a, )` is still reported on the comma.
    if (PhpPsiUtil.isOfType(lastChildNode, PhpTokenTypes.chRPAREN)) {
      final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(lastChildNode.getPsi(), true);
      if (PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.opCOMMA)) {
        checkFeature(PhpLanguageFeature.TRAILING_COMMA_IN_FUNCTION_CALL, prevSibling);
      }
    }

    // An array access whose first child is a constant or a class constant, as in `isset(FOO[0])`,
    // is reported as UNIFORM_VARIABLE_SYNTAX.
    for (final PsiElement param : issetExpression.getChildren()) {
      if (param instanceof ArrayAccessExpression) {
        final PsiElement[] children = param.getChildren();
        if (children.length > 0) {
          final PsiElement child = children[0];
          if (child instanceof ConstantReference || child instanceof ClassConstantReference) {
            checkFeature(PhpLanguageFeature.UNIFORM_VARIABLE_SYNTAX, param);
          }
        }
      }
    }
  }

  @Override
  public void visitPhpUnset(final PhpUnset unsetStatement) {
    super.visitPhpUnset(unsetStatement);
    final ASTNode lastChildNode = unsetStatement.getNode().getLastChildNode();
    // Whitespace is skipped only between `;` and `)`. The comma must be the sibling immediately
    // before `)` to be reported.
    if (PhpPsiUtil.isOfType(lastChildNode, PhpTokenTypes.opSEMICOLON)) {
      final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(lastChildNode.getPsi(), true);
      if (PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.chRPAREN)) {
        final PsiElement prevPrevSibling = prevSibling.getPrevSibling();
        if (PhpPsiUtil.isOfType(prevPrevSibling, PhpTokenTypes.opCOMMA)) {
          checkFeature(PhpLanguageFeature.TRAILING_COMMA_IN_FUNCTION_CALL, prevPrevSibling);
        }
      }
    }
  }

  @Override
  public void visitPhpBinaryExpression(final BinaryExpression expression) {
    super.visitPhpBinaryExpression(expression);

    final PsiElement operation = expression.getOperation();
    // `**`, `<=>` and `??` are each reported on the operator token.
    if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opEXP)) {
      checkFeature(PhpLanguageFeature.EXPONENTIATION, operation);
    }
    if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opSPACESHIP)) {
      checkFeature(PhpLanguageFeature.SPACESHIP_OPERATOR, operation);
    }
    if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCOALESCE)) {
      checkFeature(PhpLanguageFeature.COALESCE_OPERATOR, operation);
    }
    // For `instanceof`, a scalar left operand such as a literal is reported on that operand.
    if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.kwINSTANCEOF)) {
      PsiElement operand = expression.getLeftOperand();
      if (PhpLangUtil.isScalar(operand)) {
        checkFeature(PhpLanguageFeature.LITERAL_IN_INSTANCEOF, operand);
      }
    }
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    super.visitPhpSelfAssignmentExpression(expression);

    final PsiElement operation = expression.getOperation();
    // `**=` counts as EXPONENTIATION too, and `??=` has its own feature.
    if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opEXP_ASGN)) {
      checkFeature(PhpLanguageFeature.EXPONENTIATION, operation);
    }
    if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCOALESCE_ASGN)) {
      checkFeature(PhpLanguageFeature.COALESCE_ASSIGN, operation);
    }
  }

  @Override
  public void visitPhpForeach(final ForeachStatement expression) {
    super.visitPhpForeach(expression);

    // A `list` keyword directly inside the foreach is reported as FOREACH_LIST.
    final PsiElement list = PhpPsiUtil.getChildOfType(expression, PhpTokenTypes.kwLIST);
    if (list != null) {
      checkFeature(PhpLanguageFeature.FOREACH_LIST, list);
    }

    List<Variable> variables = expression.getVariables();
    /* Array destructuring using 10 possible forms:
    foreach ($arr as [$a, $b]); foreach ($arr as $key => [$a, $b])
    foreach ($arr as [,$a]); foreach ($arr as [, $a])  $d = [, $_a]; foreach ($arr as [, $a, , , $b])
    foreach ($arr as [[$a, $b], [$c, $d]]); foreach ($arr as [[, $a]]); foreach ($arr as [[], [$a]]);
    foreach ($arr as ['a' => $a, 'b' => $b]); foreach ($arr as $key => ['a' => $b, 'c' => $d, 'e' => ['f' => $g]]);
    */
    final PsiElement openBracket = findFirstOpenBracket(variables);
    final PsiElement closeBracket = findLastClosetBracket(variables);
    // Both ends must be brackets, or no LIST_ASSIGN is reported. The range runs from the start of
    // the outermost `[` to the end of the outermost `]`, in offsets inside the foreach statement.
    if (PhpPsiUtil.isOfType(openBracket, PhpTokenTypes.chLBRACKET) && PhpPsiUtil.isOfType(closeBracket, PhpTokenTypes.chRBRACKET)) {
      checkFeature(PhpLanguageFeature.LIST_ASSIGN,
                   expression,
                   TextRange.create(openBracket.getTextRangeInParent().getStartOffset(),
                                    closeBracket.getTextRangeInParent().getEndOffset()));
    }
  }

  @Nullable
  private static PsiElement findFirstOpenBracket(List<Variable> variables) {
    PsiElement openBracket = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(ContainerUtil.getFirstItem(variables), true);
    if (PhpPsiUtil.isOfType(openBracket, PhpTokenTypes.opHASH_ARRAY)) {
      openBracket = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(openBracket, true);
      openBracket = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(openBracket, true);
    }
    // now we have here `foreach ($arr as ${leftParenthesis}/hashArray/${arrowSign}` or `foreach ($arr ${leftParenthesis}/`, or `foreach ($arr as ${leftParenthesis}

    // now find for the first open bracket
    PsiElement p;
    while (PhpPsiUtil.isOfType(p = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(openBracket, true), PhpTokenTypes.chLBRACKET)) {
      openBracket = p;
    }

    return openBracket;
  }

  // just like findFirstOpenBracket but handle the contrary direction
  @Nullable
  private static PsiElement findLastClosetBracket(List<Variable> variables) {
    // Mirrors findFirstOpenBracket forward from the last variable. It climbs through consecutive
    // `]` tokens, so `$d]]` ends at the outer `]`. There is no `=>` handling.
    PsiElement closeBracket = PhpPsiUtil.getNextSiblingIgnoreWhitespace(ContainerUtil.getLastItem(variables), true);
    PsiElement p;
    while (PhpPsiUtil.isOfType(p = PhpPsiUtil.getNextSiblingIgnoreWhitespace(closeBracket, true), PhpTokenTypes.chRBRACKET)) {
      closeBracket = p;
    }

    return closeBracket;
  }

  @Override
  public void visitPhpExpression(PhpExpression expression) {
    super.visitPhpExpression(expression);

    // Only NUMBER expressions are checked, by their source text. "0b" is matched case-sensitively
    // and "0o" case-insensitively. An underscore anywhere, as in 1_000, means digit separators,
    // and one literal can trigger several reports.
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.NUMBER)) {
      String text = expression.getText();
      if (text.startsWith("0b")) {
        checkFeature(PhpLanguageFeature.BINARY_LITERAL, expression);
      }
      if (StringUtil.startsWithIgnoreCase(text, "0o")) {
        checkFeature(PhpLanguageFeature.EXPLICIT_OCTAL_LITERAL, expression);
      }
      if (text.contains("_")) {
        checkFeature(PhpLanguageFeature.NUMERIC_LITERALS_SEPARATORS, expression);
      }
    }
  }

  @Override
  public void visitPhpUseList(PhpUseList expression) {
    super.visitPhpUseList(expression);

    // The first `const` or `function` keyword child marks `use function` or `use const`.
    final ASTNode node =
      expression.getNode().findChildByType(TokenSet.create(PhpTokenTypes.kwCONST, PhpTokenTypes.kwFUNCTION));
    if (node != null) {
      checkFeature(PhpLanguageFeature.USE_FUNCTION_AND_CONST, node.getPsi());
    }
    // Braces inside the use list mark a grouped use, which is reported on the whole list.
    if (PhpPsiUtil.getChildByCondition(expression, PhpUseImpl.USE_BRACES_CONDITION) != null) {
      checkFeature(PhpLanguageFeature.GROUPED_USE, expression);
    }
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression expr) {
    super.visitPhpMultiassignmentExpression(expr);

    PhpPsiElement multiassignmentList = expr.getFirstPsiChild();
    // Reported only when the left side is an array literal, as in `[$a, $b] = $pair`, not
    // `list(...)`.
    if (PhpPsiUtil.isOfType(multiassignmentList, PhpElementTypes.ARRAY_CREATION_EXPRESSION)) {
      checkFeature(PhpLanguageFeature.LIST_ASSIGN, multiassignmentList);
    }
  }

  @Override
  public void visitPhpUse(PhpUse expression) {
    super.visitPhpUse(expression);

    // A use inside any enclosing class is treated as a trait use. It is reported on the first
    // child of its parent.
    if (PhpPsiUtil.getParentOfClass(expression, PhpClass.class) != null) {
      checkFeature(PhpLanguageFeature.TRAITS, expression.getParent().getFirstChild());
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    super.visitPhpStringLiteralExpression(expression);

    // Only heredocs whose last child is the closing marker are checked. A closing marker whose
    // text starts with a newline followed by a space or a tab means it is indented.
    if (expression.isHeredoc() && PhpPsiUtil.isOfType(expression.getLastChild(), PhpTokenTypes.HEREDOC_END)) {
      if (expression.getLastChild().getText().startsWith("\n ") || expression.getLastChild().getText().startsWith("\n\t")) {
        checkFeature(PhpLanguageFeature.FLEXIBLE_HEREDOCS, expression.getLastChild());
      }
      // Looks at the leaves at offset and offset+1 after the literal. If neither starts with a
      // newline, the closing marker is followed by code on the same line. For `EOT;` plus a
      // newline, offset+1 holds the newline, so nothing is reported. For `EOT, 1);` neither does,
      // so it is reported. A missing leaf also counts as no newline.
      int offset = expression.getTextOffset() + expression.getTextLength();
      FileASTNode node = expression.getContainingFile().getNode();
      ASTNode at0 = node.findLeafElementAt(offset);
      if (at0 == null || at0.getChars().charAt(0) != '\n') {
        ASTNode at1 = node.findLeafElementAt(offset + 1);
        if (at1 == null || at1.getChars().charAt(0) != '\n') {
          checkFeature(PhpLanguageFeature.FLEXIBLE_HEREDOCS, expression.getLastChild());
        }
      }
    }
  }

  @Override
  public void visitPhpTypeDeclaration(PhpTypeDeclaration typeDeclaration) {
    super.visitPhpTypeDeclaration(typeDeclaration);

    Collection<ClassReference> classReferences = typeDeclaration.getClassReferences();
    checkStandaloneNullFalse(classReferences);

    // Any type with two or more references gets UNION_TYPES, even a pure intersection, which
    // additionally gets INTERSECTION_TYPES. A parenthesised group child adds
    // INTERSECTION_AND_UNION_IN_SAME_TYPE.
    if (classReferences.size() > 1) {
      checkFeature(PhpLanguageFeature.UNION_TYPES, typeDeclaration);
      if (typeDeclaration.isIntersection()) {
        checkFeature(PhpLanguageFeature.INTERSECTION_TYPES, typeDeclaration);
      }

      PsiElement classReferenceGroup = PhpPsiUtil.getChildOfType(typeDeclaration, PhpElementTypes.CLASS_REFERENCES_GROUP);
      if (classReferenceGroup != null) {
        checkFeature(PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE, classReferenceGroup);
      }
    }
    else {
      // Single-reference or empty types are checked only for property types, excluding class
      // constant types. One reference gives TYPED_PROPERTIES, and a `true` name is passed to the
      // hook.
      if (typeDeclaration instanceof PhpFieldType && !(typeDeclaration instanceof PhpClassConstantType)) {
        if (classReferences.size() == 1) {
          checkFeature(PhpLanguageFeature.TYPED_PROPERTIES, typeDeclaration);
        }

        for (ClassReference reference : classReferences) {
          if (PhpLangUtil.equalsClassNames(reference.getNameCS(), "true")) {
            checkPhp7TypeHints(reference.getNameCS(), reference);
          }
        }
      }
    }
  }

  @Override
  public void visitPhpClassConstantTypeDeclaration(PhpClassConstantType classConstantTypeDeclaration) {
    // this type declaration is followed by an error element, we don't need to call `checkFeature`
    if (classConstantTypeDeclaration.getNextSibling() instanceof PsiErrorElement) return;
    // Requires the next PSI sibling to be a constant with no error element inside. The report is
    // made only when the constant has a default value.
    ClassConstImpl classConst =
      ObjectUtils.tryCast(classConstantTypeDeclaration.getNextPsiSibling(), ClassConstImpl.class);
    if (classConst == null || PsiTreeUtil.findChildOfType(classConst, PsiErrorElement.class) != null) return;
    PsiElement defaultValue = classConst.getDefaultValue();
    if (defaultValue != null) {
      checkFeature(PhpLanguageFeature.TYPED_CLASS_CONSTANTS, classConstantTypeDeclaration);
    }
  }

  /**
   * Drops references whose exact text is "null". If at most one reference remains, that one is
   * checked, or the first original reference when all were null. `null` alone and `false|null` are
   * reported. `int|null` is not, and `int|string` is never examined.
   */
  private void checkStandaloneNullFalse(Collection<ClassReference> classReferences) {
    if (!classReferences.isEmpty()) {
      List<ClassReference> notNullReferences = ContainerUtil.filter(classReferences, c -> !c.textMatches("null"));
      if (notNullReferences.size() <= 1) {
        ClassReference referenceToCheck = ContainerUtil.getFirstItem(notNullReferences, ContainerUtil.getFirstItem(classReferences));

        String name = referenceToCheck.getName();
        if (PhpLangUtil.equalsClassNames(name, "false") || PhpLangUtil.equalsClassNames(name, "null")) {
          checkFeature(PhpLanguageFeature.STANDALONE_NULL_FALSE, referenceToCheck);
        }
      }
    }
  }

  @Override
  public void visitPhpStatement(Statement statement) {
    super.visitPhpStatement(statement);

    // A strict_types directive in a declare statement is reported under SCALAR_TYPE_HINTS with its
    // own message instead of the feature's default message.
    if (statement instanceof Declare) {
      PsiElement strictTypesDirective = DeclareImpl.getStrictTypesDirective((Declare) statement);
      if (strictTypesDirective != null) {
        checkFeature(
          PhpLanguageFeature.SCALAR_TYPE_HINTS, PhpBundle.message("strict.type.declaration.is.available.in.php.7.only"),
          strictTypesDirective
        );
      }
    }
  }

  @Override
  public void visitPhpCatch(Catch phpCatch) {
    super.visitPhpCatch(phpCatch);

    Collection<ClassReference> types = phpCatch.getExceptionTypes();
    // With two or more caught types, the range spans from the first type to the end of the last,
    // in offsets inside the catch. This treats the type collection as a List.
    if (types.size() > 1) {
      ClassReference first = ContainerUtil.getFirstItem(types);
      ClassReference last = ContainerUtil.getLastItem((List<ClassReference>) types);

      TextRange range = TextRange.create(
        first.getStartOffsetInParent(),
        last.getStartOffsetInParent() + last.getTextLength()
      );
      checkFeature(PhpLanguageFeature.CATCH_MULTIPLE, phpCatch, range);
    }

    // Runs for every catch, including single-type ones.
    checkNonCapturingCatches(phpCatch);
  }

  @Override
  public void visitPhpThrowExpression(PhpThrowExpression throwExpression) {
    super.visitPhpThrowExpression(throwExpression);

    // A throw whose parent is not a Statement is being used as an expression, as in `$x ?? throw
    // $e`.
    if (!(throwExpression.getParent() instanceof Statement)) {
      checkFeature(PhpLanguageFeature.THROW_EXPRESSION, throwExpression);
    }
  }

  private void checkNonCapturingCatches(Catch phpCatch) {
    // Applies only when types are listed and no variable is bound. A catch with a variable, or
    // without types, reports nothing.
    if (phpCatch.getExceptionTypes().isEmpty() || phpCatch.getException() != null) {
      return;
    }

    PsiElement lParen = PhpPsiUtil.getChildOfType(phpCatch, PhpTokenTypes.chLPAREN);
    PsiElement rParen = PhpPsiUtil.getChildOfType(phpCatch, PhpTokenTypes.chRPAREN);
    if (lParen == null || rParen == null) {
      return;
    }

    // The range runs from `(` through `)` inclusive. The +1 covers the one-character `)`.
    TextRange range = TextRange.create(
      lParen.getStartOffsetInParent(),
      rParen.getStartOffsetInParent() + 1
    );
    checkFeature(PhpLanguageFeature.NON_CAPTURING_CATCHES, phpCatch, range);
  }

  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    super.visitPhpMatchExpression(matchExpression);

    // Every match expression is reported on its first child.
    checkFeature(PhpLanguageFeature.MATCH_EXPRESSION, matchExpression.getFirstChild());
  }

  @Override
  public void visitPhpAttributesList(final PhpAttributesList attributesList) {
    super.visitPhpAttributesList(attributesList);

    // Every attribute list is reported as a whole.
    checkFeature(PhpLanguageFeature.ATTRIBUTES, attributesList);
  }

  @Override
  public void visitPhpAttribute(final PhpAttribute attribute) {
    // Does not call the super visit. Each `new` expression among the attribute's arguments is
    // reported as NEW_IN_INIT.
    for (PsiElement parameter : attribute.getParameters()) {
      if (parameter instanceof NewExpression) {
        checkFeature(PhpLanguageFeature.NEW_IN_INIT, parameter);
      }
    }
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    // A constant whose value is a `new` expression is reported as NEW_IN_INIT.
    PsiElement value = constant.getValue();
    if (value instanceof NewExpression) {
      checkFeature(PhpLanguageFeature.NEW_IN_INIT, value);
    }
  }

  public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
    for (AssignmentExpression declaration : staticStatement.getDeclarations()) {
      PhpPsiElement value = declaration.getValue();
      // With myGlobal set, a value that is not allowed as a static initializer gets only
      // ARBITRARY_STATIC_VARIABLE_INITIALIZERS. Otherwise a `new` value gets NEW_IN_INIT, which
      // also covers an allowed `new` value when myGlobal is set.
      if (myGlobal && value != null && !PhpCodeValidationUtil.isAllowedAsStaticValue(value)) {
        checkFeature(PhpLanguageFeature.ARBITRARY_STATIC_VARIABLE_INITIALIZERS, value);
      }
      else if (value instanceof NewExpression) {
        checkFeature(PhpLanguageFeature.NEW_IN_INIT, value);
      }
    }
  }

  @Override
  public void visitPhpDocTag(PhpDocTag tag) {
    // Only template tags are checked, and the super visit is not called.
    if (tag instanceof PhpDocTemplateTag) {
      checkFeature(PhpLanguageFeature.DOC_TEMPLATE_TAG, tag);
    }
  }

  /**
   * The default reports NAMESPACED_NAME_AS_SINGLE_TOKEN and ignores the token type. Overriders can
   * use the type to narrow the report.
   */
  protected void checkKeywordInFQN(PsiElement child, IElementType type) {
    checkFeature(PhpLanguageFeature.NAMESPACED_NAME_AS_SINGLE_TOKEN, child);
  }

  private void checkNullsafeDereferencing(MemberReference reference) {
    // The token after the object expression, ignoring whitespace, is checked. A `?` there marks a
    // nullsafe `?->` access and is reported on that token.
    PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(reference.getClassReference(), true);
    if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opQUEST)) {
      checkFeature(PhpLanguageFeature.NULLSAFE_DEREFERENCING, sibling);
    }
  }

  private void checkStaticReferenceAccess(MemberReference reference) {
    final PsiElement parent = reference.getParent();
    // When this reference is the object of a static member access, the enclosing access is
    // reported as UNIFORM_VARIABLE_SYNTAX.
    if (parent instanceof MemberReference && ((MemberReference)parent).getReferenceType().isStatic()) {
      checkFeature(PhpLanguageFeature.UNIFORM_VARIABLE_SYNTAX, parent);
    }
  }

  protected void checkFeature(@NotNull PhpLanguageFeature languageFeature, @NotNull PsiElement psiElement) {
    // Uses the feature's default not-supported message and no range, so the whole element is
    // reported.
    checkFeature(languageFeature, languageFeature.getNotSupportedErrorMessage(), psiElement);
  }

  private void checkFeature(@NotNull PhpLanguageFeature languageFeature,
                            @NotNull @Nls String errorMessage,
                            @NotNull PsiElement psiElement) {
    // Keeps a custom message, with a null range meaning the whole element.
    checkFeature(languageFeature, errorMessage, psiElement, null);
  }

  private void checkFeature(@NotNull PhpLanguageFeature languageFeature,
                            @NotNull PsiElement psiElement,
                            @Nullable TextRange rangeInElement) {
    // Uses the default message with an explicit range, which is relative to psiElement.
    checkFeature(languageFeature, languageFeature.getNotSupportedErrorMessage(), psiElement, rangeInElement);
  }

  /**
   * Receives every report. The implementer decides whether the feature is allowed and how to show
   * errorMessage on psiElement, or on rangeInElement within it when that range is not null.
   */
  protected abstract void checkFeature(@NotNull PhpLanguageFeature languageFeature,
                                       @NotNull @Nls String errorMessage,
                                       @NotNull PsiElement psiElement,
                                       @Nullable TextRange rangeInElement);
}
