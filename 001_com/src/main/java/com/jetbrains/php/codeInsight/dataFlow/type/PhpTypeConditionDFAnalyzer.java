/*
 * Narrows PHP value types along the true or false branch of a condition, with subclasses choosing
 * the state type E and how a type is applied to an element through the two abstract tryEvaluate
 * methods. performDFA splits a condition: instanceof goes to inferTypeFromIdentityCheck, && and ||
 * evaluate both operands and merge them through and/or, and a plain function call on the true
 * branch is matched to a PhpTypeContract whose parameter index picks the argument to narrow.
 * Strict === and !== comparisons arrive through computeStateFromConditionalGuard and reuse the
 * same identity path. The myCompleteTypeComputed flag is written by performDFA and
 * updateComputedTypeIfPrimitive, and callers read it through completeTypeComputed after an
 * evaluation.
 */
package com.jetbrains.php.codeInsight.dataFlow.type;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTypeConditionDFAnalyzer<E> extends PhpConditionDFAnalyzer<E> {
  /**
   * Lookups ignore case, so IS_INT finds the same contract as is_int; the map is filled once in
   * the static block and only read afterwards.
   */
  private static final Map<String, PhpTypeContract> myPrimitiveTypeCheckerFunctions = CollectionFactory.createCaseInsensitiveStringMap();

  static {
    myPrimitiveTypeCheckerFunctions.put("is_bool", new PhpTypeContract(PhpType.BOOLEAN));
    myPrimitiveTypeCheckerFunctions.put("is_double", new PhpTypeContract(PhpType.FLOAT));
    myPrimitiveTypeCheckerFunctions.put("is_float", new PhpTypeContract(PhpType.FLOAT));
    myPrimitiveTypeCheckerFunctions.put("is_int", new PhpTypeContract(PhpType.INT));
    myPrimitiveTypeCheckerFunctions.put("is_integer", new PhpTypeContract(PhpType.INT));
    myPrimitiveTypeCheckerFunctions.put("is_long", new PhpTypeContract(PhpType.INT));
    // The stored type is only FLOAT_INT; getTypeFromPrimitiveTypeChecker adds STRING on lookup,
    // but getPrimitiveTypeCheckerTypeFromName sees the narrower stored type.
    myPrimitiveTypeCheckerFunctions.put("is_numeric", new PhpTypeContract(PhpType.FLOAT_INT));
    myPrimitiveTypeCheckerFunctions.put("is_real", new PhpTypeContract(PhpType.FLOAT));
    myPrimitiveTypeCheckerFunctions.put("is_scalar", new PhpTypeContract(PhpType.SCALAR));
    myPrimitiveTypeCheckerFunctions.put("is_string", new PhpTypeContract(PhpType.STRING));
    myPrimitiveTypeCheckerFunctions.put("is_array", new PhpTypeContract(PhpType.ARRAY));
  }

  /**
   * Built with totalTypeComputed false: function_exists or method_exists only prove that one
   * argument is a string, not that this is the value's whole type.
   */
  private static final PhpTypeContract FIRST_PARAMETER_STRING_CONTRACT = new PhpTypeContract(PhpType.STRING, 0, false);
  private static final PhpTypeContract SECOND_PARAMETER_STRING_CONTRACT = new PhpTypeContract(PhpType.STRING, 1, false);
  private static final PhpTypeContract CALLABLE_TYPE_CONTRACT = new PhpTypeContract(PhpType.CALLABLE);
  private static final PhpTypeContract RESOURCE_TYPE_CONTRACT = new PhpTypeContract(PhpType.RESOURCE);

  /**
   * True when the last narrowing is known to describe the complete type of the value rather than
   * just one part of it.
   */
  protected boolean myCompleteTypeComputed;


  public boolean completeTypeComputed() {
    return myCompleteTypeComputed;
  }

  /**
   * Mutates and returns the given type; when other is null or not typed, the type comes back
   * unchanged.
   */
  protected static @NotNull PhpType add(PhpType type, @Nullable PsiElement other, boolean filterPrimitives) {
    if (other instanceof PhpTypedElement) {
      PhpType otherType = ((PhpTypedElement)other).getType();
      type.add(filterPrimitives ? otherType.filterPrimitives() : otherType);
    }
    return type;
  }

  @Override
  public @NotNull E performDFA(@Nullable PsiElement condition, boolean result) {
    if (condition instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)condition;
      final IElementType op = binaryExpression.getOperationType();
      if (op == PhpTokenTypes.kwINSTANCEOF) {
        // A false instanceof result makes inferTypeFromIdentityCheck return null, so the negated
        // branch falls through to the superclass.
        E eval = inferTypeFromIdentityCheck(binaryExpression, result);
        if (eval != null) {
          return eval;
        }
      }
      else if (PhpTokenTypes.tsAND_OPS.contains(op)) {
        // Both operands are evaluated with the same result flag; and/or decide how the two partial
        // states combine for that branch.
        E left = performDFA(binaryExpression.getLeftOperand(), result);
        E right = performDFA(binaryExpression.getRightOperand(), result);

        return and(left, right, result);
      }
      else if (PhpTokenTypes.tsOR_OPS.contains(op)){
        E left = performDFA(binaryExpression.getLeftOperand(), result);
        E right = performDFA(binaryExpression.getRightOperand(), result);

        return or(left, right, result);
      }
    }
    else if (!(condition instanceof MethodReference) &&
             condition instanceof FunctionReference && result) {
      FunctionReference functionReference = (FunctionReference)condition;
      PhpTypeContract typeContract = getTypeFromTypeCheckerFunction(functionReference);
      if (typeContract != null) {
        // The contract picks the argument: for method_exists($o, $m) the index is 1, so $m is
        // narrowed to string.
        PsiElement parameter = functionReference.getParameter(typeContract.myParameterIndex);
        if (parameter != null) {
          E eval = tryEvaluate(parameter, typeContract.myType);

          if (eval != null) {
            // Set only when tryEvaluate produced a state, so a failed evaluation leaves the
            // previous flag in place.
            myCompleteTypeComputed = typeContract.myTotalTypeComputed;
            return eval;
          }
        }
      }
    }

    return super.performDFA(condition, result);
  }

  @Override
  protected @Nullable E computeStateFromConditionalGuard(PsiElement left,
                                                         PsiElement right,
                                                         IElementType op,
                                                         boolean result) {
    boolean isIdentical = op == PhpTokenTypes.opIDENTICAL;
    if (isIdentical || op == PhpTokenTypes.opNOT_IDENTICAL) {
      // The check holds when isIdentical == result: $a === $b on the true branch or $a !== $b on
      // the false branch gives true; the other two cases return null. Primitives are kept here,
      // unlike the instanceof path.
      E evalFromIdentityCheck = inferTypeFromIdentityCheck(left, right, isIdentical == result, false);
      if (evalFromIdentityCheck != null) {
        return evalFromIdentityCheck;
      }
    }
    return super.computeStateFromConditionalGuard(left, right, op, result);
  }

  /**
   * get_class($foo) -> $foo, $foo::class -> $foo
   */
  public static @Nullable PsiElement getGetClassTarget(PsiElement element) {
    if (element instanceof FunctionReference && PhpLangUtil.equalsFunctionNames(((FunctionReference)element).getName(), "get_class")) {
      return ((FunctionReference)element).getParameter(0);
    }
    else if (element instanceof FieldReference && FieldReferenceImpl.isClassNameLiteral((FieldReference)element)) {
      return ((FieldReference)element).getClassReference();
    }
    return null;
  }

  private @Nullable E inferTypeFromIdentityCheck(BinaryExpression binaryExpression, boolean result) {
    return inferTypeFromIdentityCheck(binaryExpression.getLeftOperand(), binaryExpression.getRightOperand(), result, true);
  }

  private @Nullable E inferTypeFromIdentityCheck(PsiElement left,
                                                 PsiElement right,
                                                 boolean result,
                                                 boolean filterPrimitives) {
    if (result && right instanceof PhpTypedElement) {
      // A comparison with null yields no type here, so $x === null is left to the superclass.
      if (PhpLangUtil.isNull(right)) {
        return null;
      }
      E eval = tryEvaluate(left, right, filterPrimitives);
      if (eval != null) {
        return eval;
      }
    }
    return null;
  }

  protected void updateComputedTypeIfPrimitive(PhpType phpType) {
    // Null is ignored first, so int|null counts as the primitive int and marks the type complete.
    if (phpType.filterNull().isNotExtendablePrimitiveType()) {
      myCompleteTypeComputed = true;
    }
  }

  public abstract @Nullable E tryEvaluate(@Nullable PsiElement element, @NotNull PsiElement other, boolean filterPrimitives);

  public abstract @Nullable E tryEvaluate(@Nullable PsiElement element, @NotNull PhpType type);

  protected @Nullable PhpTypeContract getTypeFromTypeCheckerFunction(@NotNull FunctionReference functionReference) {
    final String name = functionReference.getName();
    if (StringUtil.isEmpty(name)) return null;

    if (name.equalsIgnoreCase("is_subclass_of") || name.equalsIgnoreCase("is_a")) {
      // The class comes from the second argument, e.g. is_a($x, 'Foo') or is_a($x, Foo::class); if
      // no name can be inferred, the later checks still run.
      String className = inferClassName(functionReference.getParameter(1));
      if (className != null) {
        return new PhpTypeContract(new PhpType().add(className));
      }
    }

    // in_array($x, $arr, true) narrows $x to the element type of $arr, e.g. string[] gives string;
    // the contract keeps parameter index 0.
    if (isStrictInArrayCall(functionReference)) {
      PsiElement arrParameter = functionReference.getParameter(1);
      if (arrParameter instanceof PhpTypedElement) {
        return new PhpTypeContract(((PhpTypedElement)arrParameter).getType().elementType());
      }
    }

    // Existence checkers are tried before the primitive table, and a name in neither place yields
    // null.
    PhpTypeContract typeFromCheckersByContract = getTypeFromContractBasedTypeCheckers(functionReference);
    if (typeFromCheckersByContract != null) return typeFromCheckersByContract;
    return getTypeFromPrimitiveTypeCheckers(name);
  }

  protected @Nullable PhpTypeContract getTypeFromPrimitiveTypeCheckers(String name) {
    if ("is_callable".equals(name)) return CALLABLE_TYPE_CONTRACT;
    if ("is_resource".equals(name)) return RESOURCE_TYPE_CONTRACT;
    return getTypeFromPrimitiveTypeChecker(name);
  }

  /**
   * Returns null for names not in the map; is_numeric gets a fresh contract of float, int or
   * string, because numeric strings also pass.
   */
  public static @Nullable PhpTypeContract getTypeFromPrimitiveTypeChecker(@NotNull String name) {
    PhpTypeContract contract = myPrimitiveTypeCheckerFunctions.get(name);
    if (PhpLangUtil.equalsFunctionNames(name, "is_numeric")) {
      return new PhpTypeContract(PhpType.or(contract.myType, PhpType.STRING));
    }
    return contract;
  }

  /**
   * Reverse lookup from a type to checker names: every entry whose type intersects phpType is
   * kept, e.g. INT yields at least is_int, is_integer and is_long. Boolean types are also matched
   * through isBoolean on both sides.
   */
  public static @NotNull Collection<String> getPrimitiveTypeCheckerTypeFromName(@NotNull PhpType phpType) {
    return myPrimitiveTypeCheckerFunctions.entrySet().stream()
      .filter(e -> PhpType.intersects(e.getValue().myType, phpType) ||
                   (e.getValue().myType.isBoolean() && phpType.isBoolean()))
      .map(Map.Entry::getKey)
      .collect(Collectors.toSet());
  }

  /**
   * Pairs the narrowed type with the argument position it applies to and whether it covers the
   * whole type of that argument.
   */
  public static final class PhpTypeContract {
    private final @NotNull PhpType myType;
    private final int myParameterIndex;
    private final boolean myTotalTypeComputed;

    /**
     * Defaults to the first argument and derives completeness from the type itself, e.g. STRING
     * for is_string gives true.
     */
    PhpTypeContract(@NotNull PhpType type) {
      this(type, 0, mightBePrimitive(type));
    }

    private PhpTypeContract(@NotNull PhpType type, int index, boolean totalTypeComputed) {
      myType = type;
      myParameterIndex = index;
      myTotalTypeComputed = totalTypeComputed;
    }

    public boolean intersects(PhpTypeContract contract) {
      return PhpType.intersects(myType, contract.myType);
    }

    public PhpType getType() {
      return myType;
    }

    private static boolean mightBePrimitive(@NotNull PhpType type) {
      // Every non-null type name must pass; a type holding only null leaves an empty list, which
      // ContainerUtil.and treats as true.
      return ContainerUtil.and(type.filterNull().getTypes(), typeName ->
        PhpType.isNotExtendablePrimitiveType(typeName) || PhpType.isResourceOrNumberType(typeName)
      );
    }
  }

  private static @Nullable PhpTypeContract getTypeFromContractBasedTypeCheckers(FunctionReference reference) {
    String name = reference.getName();
    // Each of these names proves only that its first argument is a string, e.g. defined('X')
    // narrows the constant name.
    if (PhpLangUtil.equalsFunctionNames(name, "function_exists") ||
        PhpLangUtil.equalsFunctionNames(name, "class_exists") ||
        PhpLangUtil.equalsFunctionNames(name, "interface_exists") ||
        PhpLangUtil.equalsFunctionNames(name, "defined")) {
      return FIRST_PARAMETER_STRING_CONTRACT;
    }
    if (PhpLangUtil.equalsFunctionNames(name, "method_exists") ||
        PhpLangUtil.equalsFunctionNames(name, "property_exists")) {
      return SECOND_PARAMETER_STRING_CONTRACT;
    }
    return null;
  }

  private static boolean isStrictInArrayCall(@NotNull FunctionReference functionReference) {
    // The name comparison is case-sensitive here, and strictness needs the third argument to be
    // recognised by PhpLangUtil.isTrue.
    if (StringUtil.equals(functionReference.getName(), "in_array")) {
      return PhpLangUtil.isTrue(functionReference.getParameter(2));
    }
    return false;
  }

  public static @Nullable String inferClassName(PsiElement parameter) {
    // Accepts 'Foo' and Foo::class; any other class constant such as Foo::BAR, or any other
    // expression, yields null.
    if (parameter instanceof StringLiteralExpression) {
      return getClassFqnFromContent((StringLiteralExpression)parameter);
    }
    else if (parameter instanceof ClassConstantReference) {
      PhpExpression classReference = ((ClassConstantReference)parameter).getClassReference();
      if (classReference instanceof ClassReference) {
        String referenceName = ((ClassConstantReference)parameter).getName();
        if (referenceName != null && referenceName.equals("class")) {
          return ((ClassReference)classReference).getFQN();
        }
      }
    }
    return null;
  }

  public static @NotNull String getClassFqnFromContent(@NotNull StringLiteralExpression string) {
    // Single-quoted PHP strings only collapse doubled backslashes, while other literals are fully unescaped;
    // 'A\\B' and "A\\B" both end up naming the class A\B.
    final String contentForFQN = !string.isSingleQuote() ? StringUtil.unescapeBackSlashes(string.getContents()) :
                                 string.getContents().replace("\\\\", "\\");
    // The unescaped content is passed to toFQN, which returns the fully qualified form used as the
    // contract's class type.
    return PhpLangUtil.toFQN(contentForFQN);
  }
}
