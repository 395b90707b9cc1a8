/*
 * Computes the PHP type of a PSI element by visiting it and collecting every discovered type into
 * one mutable `type` accumulator. `getTypeFromAST` is the entry point. It first honours an
 * anonymous `@var` doc on a `return`; otherwise it dispatches to a `visitPhp*` method that adds
 * types for that element kind. Variables, array accesses and field references go further: they
 * walk control-flow predecessors with analyzer processors, and `addTypeFromExpression` decides
 * whether that walk is still needed. The accumulator and the two flags persist for the instance's
 * lifetime, so one visitor gathers results across calls. Ternaries, calls and some field paths
 * overwrite the accumulator rather than add to it.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.google.common.collect.FluentIterable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpArrayAccessTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpFieldReferenceArrayAccessTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpFieldReferenceByVariableTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpFieldReferenceInObjectContextTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableArrayAccessTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableDocDeclaredTypeAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocMethodTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.intentions.PhpReplaceIfWithTernaryIntention;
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
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTypeAnalyserVisitor extends PhpElementVisitor implements PhpElementTypes {
  public static final boolean INFER_FROM_CONSTRUCTOR = true;
  /**
   * Read from the registry once, when the class is loaded, with a default of 100.
   * `visitPhpArrayCreationExpression` types at most this many minus one literal elements before it
   * falls back to mixed.
   */
  public static final int MAX_ARRAY_VALUES = Registry.intValue("php.type.inference.max.array.values", 100);

  private static final Logger LOG = Logger.getInstance(PhpTypeAnalyserVisitor.class);

  /**
   * Shared accumulator that every `addType` overload writes to. `getType` hands out this same
   * object, while the ternary, call and some field paths replace it outright.
   */
  private @NotNull PhpType type = new PhpType();
  private boolean myFilterOutMixed;
  /**
   * Set by `addTypeFromExpression` for a math compound assignment whose right side is exactly int.
   * `inferVariableType` reads it later to narrow between int and float.
   */
  private boolean mySelfAssignmentToInt;

  public PhpTypeAnalyserVisitor() {
  }

  public void addType(@Nullable PsiElement element) {
    type.add(element);
  }

  public void addType(@Nullable String signature) {
    type.add(signature);
  }

  /**
   * Empty types are skipped, so an empty result never reaches the accumulator.
   */
  public void addType(@NotNull PhpType phpType) {
    if (!phpType.isEmpty()) {
      type.add(phpType);
    }
  }

  /**
   * Each string is added as a separate signature entry.
   */
  public void addType(@NotNull Collection<String> types) {
    for (String s : types) {
      type.add(s);
    }
  }

  /**
   * Returns true when the type added here is final and the caller must not run control-flow
   * inference. Returns false when inference should continue, even if some type was already added.
   * Variable-only cases (catch, global, by-reference closure use) are handled before the general
   * parent-based cases.
   */
  public boolean addTypeFromExpression(@NotNull PhpExpression curAnchor) {
    if (curAnchor instanceof Variable variable) {
      PsiElement parent = variable.getParent();
      // A `catch` variable gets the base exception type plus every caught class listed in the
      // clause.
      if (parent instanceof Catch) {
        PhpType types = new PhpType().add(PhpType.EXCEPTION);
        ((Catch)parent).getExceptionTypes().forEach(types::add);
        addType(types);
        return true;
      }
      if (parent instanceof Global) {
        addType(new PhpType().add(variable.getSignature()));
        return true;
      }
      // Handles `$f = function() use (&$f) {...}`: the by-reference use of the same-named variable
      // takes the type of the assignment target that holds this closure.
      if (parent instanceof PhpUseList && PhpReplaceIfWithTernaryIntention.isPassedByReference(variable)) {
        Function function = ObjectUtils.tryCast(parent.getParent(), Function.class);
        if (function != null && function.isClosure()) {
          AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(function, AssignmentExpression.class);
          if (assignment != null) {
            Variable assignedVariable = ObjectUtils.tryCast(assignment.getVariable(), Variable.class);
            if (assignedVariable != null &&
                PhpLangUtil.equalsVariableNames(assignedVariable.getName(), variable.getName()) &&
                PsiTreeUtil.isAncestor(assignment.getValue(), function, false)) {
              addType(new PhpType().add(assignedVariable.getType()));
              return true;
            }
          }
        }
      }
    }
    PsiElement parent = curAnchor.getParent();
    // An anchor inside a destructuring list such as `[$a, $b] = ...` sits in an array value inside
    // an array creation. Climbing twice reaches the multiassignment.
    if (PhpPsiUtil.isOfType(parent, ARRAY_VALUE)) {
      parent = parent.getParent();
      if (parent instanceof ArrayCreationExpression) {
        parent = parent.getParent();
      }
    }
    if (parent instanceof MultiassignmentExpression) {
      PhpPsiElement valueExpression = ((MultiassignmentExpression)parent).getValue();
      if (PhpPsiUtil.isOfType(valueExpression, EXPRESSION)) {
        PhpPsiElement value = valueExpression.getFirstPsiChild();
        if (value instanceof ArrayCreationExpression) {
          // `findPos` counts the commas before the list slot to get its index, and only the first
          // pos+1 children are mapped. For `[$a, $b] = [1, 'x']`, `$b` has pos 1, and the second
          // mapped value `'x'` supplies its type.
          int pos = findPos(curAnchor.getParent());
          FluentIterable<PhpPsiElement> children = ArrayCreationExpressionImpl.children((ArrayCreationExpression)value).limit(pos + 1);
          // Keyed entries contribute their value, and positional entries contribute their first
          // child.
          List<PhpPsiElement> arrayValues = ContainerUtil.map(children, child -> child instanceof ArrayHashElement
                                                                                 ? ((ArrayHashElement)child).getValue()
                                                                                 : child.getFirstPsiChild());
          // If the right-hand literal has fewer entries than the slot index, this falls through to
          // the element type of the whole value.
          if (!arrayValues.isEmpty() && pos < arrayValues.size()) {
            addType(arrayValues.get(pos));
            return true;
          }
        }
        if (value instanceof PhpTypedElement) {
          addType(((PhpTypedElement)value).getType().elementType());
          return true;
        }
      }
    }
    else if (parent instanceof SelfAssignmentExpression selfAssignmentExpression) {
      PhpPsiElement variable = selfAssignmentExpression.getVariable();
      if (variable == curAnchor) {
        PsiElement operation = selfAssignmentExpression.getOperation();
        // `.=` always produces a string, whatever the right side is.
        if (operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCONCAT_ASGN)) {
          addType(PhpType.STRING);
          return true;
        }
        PhpPsiElement value = selfAssignmentExpression.getValue();
        if (value instanceof PhpTypedElement) {
          PhpType type = ((PhpTypedElement)value).getType();
          // False is filtered from the right side's type, except for `??=`.
          if (!PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCOALESCE_ASGN)) {
            type = type.filterFalse();
          }
          addType(type);
          // For `$i += 1` with an int right side, the int is added but false is returned.
          // Control-flow inference then runs, and `inferVariableType` uses the flag to settle on
          // int or float.
          if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.tsMATH_ASGN_OPS) && type.equals(PhpType.INT)) {
            mySelfAssignmentToInt = true;
            return false;
          }
          // Bitwise compound operators, and right sides holding array or plural types, return
          // false. The variable's earlier values are then merged in by flow inference.
          if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.tsBIT_ASGN_OPS) ||
              ContainerUtil.exists(type.getTypes(), t -> PhpType.isArray(t) || PhpType.isPluralType(t))) {
            return false;
          }
          return true;
        }
      }
    }
    else if (parent instanceof AssignmentExpression assignmentExpression) {
      // Only a plain assignment whose target is this exact anchor contributes the value's type,
      // and that result is final.
      if (assignmentExpression.getVariable() == curAnchor) {
        PhpPsiElement value = assignmentExpression.getValue();
        if (value instanceof PhpTypedElement) {
          addType(((PhpTypedElement)value).getType());
          return true;
        }
      }
    }
    else if (parent instanceof ArrayAccessExpression) {
      // For `$x[] = ...` the array type is added. Either way this branch returns false, so flow
      // inference still runs.
      if (extractTypeFromArrayAccessExpression((ArrayAccessExpression)parent)) {
        return false;
      }
    }
    return false;
  }

  /**
   * Protected hook: a present but empty index, as in `$x[]`, adds array and reports true. A
   * missing index or a real key adds nothing.
   */
  protected boolean extractTypeFromArrayAccessExpression(ArrayAccessExpression arrayAccessExpression) {
    ArrayIndex arrayIndex = arrayAccessExpression.getIndex();
    if (arrayIndex != null && arrayIndex.getFirstPsiChild() == null) {
      addType(PhpType.ARRAY);
      return true;
    }
    return false;
  }

  /**
   * `psi` only supplies the project. The index is cast to `PhpIndexImpl` to reach its provider
   * list.
   */
  public Collection<? extends PhpTypeProvider4> getTypeProviders(@NotNull PsiElement psi) {
    PhpIndexImpl index = (PhpIndexImpl)PhpIndex.getInstance(psi.getProject());
    return index.getTypeProviders();
  }

  @NotNull
  private static PhpType getDocTypeFromAnonymousDoc(PhpReturn returnStatement) {
    PhpDocComment docComment = PhpPsiUtil.getDocCommentFor(returnStatement);
    PhpDocParamTag tag = docComment != null ? docComment.getVarTag() : null;
    return tag != null && StringUtil.isEmpty(tag.getVarName()) ? tag.getType() : PhpType.EMPTY;
  }

  @NotNull
  public PhpType getTypeFromAST(@NotNull PsiElement psi) {
    PhpType typeFromAnonymousDoc = tryGetTypeFromAnonymousReturnDoc(psi);
    if (typeFromAnonymousDoc != null) {
      return typeFromAnonymousDoc;
    }
    // `accept` dispatches to the matching `visitPhp*` method. The returned type also holds
    // anything added to this instance earlier.
    psi.accept(this);
    return getType();
  }

  @Nullable
  private PhpType tryGetTypeFromAnonymousReturnDoc(PsiElement psi) {
    if (psi instanceof PhpExpression) {
      PsiElement parent = psi.getParent();
      if (parent instanceof PhpReturn && ((PhpReturn)parent).getArgument() == psi) {
        PhpType typeFromAnonymousDoc = getDocTypeFromAnonymousDoc((PhpReturn)parent);
        if (!typeFromAnonymousDoc.isEmpty()) {
          myFilterOutMixed = true;
          return PhpType.from(typeFromAnonymousDoc);
        }
      }
    }
    return null;
  }

  /**
   * Counts preceding comma siblings, so the third entry of `a, b, c` has two commas before it and
   * gets index 2.
   */
  private static int findPos(PsiElement element) {
    int i = 0;
    while ((element = PhpPsiUtil.getPrevSiblingByCondition(element,
                                                           e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opCOMMA))) != null) {
      i++;
    }
    return i;
  }

  public boolean filterOutMixed() {
    return myFilterOutMixed;
  }

  @Nullable
  private static PhpType inferType(@NotNull PhpPsiElement curAnchor) {
    if (curAnchor instanceof Variable variable) {
      PsiElement parent = variable.getParent();
      if (parent instanceof Catch) {
        PhpType types = new PhpType().add(PhpType.EXCEPTION);
        ((Catch)parent).getExceptionTypes().forEach(types::add);
        return types;
      }
      if (parent instanceof Global) {
        return new PhpType().add(variable.getSignature());
      }
      if (parent instanceof PhpUseList && PhpReplaceIfWithTernaryIntention.isPassedByReference(variable)) {
        Function function = ObjectUtils.tryCast(parent.getParent(), Function.class);
        if (function != null && function.isClosure()) {
          AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(function, AssignmentExpression.class);
          if (assignment != null) {
            Variable assignedVariable = ObjectUtils.tryCast(assignment.getVariable(), Variable.class);
            if (assignedVariable != null &&
                PhpLangUtil.equalsVariableNames(assignedVariable.getName(), variable.getName()) &&
                PsiTreeUtil.isAncestor(assignment.getValue(), function, false)) {
              return new PhpType().add(assignedVariable.getType());
            }
          }
        }
      }
    }
    PsiElement parent = curAnchor.getParent();
    // Here the parent moves only when the array value sits directly in an array creation;
    // otherwise it stays the array-value node.
    if (PhpPsiUtil.isOfType(parent, ARRAY_VALUE)) {
      PsiElement grandParent = parent.getParent();
      if (grandParent instanceof ArrayCreationExpression) {
        parent = grandParent.getParent();
      }
    }
    if (parent instanceof MultiassignmentExpression) {
      PhpPsiElement valueExpression = ((MultiassignmentExpression)parent).getValue();
      if (PhpPsiUtil.isOfType(valueExpression, EXPRESSION)) {
        PhpPsiElement value = valueExpression.getFirstPsiChild();
        if (value instanceof PhpTypedElement) {
          return ((PhpTypedElement)value).getType().elementType();
        }
      }
    }
    else if (parent instanceof SelfAssignmentExpression selfAssignmentExpression) {
      PhpPsiElement variable = selfAssignmentExpression.getVariable();
      if (variable == curAnchor) {
        PsiElement operation = selfAssignmentExpression.getOperation();
        if (operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCONCAT_ASGN)) {
          return PhpType.STRING;
        }
        PhpPsiElement value = selfAssignmentExpression.getValue();
        if (value instanceof PhpTypedElement) {
          return ((PhpTypedElement)value).getType();
        }
      }
    }
    else if (parent instanceof AssignmentExpression assignmentExpression) {
      if (assignmentExpression.getVariable() == curAnchor) {
        PhpPsiElement value = assignmentExpression.getValue();
        if (value instanceof PhpTypedElement) {
          return ((PhpTypedElement)value).getType();
        }
      }
    }
    else if (parent instanceof ArrayAccessExpression arrayAccessExpression) {
      ArrayIndex arrayIndex = arrayAccessExpression.getIndex();
      if (arrayIndex != null && arrayIndex.getFirstPsiChild() == null) {
        return PhpType.ARRAY;
      }
    }
    return null;
  }

  @NotNull
  public PhpType getType() {
    return type;
  }

  /**
   * The locally resolved type is preferred. When it is empty, the reference's raw signature parts
   * are added instead.
   */
  protected void visitPhpReference(PhpReference ref) {
    PhpType type = ref.resolveLocalType();
    if (!type.isEmpty()) {
      addType(type);
    }
    else {
      addSignatureTypes(ref);
    }
  }

  private void addSignatureTypes(PhpReference ref) {
    for (String s : ref.getSignatureParts()) {
      addType(s);
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expression) {
    IElementType o = expression.getOperation().getNode().getElementType();

    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.INFIX_EXPRESSION)) {
      if (o == PhpTokenTypes.opPLUS || o == PhpTokenTypes.opMINUS) {
        // no type is added for these operators
      }
      else if (o == PhpTokenTypes.opBIT_NOT) {
        // For `~`, a string operand stays string, a resolved non-string operand gives int, and
        // anything else is encoded as a deferred bitwise type.
        PhpType type = new PhpType().add(expression.getValue());
        if (type.equals(PhpType.STRING)) {
          addType(PhpType.STRING);
        }
        else if (isUnresolvedWithoutString(type)) {
          addType(PhpType.INT);
        }
        else {
          addType(PhpArithmeticDeferredTypeProvider.encodeBitwiseOperandTypesType(type));
        }
      }
      else {
        addType(PhpType.BOOLEAN);
      }
    }
    else if (PhpTokenTypes.tsCAST_OPS.contains(o)) {
      addType(getCastOperationType(o));
    }
    else if (o == PhpTokenTypes.opNOT) {
      addType(PhpType.BOOLEAN);
    }
    else if (!PhpPsiUtil.isOfType(expression, PhpElementTypes.INFIX_WRITE_EXPRESSION)) {
      addType(expression.getValue());
    }
  }

  /**
   * Returns the empty type for any token that is not one of the listed casts.
   */
  public static PhpType getCastOperationType(IElementType o) {
    if (o == PhpTokenTypes.opINTEGER_CAST) {
      return PhpType.INT;
    }
    if (o == PhpTokenTypes.opFLOAT_CAST) {
      return PhpType.FLOAT;
    }
    if (o == PhpTokenTypes.opBOOLEAN_CAST) {
      return PhpType.BOOLEAN;
    }
    if (o == PhpTokenTypes.opSTRING_CAST) {
      return PhpType.STRING;
    }
    if (o == PhpTokenTypes.opARRAY_CAST) {
      return PhpType.ARRAY;
    }
    if (o == PhpTokenTypes.opOBJECT_CAST) {
      return PhpType.OBJECT;
    }
    if (o == PhpTokenTypes.opUNSET_CAST) {
      return PhpType.UNSET;
    }
    return PhpType.EMPTY;
  }

  /**
   * True only when the type has no unresolved parts and does not intersect string. For example, a
   * resolved int operand gives true, so bitwise results become int.
   */
  private static boolean isUnresolvedWithoutString(@NotNull PhpType type) {
    return !type.hasUnresolved() && !PhpType.intersects(PhpType.STRING, type);
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    PhpType docType = variable.getDocType();
    addType(docType);
    if (!docType.isEmpty()) {
      myFilterOutMixed = true;
      return;
    }
    addInferredType(variable, new PhpVariableDocDeclaredTypeAnalyzerProcessor(variable));
  }

  /**
   * Order matters. `$this` first gets its bound class, and unnamed variables stop there. Doc types
   * inferred through control flow come next; a non-extendable primitive stops the search, as do
   * foreach key and value variables. Then `addTypeFromExpression` runs, and only if that is not
   * final does DFA inference add more.
   */
  public void addInferredType(Variable variable, PhpTypeAnalyzerProcessor variableDeclaredTypeAnalyzer) {
    if (PhpLangUtil.isThisReference(variable)) {
      addType(getBoundClassType(variable));
    }
    CharSequence variableName = variable.getNameCS();
    if (StringUtil.isEmpty(variableName)) {
      return;
    }

    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    PhpType inferredDocType = inferDocType(variableDeclaredTypeAnalyzer, instruction);
    addType(inferredDocType);
    if (inferredDocType.isNotExtendablePrimitiveType()) {
      return;
    }
    PsiElement parent = variable.getParent();
    if (parent instanceof ForeachStatement && (((ForeachStatement)parent).getKey() == variable || ((ForeachStatement)parent).getValue() == variable)) {
      return;
    }
    boolean finish = addTypeFromExpression(variable);
    if (!finish) {
      PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
      if (scopeHolder != null && instruction != null) {
        PhpType inferredType = inferVariableType(variable, variableName, instruction, scopeHolder);
        // When a doc type was found, mixed is dropped from the inferred type so it does not dilute
        // the documented one.
        addType(!inferredDocType.isEmpty() ? inferredType.filterMixed() : inferredType);
      }
    }
  }

  @NotNull
  private static PhpType getBoundClassType(Variable point) {
    PhpType boundType = getClosureReboundType(point);
    if (boundType != null) return boundType;

    // Support late static bindings
    PhpClass containingClass = PhpClassImpl.getContainingClass(point);
    if (containingClass == null || containingClass.isTrait()) {
      return PhpType.EMPTY;
    }
    PhpType classType = PhpType.from(containingClass);
    if (containingClass.isAnonymous()) {
      return classType;
    }
    return PhpType.or(classType.map(PhpTypeSignatureKey.POLYMORPHIC_CLASS::sign), classType);
  }

  @Nullable
  public static PhpType getClosureReboundType(@Nullable PhpPsiElement point) {
    Function containingFunction = PhpPsiUtil.getParentByCondition(point, Function.class::isInstance, PhpClass.class::isInstance);
    if (containingFunction != null && containingFunction.isClosure()) {
      PhpType boundType = PhpAnnotatorVisitor.getClosureBoundType(containingFunction, false);
      if (!boundType.isEmpty()) return boundType;
    }
    return null;
  }

  @NotNull
  private static PhpType inferDocType(
    PhpTypeAnalyzerProcessor variableDeclaredTypeAnalyzer,
    @Nullable PhpAccessVariableInstruction instruction
  ) {
    if (instruction != null &&
        variableDeclaredTypeAnalyzer instanceof PhpVariableDocDeclaredTypeAnalyzerProcessor &&
        !((PhpVariableDocDeclaredTypeAnalyzerProcessor)variableDeclaredTypeAnalyzer)
          .scopeContainsDocType(instruction.getAnchor(), instruction.getVariableName())) {
      return PhpType.EMPTY;
    }
    if (instruction == null) {
      return PhpType.EMPTY;
    }
    PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, true, variableDeclaredTypeAnalyzer);
    return variableDeclaredTypeAnalyzer.getType();
  }

  @NotNull
  protected PhpType inferVariableType(
    Variable variable,
    CharSequence variableName,
    PhpInstruction instruction,
    PhpScopeHolder scopeHolder
  ) {
    PhpVariableInferredTypeAnalyzerProcessor processor = new PhpVariableInferredTypeAnalyzerProcessor(variable, variableName, scopeHolder, instruction);
    PhpType type = PhpVariableInferredTypeAnalyzerProcessor.inferTypeDfaBasedTypeStateAware(variable, variableName, scopeHolder, instruction, processor);
    if (PhpVariableInferredTypeAnalyzerProcessor.isCoalesceSelfAssignmentVariable(variable)) {
      type = type.filterNull();
    }
    // Narrowing after an int math compound assignment, for an unambiguous result. If the prior
    // value was exactly float, the int added earlier is removed from the accumulator and float is
    // returned. Otherwise only float entries are kept; with a prior value of int, that leaves
    // nothing extra.
    if (mySelfAssignmentToInt && !processor.isAmbiguous()) {
      if (type.equals(PhpType.FLOAT)) {
        this.type = this.type.filterOut(tt -> "\\int".equalsIgnoreCase(tt));
        return type;
      }
      return type.filterOut(tt -> !"\\float".equalsIgnoreCase(tt));
    }
    // For `static $x = ...`, writes that reach the scope's exit also flow into later calls. Those
    // last writes, other than this variable itself, are joined into the result.
    if (processor.isStaticDeclaration()) {
      Collection<PsiElement> lastVariableWrites = getLastVariableWrites(scopeHolder, variableName);
      lastVariableWrites = ContainerUtil.filter(lastVariableWrites, v -> v != variable);
      if (!lastVariableWrites.isEmpty()) {
        PhpType phpType = new PhpType().add(type);
        lastVariableWrites.forEach(phpType::add);
        return phpType;
      }
    }
    return type;
  }

  /**
   * Walks backward from the scope's exit point. On each path the first write to the name is
   * recorded, and that path stops there. The set removes duplicates where paths share a write.
   */
  private Collection<PsiElement> getLastVariableWrites(PhpScopeHolder scopeHolder, CharSequence variableName) {
    Collection<PsiElement> res = new HashSet<>();
    PhpControlFlowUtil.processPredecessors(scopeHolder.getControlFlow().getExitPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableName) &&
            instruction.getAccess().isWrite()) {
          res.add(instruction.getAnchor());
          return false;
        }
        return super.processAccessVariableInstruction(instruction);
      }
    });
    return res;
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    addType(expr.getValue());
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    PsiElement operation = expression.getOperation();

    if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCONCAT_ASGN)) {
      addType(PhpType.STRING);
      return;
    }
    visitPhpAssignmentExpression(expression);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    visitPhpAssignmentExpression(multiassignmentExpression);
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    PsiElement value = constant.getValue();
    // A value that references a constant with the same name, compared case-insensitively, is
    // skipped, because it would make the constant's type depend on itself.
    if (value != null && !(value instanceof ConstantReference && StringUtil.equalsIgnoreCase(((ConstantReference)value).getName(), constant.getName()))) {
      addType(value);
    }
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    Set<Collection<String>> typesWithParametrisedParts = new HashSet<>();
    Set<Collection<String>> types = new HashSet<>();
    PhpType keyType = new PhpType();
    int analyzedChildren = 0;

    for (PhpPsiElement child : ArrayCreationExpressionImpl.children(expression).limit(MAX_ARRAY_VALUES)) {
      analyzedChildren++;
      // Because the counter is checked after incrementing, only MAX_ARRAY_VALUES - 1 children are
      // typed. The next child marks keys and values as mixed and ends the loop.
      if (analyzedChildren < MAX_ARRAY_VALUES) {
        PhpTypedElement element;
        if (child instanceof ArrayHashElement) {
          element = ObjectUtils.tryCast(((ArrayHashElement)child).getValue(), PhpTypedElement.class);
          PhpPsiElement key = ((ArrayHashElement)child).getKey();
          // Scalar keys contribute their literal type without parametrised parts. Computed keys
          // make the key type mixed, and positional entries count as int keys.
          if (PhpLangUtil.isScalar(key)) {
            keyType.add(PhpType.from(key).removeParametrisedParts());
          }
          else {
            keyType.add(PhpType.MIXED);
          }
        }
        else {
          element = ObjectUtils.tryCast(child.getFirstPsiChild(), PhpTypedElement.class);
          keyType.add(PhpType.INT);
        }

        if (element == null) {
          addType(PhpType.ARRAY);
          return;
        }

        if (types.size() > 1 || typesWithParametrisedParts.size() > 1) {
          continue;
        }

        // At this point at most one value type has been seen. If it filters down to nothing,
        // because it was unknown, mixed is recorded so the array does not claim a single element
        // type.
        PhpType type = !types.isEmpty() &&
                       getOnlyValueType(typesWithParametrisedParts, types) == null
                       ? PhpType.MIXED
                       : element.getType();

        typesWithParametrisedParts.add(type.getTypesWithParametrisedParts());
        types.add(type.getTypes());
      }
      else {
        keyType.add(PhpType.MIXED);
        typesWithParametrisedParts.add(PhpType.MIXED.getTypes());
        types.add(PhpType.MIXED.getTypes());
        if (LOG.isTraceEnabled()) {
          LOG.trace("max array values reached for expression at " + expression.getTextOffset() + " in " + expression.getContainingFile().getName());
        }
        break;
      }
    }
    PhpType onlyType = getOnlyValueType(typesWithParametrisedParts, types);
    if (onlyType != null) {
      // Example: `['a' => 1, 'b' => 2]` has one key type, string, and one value type, int, so a
      // parametrised array of string to int is added. `[1, 'x']` has two value types, so it
      // becomes an int-keyed array of mixed.
      addType(getArrayKeyType(keyType, onlyType, onlyType.pluralise()));
    }
    else {
      addType(getArrayKeyType(keyType, PhpType.MIXED, PhpType.ARRAY));
    }
  }

  @Nullable
  private static PhpType getOnlyValueType(Set<Collection<String>> typesWithParametrisedParts, Set<Collection<String>> types) {
    PhpType onlyType = getOnlyType(typesWithParametrisedParts);
    return onlyType != null ? onlyType : getOnlyType(types);
  }

  /**
   * A parametrised array is built only for exactly one key type that is not mixed; otherwise the
   * given fallback is returned.
   */
  private static PhpType getArrayKeyType(PhpType keyType, PhpType valueType, PhpType pluralisedValueType) {
    if (keyType.size() == 1 && !PhpType.MIXED.equals(keyType)) {
      return valueType.map(value -> PhpType.createParametrizedType("array", ContainerUtil.getFirstItem(keyType.getTypes()), value));
    }
    return pluralisedValueType;
  }

  /**
   * Yields a type only when exactly one type set was collected and something survives removing
   * unknown entries.
   */
  private static PhpType getOnlyType(Collection<Collection<String>> types) {
    Collection<String> onlyType = ContainerUtil.getOnlyItem(types);
    if (onlyType != null) {
      final PhpType elementTypePluralised = PhpType.fromStrings(onlyType).filterUnknown();

      if (!elementTypePluralised.isEmpty()) {
        return elementTypePluralised.createImmutableType();
      }
    }
    return null;
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    PsiElement reference = expression.getValue();
    ArrayIndex index = expression.getIndex();
    if (index != null) {
      PsiElement key = index.getValue();
      boolean finish = addTypeFromExpression(expression);
      if (finish) {
        return;
      }

      PhpArrayAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(expression, PhpArrayAccessInstruction.class);
      if (instruction != null) {
        PhpArrayAccessTypeAnalyzer processor = createProcessor(reference, key);
        if (processor != null) {
          PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, processor);

          PhpType phpType = processor.getType();
          if (!phpType.isEmpty()) {
            addType(phpType);
            if (processor.foundExactArrayIndexType()) {
              // the exactly known index type is enough
              return;
            }
          }
          else {
            AssignmentExpression assignmentExpression = ObjectUtils.tryCast(expression.getParent(), AssignmentExpression.class);
            if (assignmentExpression != null && assignmentExpression.getVariable() == expression) {
              // An unwritten array slot that is itself being assigned to gets mixed, so it is
              // never left untyped.
              addType(PhpType.MIXED);
            }
          }
        }
      }
    }
    if (index != null) {
      PsiElement value = expression.getValue();
      if (value instanceof PhpTypedElement) {
        PhpType elementType = ((PhpTypedElement)value).getType().elementType();
        for (String s : elementType.getTypesWithParametrisedParts()) {
          // `$this` or `static` element entries are replaced by the member reference's receiver
          // class. For example, a `static[]` field read through `$obj` yields `$obj`'s class.
          if (("$this".equals(s) || "static".equals(s)) && reference instanceof MemberReference) {
            addType(((MemberReference)reference).getClassReference());
          }
          else {
            addType(s);
          }
        }
      }
    }
    else {
      addType(PhpType.ARRAY);
    }
  }

  @Nullable
  public static PhpArrayAccessTypeAnalyzer createProcessor(PsiElement arrayValue, @Nullable PsiElement key) {
    if (arrayValue instanceof Variable && StringUtil.isNotEmpty(((Variable) arrayValue).getName())) {
      return new PhpVariableArrayAccessTypeAnalyzer(((Variable) arrayValue).getName(), key);
    }
    if (arrayValue instanceof FieldReference) {
      PhpExpression classReference = ((FieldReference) arrayValue).getClassReference();
      String name = ((FieldReference)arrayValue).getName();
      if (classReference instanceof Variable || classReference instanceof ClassReference && PhpLangUtil.isSelfReference((ClassReference)classReference)) {
        return new PhpFieldReferenceArrayAccessTypeAnalyzer(classReference, name, key);
      }
    }
    return null;
  }

  @Override
  public void visitPhpExpression(PhpExpression expression) {
  }

  @Override
  public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
    addType(expression.extract());
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    IElementType o = expression.getOperationType();

    if (o == PhpTokenTypes.opCONCAT) {
      addType(PhpType.STRING);
    }

    if (PhpTokenTypes.opSHIFT_RIGHT == o || PhpTokenTypes.opSHIFT_LEFT == o) {
      addType(PhpType.INT);
    }
    else if (PhpTokenTypes.tsBIT_BINARY_OPS.contains(o)) {
      final PhpType left = new PhpType().add(expression.getLeftOperand());
      final PhpType right = new PhpType().add(expression.getRightOperand());

      if (left.equals(PhpType.STRING) && right.equals(PhpType.STRING)) {
        addType(PhpType.STRING);
      }
      else if (isUnresolvedWithoutString(left) || isUnresolvedWithoutString(right)) {
        addType(PhpType.INT);
      }
      else {
        addType(PhpArithmeticDeferredTypeProvider.encodeBitwiseOperandTypesType(left, right));
      }
    }
    else if (PhpTokenTypes.tsLOGICAL_OPS.contains(o) || PhpTokenTypes.tsCOMPARE_OPS.contains(o)) {
      if (o == PhpTokenTypes.opSPACESHIP) {
        addType(PhpType.INT);
      }
      else {
        addType(PhpType.BOOLEAN);
      }
    }
    else if (o == PhpTokenTypes.opREM || PhpTokenTypes.tsBIT_OPS.contains(o)) {
      addType(PhpType.INT);
    }
    else if (PhpTokenTypes.tsMATH_OPS.contains(o)) {
      PsiElement rightOperand = expression.getRightOperand();
      PsiElement leftOperand = expression.getLeftOperand();
      // Operands are cast to `PhpTypedElement` without a check here, so this branch relies on math
      // operands being typed elements.
      if (PhpPsiUtil.isOfType(rightOperand, PhpElementTypes.NUMBER) && PhpType.intersects(PhpType.FLOAT, ((PhpTypedElement)rightOperand).getType()) ||
          PhpPsiUtil.isOfType(leftOperand, PhpElementTypes.NUMBER) && PhpType.intersects(PhpType.FLOAT, ((PhpTypedElement)leftOperand).getType()) ||
          rightOperand != null && PhpType.FLOAT.equals(((PhpTypedElement)rightOperand).getType()) ||
          leftOperand != null && PhpType.FLOAT.equals(((PhpTypedElement)leftOperand).getType())) {
        addType(PhpType.FLOAT);
        return;
      }
    }

    if (o == PhpTokenTypes.opDIV || o == PhpTokenTypes.opMUL) {
      addType(PhpType.INT);
      addType(PhpType.FLOAT);
    }
    // This tests the whole accumulator, so types added before this visit also suppress the
    // fallback. For `$a ?? 'x'`, the left side drops null and the right side is added as is. For
    // `$i + 1`, both sides drop false and have unresolved int ranges signed.
    if (type.isEmpty()) {
      PhpTypedElement leftOperand = ObjectUtils.tryCast(expression.getLeftOperand(), PhpTypedElement.class);
      if (leftOperand != null) {
        PhpType leftOperandType = leftOperand.getType();
        if (o == PhpTokenTypes.opCOALESCE) {
          addType(leftOperandType.filterNull());
        }
        else {
          PhpType subType = leftOperandType.filterFalse();
          addType(subType.map(PhpGeneraliseIntRangeTypeProvider::signUnresolved).getTypesWithParametrisedParts());
        }
      }
      PhpTypedElement rightOperand = ObjectUtils.tryCast(expression.getRightOperand(), PhpTypedElement.class);
      if (rightOperand != null) {
        PhpType rightOperandType = rightOperand.getType();
        if (o == PhpTokenTypes.opCOALESCE) {
          addType(rightOperandType);
        }
        else {
          PhpType subType = rightOperandType.filterFalse();
          addType(subType.map(PhpGeneraliseIntRangeTypeProvider::signUnresolved).getTypesWithParametrisedParts());
        }
      }
    }
  }

  @Override
  public void visitPhpTernaryExpression(TernaryExpression expression) {
    type = new PhpType();
    PhpType trueType = new PhpType().add(expression.getTrueVariant());
    PhpType falseType = new PhpType().add(expression.getFalseVariant());
    type.add(expression.isShort() ? trueType.filterNull() : trueType);
    type.add(falseType);
    if (trueType.isEmpty() != falseType.isEmpty()) {
      type.add(PhpType.MIXED);
    }
  }

  @Override
  public void visitPhpParameter(Parameter parameter) {
    addType(parameter.getLocalType());
  }

  @Override
  public void visitPhpNewExpression(NewExpression value) {
    final ClassReference reference = value.getClassReference();
    if (reference != null) {
      PhpType resolvedType = reference.resolveLocalType().filterScalarPrimitives();
      if (!resolvedType.isEmpty()) {
        addType(resolvedType.filter(PhpType.CLASS_STRING));
      }
      Set<String> types = resolvedType.getTypesWithParametrisedParts();
      String classStringType = ContainerUtil.find(types, t -> t.contains("class-string"));
      if (classStringType != null) {
        PhpType.getParametrizedParts(classStringType).forEach(this::addType);
      }
      PhpCharBasedTypeKey key = PhpExcludeTypeTP.KEY;
      if (ContainerUtil.all(resolvedType.getTypes(), key::signed)) {
        // all types are excluded, fall back to mixed
        addType(PhpType.MIXED);
      }
    }
    else {
      PhpPsiElement child = value.getFirstPsiChild();
      if (child instanceof PhpClass) {
        addType(child);
      }
    }
  }

  @Override
  public void visitPhpFunction(Function function) {
    addType(function.getLocalType(false));
  }

  @Override
  public void visitPhpMethod(Method method) {
    addType(method.getLocalType(false));
  }

  @Override
  public void visitPhpField(Field field) {
    PhpType declaredType = field.getDeclaredType();
    PhpType docType = field.getDocType();
    if (field.isConstant()) {
      addType(docType);
      addType(getTypeWithoutOverridingGenericArrays(type, declaredType));
      addType(field.getDefaultValue());
      return;
    }

    PhpClass phpClass = field.getContainingClass();
    // Checked before the constructor scan: a doc type holding only a parametrised int such as a
    // range later restricts the accumulator with the int filter.
    boolean parametrisedInt = isParametrisedInt(docType);
    if (phpClass != null) {
      MultiMap<String, FieldReference> accessMap = PhpClassImpl.getConstructorAssignmentsPerField(phpClass);
      for (FieldReference fieldReference : accessMap.get(field.getName())) {
        if (fieldReference != null) {
          addInferredType(fieldReference);
        }
      }

      addType(ParameterImpl.removeParametrisedIntType(getType()));
      if (parametrisedInt) {
        type = getType().filter(PhpType.INT);
      }

      if (!type.isEmpty() && fieldAssignmentAlwaysReachable(field, false)) {
        // the constructor assignments define the type; generic array types from the declared type are not added
        addType(getTypeWithoutOverridingGenericArrays(type, declaredType));
        addType(docType);
        return;
      }
    }

    PhpType typeFromDeclarations = new PhpType().add(declaredType).add(docType);
    // A parametrised int doc over a plain `int` declaration keeps the doc type alone, so the range
    // is not widened by the default value.
    PhpType mergedType = parametrisedInt && declaredType.equals(PhpType.INT)
                         ? docType
                         : filterFalseFromDefaultValueTypeIfNeeded(typeFromDeclarations, field.getDefaultValue()).add(declaredType);
    addType(getTypeWithoutOverridingGenericArrays(docType, mergedType));
    addType(docType);
  }

  @NotNull
  private static PhpType filterFalseFromDefaultValueTypeIfNeeded(PhpType declaredType, @Nullable PsiElement defaultValue) {
    PhpType defaultValueType = new PhpType().add(defaultValue);
    if (defaultValueType.equals(PhpType.INT) && isParametrisedInt(declaredType)) {
      return new PhpType();
    }
    if (!declaredType.equals(PhpType.TRUE) && !declaredType.equals(PhpType.FALSE) && !declaredType.equals(PhpType.NULL)) {
      // a declared boolean part keeps the exact default value type
      return PhpType.intersects(declaredType, PhpType.or(PhpType.FALSE, PhpType.TRUE))
             ? defaultValueType
             : ParameterImpl.generaliseDefaultValueType(defaultValueType);
    }
    return declaredType;
  }

  /**
   * True when the type contains int only in parametrised form, for example a range with no bare
   * int.
   */
  public static boolean isParametrisedInt(PhpType declaredType) {
    return getShortNameToParametrisedTypes(declaredType).containsKey("\\int");
  }

  /**
   * Maps each base type to its parametrised spelling when the bare base is not also present. A
   * type holding `int<0, 10>` and string maps `\int` to the range; one holding both int and
   * `int<0, 10>` maps nothing. Ambiguous types give an empty map.
   */
  public static Map<String, String> getShortNameToParametrisedTypes(PhpType type) {
    if (type.isAmbiguous()) {
      return Collections.emptyMap();
    }
    Set<@NlsSafe String> types = type.getTypesWithParametrisedParts();
    Map<String, String> res = new HashMap<>();
    for (String t : types) {
      if (PhpType.hasParameterizedPart(t) && !types.contains(PhpType.removeParametrisedType(t))) {
        res.put(PhpType.removeParametrisedType(t), t);
      }
    }
    return res;
  }

  /**
   * When the first type already has plural or array entries, bare `\array` is dropped from the
   * second type, so generic element information is not joined by a plain array. Example: with
   * `Foo[]` accumulated and a declared `array`, the declared type adds nothing.
   */
  private static PhpType getTypeWithoutOverridingGenericArrays(PhpType toSearchPlurals, PhpType toAddWithoutOverridingArrays) {
    if (ContainerUtil.exists(toSearchPlurals.getTypesWithParametrisedParts(), t -> PhpType.isPluralType(t) || PhpType.isArray(t))) {
      return toAddWithoutOverridingArrays.getTypesWithParametrisedParts().stream()
        .filter(Predicate.not("\\array"::equalsIgnoreCase))
        .map(PhpType::from)
        .reduce(new PhpType(), PhpType::or);
    }
    return toAddWithoutOverridingArrays;
  }

  /**
   * Only private fields of a class with its own constructor can qualify. The walk runs forward
   * from the constructor's entry, and each path stops at a write to the field. A path that reaches
   * the exit first, or reads the field first when `haltOnReadAccesses` is set, makes the result
   * false. For example, `if ($x) { $this->a = 1; }` fails.
   */
  public static boolean fieldAssignmentAlwaysReachable(@NotNull Field field, boolean haltOnReadAccesses) {
    if (!field.getModifier().isPrivate()) {
      return false;
    }
    PhpClass phpClass = field.getContainingClass();
    if (phpClass == null) {
      return false;
    }
    Method constructor = phpClass.getOwnConstructor();
    if (constructor == null) {
      return false;
    }
    Ref<Boolean> canBeUndefined = new Ref<>(Boolean.FALSE);
    PhpControlFlowUtil.processSuccessors(constructor.getControlFlow().getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
        FieldReference anchor = instruction.getFieldReference();
        if (anchor != null && PhpTypeAnalyserVisitor.isReferenceTo(anchor, field)) {
          if (instruction.getAccess().isWrite()) {
            return false;
          }
          else if (haltOnReadAccesses) {
            canBeUndefined.set(true);
            return false;
          }
        }
        return super.processAccessFieldByVariableInstruction(instruction);
      }

      @Override
      public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
        canBeUndefined.set(true);
        return super.processExitPointInstruction(instruction);
      }
    });
    return canBeUndefined.get() == Boolean.FALSE;
  }

  /**
   * Compares by local resolution, so a reference counts only when it resolves to this exact field.
   */
  private static boolean isReferenceTo(FieldReference anchor, @NotNull Field field) {
    return anchor.resolveLocal().contains(field);
  }

  @Override
  public void visitPhpClassReference(ClassReference ref) {
    visitPhpReference(ref);
  }

  @Override
  public void visitPhpReturnType(PhpReturnType returnType) {
    addType(returnType.getType());
  }

  @Override
  public void visitPhpMethodReference(MethodReference ref) {
    visitPhpReference(ref);
    type = replaceVoidWithNull(type);
    if (ref.hasNullSafeDereference()) {
      addType(PhpType.NULL);
    }
  }

  @Override
  public void visitPhpClassConstantReference(ClassConstantReference ref) {
    visitPhpReference(ref);
  }

  @Override
  public void visitPhpFieldReference(FieldReference fieldReference) {
    if (fieldReference.hasNullSafeDereference()) {
      addType(PhpType.NULL);
    }

    Collection<? extends PhpNamedElement> elements = fieldReference.resolveLocal();
    if (addInferredType(fieldReference)) {
      if (ContainerUtil.all(elements, e -> e instanceof PhpClassImpl.MyASTRenamableFakePsiElement)) {
        for (String s : fieldReference.getSignatureParts()) {
          addType(PhpOptionalCompletionTP.TYPE_KEY.sign(s));
        }
      }
      for (PhpNamedElement element : elements) {
        addType(element.getDocType());
        addType(getTypeWithoutOverridingGenericArrays(getType(), element.getDeclaredType()));
      }
      return;
    }

    visitPhpReference(fieldReference);
    if (ContainerUtil.exists(elements, e -> isDynamicField(e))) {
      addSignatureTypes(fieldReference);
    }
  }

  private static boolean isDynamicField(PhpNamedElement e) {
    return e instanceof PhpClassImpl.MyASTRenamableFakePsiElement &&
           ((PhpClassImpl.MyASTRenamableFakePsiElement)e).getInitPlace() == PhpClass.PhpDynamicFieldInitPlace.DYNAMIC;
  }

  /**
   * Returns true only for a final answer. `addTypeFromExpression` goes first. For a self-like
   * class reference, the object-context analyzer adds any type it finds, but the method still
   * returns false. For any other receiver, the by-variable analyzer is used; a non-variable
   * receiver passes a null name. An ambiguous result is widened and returns false, so the caller
   * still adds declarations.
   */
  public boolean addInferredType(FieldReference fieldReference) {
    CharSequence fieldName = fieldReference.getNameCS();
    if (!StringUtil.isEmpty(fieldName)) {
      boolean finish = addTypeFromExpression(fieldReference);
      if (finish) {
        return true;
      }
      PhpExpression reference = fieldReference.getClassReference();
      if (reference instanceof ClassReference) {
        if (PhpLangUtil.isSelfReference((ClassReference)reference)) {
          PhpAccessFieldInObjectContextInstruction instruction =
            PhpControlFlowUtil.getAccessInstruction(fieldReference, PhpAccessFieldInObjectContextInstruction.class);
          if (instruction != null) {
            PhpTypeAnalyzerProcessor processor = new PhpFieldReferenceInObjectContextTypeAnalyzer(fieldName);
            PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, processor);
            PhpType phpType = processor.getType();
            if (!phpType.isEmpty()) {
              addType(phpType);
            }
          }
        }
      }
      else if (reference != null) {
        CharSequence variableName = reference instanceof Variable ? ((Variable)reference).getNameCS() : null;
        PhpAccessFieldByVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(fieldReference, PhpAccessFieldByVariableInstruction.class);
        if (instruction != null) {
          PhpFieldReferenceByVariableTypeAnalyzer processor = new PhpFieldReferenceByVariableTypeAnalyzer(instruction, fieldName, variableName);
          PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, processor);
          PhpType phpType = processor.getType();
          if (!phpType.isEmpty()) {
            boolean ambiguousResult = processor.isAmbiguousResult();
            if (ambiguousResult) {
              phpType = generaliseIntRange(phpType);
            }
            addType(phpType);
            return !ambiguousResult;
          }
        }
      }
    }
    return false;
  }

  /**
   * A type that intersects int also gets plain int joined in, so a possible range does not stay
   * narrower than the merged paths allow.
   */
  public static PhpType generaliseIntRange(PhpType phpType) {
    return isIntWithPossibleRangeType(phpType) ? PhpType.or(PhpType.INT, phpType) : phpType;
  }

  private static boolean isIntWithPossibleRangeType(PhpType phpType) {
    return PhpType.intersects(phpType, PhpType.INT);
  }

  @Override
  public void visitPhpConstantReference(ConstantReference ref) {
    visitPhpReference(ref);
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference ref) {
    visitPhpReference(ref);
    type = replaceVoidWithNull(type);
  }

  @Override
  public void visitPhpCallableFunction(PhpCallableFunction ref) {
    visitPhpReference(ref);
  }

  @Override
  public void visitPhpDocType(PhpDocType type) {
    addType(PhpDocTypeImpl.getType(type, type.getText()));
  }

  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    for (PhpMatchArm arm : ((PhpMatchExpressionImpl)matchExpression).getAllMatchArms()) {
      PhpExpression bodyExpression = arm.getBodyExpression();
      if (bodyExpression != null) {
        addType(bodyExpression.getType());
      }
    }
  }

  @Override
  public void visitPhpEnumCase(PhpEnumCase enumCase) {
    addType(enumCase.getContainingClass());
  }

  @Override
  public void visitPhpDocTag(PhpDocTag tag) {
    if (tag instanceof PhpDocMethodTagImpl) {
      addType(((PhpDocMethodTagImpl)tag).getTypeFromAst());
    }
  }

  @NotNull
  public static PhpType replaceVoidWithNull(PhpType type) {
    return type.map(t -> "\\void".equals(t) ? "\\null" : t);
  }
}
