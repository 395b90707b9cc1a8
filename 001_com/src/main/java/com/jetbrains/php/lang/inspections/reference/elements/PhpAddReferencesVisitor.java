/*
 * Walks the PHP expressions reachable from one source element and records, on that element's
 * reference-graph entity, every declaration they use. The visit methods descend into
 * subexpressions in a fixed order. At variables, class, constant, field, method and function
 * references they resolve the target and add an in-reference flagged for read and/or write.
 * Alongside, they walk magic-method and core-handler contexts and mark the matching declarations
 * by integer hash. Two visited sets keep those context walks from repeating an element. Closures
 * passed through variables are traced over control flow by PhpAssignedClosureProcessor, which
 * calls back into attachClosure.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.deadcode.coreDeclaration.PhpCoreHandler;
import com.jetbrains.php.lang.inspections.deadcode.coreDeclaration.PhpCoreHandlerAnnotator;
import com.jetbrains.php.lang.inspections.deadcode.magicDeclaration.PhpMagicContext;
import com.jetbrains.php.lang.inspections.deadcode.magicDeclaration.PhpMagicCreationProvider;
import com.jetbrains.php.lang.inspections.deadcode.magicDeclaration.PhpMagicHandler;
import com.jetbrains.php.lang.inspections.reference.PhpRefManager;
import com.jetbrains.php.lang.inspections.reference.PhpRefManagerImpl;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpEval;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The three final fields describe the element whose body is being walked: every addReference and
 * markOutReference call goes to fromRefElementImpl and names fromElement as the source.
 */
class PhpAddReferencesVisitor extends PhpElementVisitor {
  /**
   * Typed elements already passed through visitPhpMagicTypedReference; it lives as long as this
   * visitor, so a context chain reached from several places is walked only once.
   */
  @NotNull
  private final Set<PhpTypedElement> visitedMagicElements = new HashSet<>();

  /**
   * Same guard as visitedMagicElements, but for the core-handler context walk; an element can
   * therefore pass through both walks once each.
   */
  @NotNull
  private final Set<PhpTypedElement> visitedCoreElements = new HashSet<>();

  /**
   * Its RefManager is cast to RefManagerImpl and, via PhpRefManager, to PhpRefManagerImpl, so it
   * must come from a manager of those types; its own type (PhpRefMethodImpl, PhpRefFileImpl) also
   * decides the `new static` and closure handling.
   */
  final RefElement fromRefElement;

  final PhpPsiElement fromElement;

  final PhpRefEntity fromRefElementImpl;

  PhpAddReferencesVisitor(RefElement fromRefElement,
                          PhpPsiElement fromElement,
                          PhpRefEntity fromRefElementImpl) {
    this.fromRefElement = fromRefElement;
    this.fromElement = fromElement;
    this.fromRefElementImpl = fromRefElementImpl;
  }

  /**
   * Passes each element, in argument order, to apply; callers rely on this order, e.g. assignment
   * value before target.
   */
  private void visitElementsRecursive(PsiElement... elements) {
    for (PsiElement element : elements) {
      apply(element);
    }
  }

  /**
   * A named class goes through apply. An anonymous class is instead recorded as referenced from
   * the entity of its enclosing scope holder, not from fromRefElement. The constructor arguments
   * are visited in both cases.
   */
  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    ClassReference classReference = expression.getClassReference();
    if (classReference != null) {
      apply(classReference);
    }
    // anonymous class
    else if (expression.getFirstPsiChild() instanceof PhpClass anonymousClass) {
      RefManagerImpl refManager = (RefManagerImpl)fromRefElement.getRefManager();
      RefElement refScope = PhpRefUtil.getReferenceEx(PhpPsiUtil.getScopeHolder(expression), refManager);
      RefElement ref = PhpRefUtil.getReferenceEx(anonymousClass, refManager);
      // Both lookups must yield PHP entities. Otherwise no reference is recorded for the anonymous
      // class, but its arguments are still visited below. The creation-provider hash marks the
      // class as magically referenced at creation.
      if (ref instanceof PhpRefClass anonymousRefClass && refScope instanceof PhpRefEntity) {
        anonymousRefClass.setMagicMethodReferenced(PhpMagicCreationProvider.getReferencedHash());
        ((PhpRefEntity)refScope).addReference(anonymousRefClass,
                                              anonymousClass,
                                              fromElement, true, true, expression);
      }
    }
    visitElementsRecursive(expression.getParameters());
  }

  @Override
  public void visitPhpReturn(PhpReturn returnStatement) {
    visitElementsRecursive(returnStatement.getArgument());
  }

  @Override
  public void visitPhpArrayIndex(ArrayIndex arrayIndex) {
    visitElementsRecursive(arrayIndex.getValue());
  }

  @Override
  public void visitPhpArrayHashElement(ArrayHashElement arrayHashElement) {
    visitElementsRecursive(arrayHashElement.getKey(), arrayHashElement.getValue());
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
    // Value is visited before the target; the target's read/write flags come from
    // isWriteAccess/isReadAccess once visitReference reaches it.
    visitElementsRecursive(assignmentExpression.getValue(), assignmentExpression.getVariable());
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    // Compound assignments share the plain-assignment path, so the same value-then-target order
    // applies.
    visitPhpAssignmentExpression(expression);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    // Unlike a plain assignment, the destructured targets are visited before the value.
    visitElementsRecursive(multiassignmentExpression.getVariables().toArray(PhpPsiElement.EMPTY_ARRAY));
    visitElementsRecursive(multiassignmentExpression.getValue());
  }

  /**
   * Used for calls: the callee is always recorded as read only, wherever the call sits.
   */
  private void visitReadReference(@NotNull PhpReference phpReference) {
    attachReferenceToFrom(phpReference, false, true);
  }

  /**
   * Flags come from position. `$x = 1` gives write only because $x is the assignment's first
   * child. `$x++` gives write and read. `f($x)` gives read only.
   */
  private void visitReference(@NotNull PhpReference phpReference) {
    attachReferenceToFrom(phpReference,
                          isWriteAccess(phpReference),
                          isReadAccess(phpReference));
  }

  /**
   * Does nothing unless the resolved entity belongs to a class. A constructor call also makes the
   * class itself referenced. `::class` marks the constructor implicitly used. `new static` inside
   * a method flags that method.
   */
  private void handleExtraReferencesTo(@Nullable RefElement refResolved,
                                       @Nullable PhpReference reference,
                                       boolean isForWrite,
                                       boolean isForRead) {
    PhpRefClass refClass = PhpRefUtil.getContainingRefClass(refResolved);
    if (refClass == null) return;
    PhpRefMethod refMethod = ObjectUtils.tryCast(refResolved, PhpRefMethod.class);
    if ((refMethod != null && refMethod.isConstructor())) {
      // calling constructor makes class used
      fromRefElementImpl.addReference(refClass, refClass.getPhpElement(), fromElement, isForWrite, isForRead, reference);
    }

    if (reference instanceof ClassConstantReference && PhpLangUtil.equalsClassNames("class", reference.getNameCS())) {
      // `::class` marks constructor as implicitly used
      refClass.setConstructorImplicitlyUsed();
    }
    else if (fromRefElement instanceof PhpRefMethodImpl &&
             reference instanceof ClassReference && PhpLangUtil.isStaticReference(reference) &&
             PhpPsiUtil.getParentByCondition(reference, NewExpression.INSTANCEOF, Statement.INSTANCEOF) != null) {
      // try detect that `new static` was used
      ((PhpRefMethodImpl)fromRefElement).setWithStaticConstructor();
    }
  }

  /**
   * Magic context usages reached through variables are always counted as reads.
   */
  private void attachMagicVariable(PhpExpression variable) {
    attachMagicMethodUsage(variable, false, true);
  }

  /**
   * Resolves once, runs the magic/core checks on the whole result, then adds one in-reference per
   * target. An unresolved reference adds no in-reference but still gets the magic and core
   * attempts; a reference resolving to two declarations adds two.
   */
  private void attachReferenceToFrom(@NotNull PhpReference phpReference, boolean isForWrite, boolean isForRead) {
    List<PsiElement> resolvedElements = PhpRefUtil.resolveReferenceToList(phpReference).toList();
    attachMagicReferenceToFrom(phpReference, resolvedElements, isForRead, isForWrite);
    for (PsiElement resolvedElement : resolvedElements) {
      // Extra class/constructor effects are applied before the plain reference for each target.
      RefElement inRefResolved = PhpRefUtil.getReferenceEx(resolvedElement, (RefManagerImpl)fromRefElement.getRefManager());
      handleExtraReferencesTo(inRefResolved, phpReference, isForWrite, isForRead);
      // add one 'in reference'
      fromRefElementImpl.addReference(inRefResolved, resolvedElement, fromElement,
                                      isForWrite, isForRead, phpReference);
    }
  }

  /**
   * Names are taken only from PhpPsiElement targets, but every target counts toward emptiness and
   * the function test. A reference resolving only to a field gets both magic and core handling.
   * One resolving to a single function with an unlisted name gets neither. One that does not
   * resolve gets both.
   */
  private void attachMagicReferenceToFrom(@NotNull PhpReference phpReference, @NotNull List<PsiElement> resolvedElements, boolean isForRead, boolean isForWrite) {
    List<String> resolvedNames = StreamEx.of(resolvedElements).select(PhpPsiElement.class).map(PhpPsiElement::getName).toList();
    boolean isMagicResolved = StreamEx.of(resolvedNames).anyMatch(PhpRefUtil.MAGIC_REFERENCES::contains);
    boolean isCoreResolved = StreamEx.of(resolvedNames).anyMatch(PhpRefUtil.CORE_REFERENCES::contains);
    boolean containsAnyResolvedFunction = StreamEx.of(resolvedElements).anyMatch(resolved -> resolved instanceof Function);
    // only not resolved or also resolved non-function elements of statics and fields
    if (resolvedElements.isEmpty() || isMagicResolved || !containsAnyResolvedFunction) {
      attachMagicReference(phpReference, isForWrite, isForRead);
    }
    if (resolvedElements.isEmpty() || isCoreResolved || !containsAnyResolvedFunction) {
      attachCoreReference(phpReference, null);
    }
  }

  /**
   * Each named declaration the callback string resolves to is attached as a string-literal use.
   */
  private void attachCallbackReferenceTo(@NotNull PhpCallbackReferenceBase classCallbackReference, @NotNull StringLiteralExpression referenceHolder) {
    for (PhpNamedElement namedElement : PhpRefUtil.resolveReferenceToList(classCallbackReference).select(PhpNamedElement.class)) {
      attachStringLiteralTo(PhpRefUtil.getReferenceEx(namedElement, (RefManagerImpl)fromRefElement.getRefManager()), namedElement, referenceHolder);
    }
  }

  /**
   * String-literal uses are recorded as both write and read, with the literal as the referencing
   * place.
   */
  private void attachStringLiteralTo(@Nullable RefElement refResolvedElement, @NotNull PhpNamedElement resolvedElement, @NotNull StringLiteralExpression referenceHolder) {
    fromRefElementImpl.addReference(refResolvedElement, resolvedElement, fromElement, true, true, referenceHolder);
    // extra usages
    if (refResolvedElement instanceof PhpRefClass) ((PhpRefClass)refResolvedElement).setConstructorImplicitlyUsed();
  }

  /**
   * Picks the expression whose magic context matters. For a member reference it is the qualifier,
   * e.g. `$obj` in `$obj->foo`. A class reference uses itself. A function call uses its first PSI
   * child when that is an expression, otherwise each expression argument. Any other reference kind
   * does nothing.
   */
  private void attachMagicReference(@NotNull PhpPsiElement phpReference, boolean isForWrite, boolean isForRead) {
    if (phpReference instanceof MemberReference) {
      attachMagicMethodUsage(((MemberReference)phpReference).getClassReference(), isForWrite, isForRead);
    }
    else if (phpReference instanceof ClassReference) {
      attachMagicMethodUsage((PhpExpression)phpReference, isForWrite, isForRead);
    }
    else if (phpReference instanceof FunctionReference) {
      PhpExpression phpExpression = ObjectUtils.tryCast(phpReference.getFirstPsiChild(), PhpExpression.class);
      if (phpExpression != null) {
        attachMagicMethodUsage(phpExpression, isForWrite, isForRead);
      }
      else {
        for (PsiElement parameter : ((FunctionReference)phpReference).getParameters()) {
          if (parameter instanceof PhpExpression) {
            attachMagicMethodUsage((PhpExpression)parameter, isForWrite, isForRead);
          }
        }
      }
    }
  }

  /**
   * For a call, each expression argument gets a core hash computed against the call. Only a
   * positive hash marks anything: string-literal arguments mark functions on the call, other
   * arguments mark declarations through themselves. Other references use one hash against their
   * context. Elements of neither kind are ignored.
   */
  private void attachCoreReference(@NotNull PhpPsiElement phpReferenceContext, @Nullable PhpPsiElement magicContext) {
    if (phpReferenceContext instanceof FunctionReference) {
      RefManager refManager = fromRefElement.getRefManager();
      for (PsiElement parameter : ((FunctionReference)phpReferenceContext).getParameters()) {
        if (parameter instanceof PhpExpression) {
          int coreHash = PhpCoreHandler.getCoreHash(((PhpExpression)parameter), phpReferenceContext);
          if (coreHash > 0) {
            if (parameter instanceof StringLiteralExpression) {
              PhpCoreHandlerAnnotator.markMagicFunctions(coreHash, ((FunctionReference)phpReferenceContext), refManager);
            }
            else {
              PhpCoreHandlerAnnotator.markMagicDeclarations(coreHash, ((PhpExpression)parameter), refManager);
            }
          }
        }
      }
    }
    else if (phpReferenceContext instanceof PhpReference) {
      RefManager refManager = fromRefElement.getRefManager();
      // The hash API takes a PhpExpression, so a reference of another kind is skipped here.
      PhpExpression phpReference = ObjectUtils.tryCast(phpReferenceContext, PhpExpression.class);
      if (phpReference != null) {
        // A context handed in by the caller wins over the computed one, avoiding a second lookup.
        PhpPsiElement context = ObjectUtils.chooseNotNull(magicContext, PhpCoreHandlerAnnotator.getMagicMethodContext(phpReference));
        if (context != null) {
          int coreHash = PhpCoreHandler.getCoreHash(phpReference, context);
          if (coreHash > 0) {
            PhpCoreHandlerAnnotator.markMagicDeclarations(coreHash, phpReference, refManager);
          }
        }
      }
    }
  }

  /**
   * Children first, then the magic and core context walks. The variable itself gets an
   * in-reference only when the manager is set to track global variables.
   */
  @Override
  public void visitPhpVariable(Variable variable) {
    visitElementsRecursive(variable.getChildren());
    visitPhpTypedReference(variable);
    PhpRefManagerImpl phpRefManager = (PhpRefManagerImpl)PhpRefManager.getInstance(fromRefElement.getRefManager());
    if (phpRefManager.isWithGlobalVariables()) visitReference(variable);
  }

  /**
   * Magic walk then core walk; each keeps its own visited set.
   */
  private void visitPhpTypedReference(@NotNull PhpExpression typedElement) {
    visitPhpMagicTypedReference(typedElement);
    visitPhpCoreTypedReference(typedElement);
  }

  /**
   * Walks outward: element, its context, that context's context, as long as each is a typed
   * element. Adding to the set before the work ends the chain at any repeat, so a cycle cannot
   * loop. Only PhpExpressions take part.
   */
  private void visitPhpMagicTypedReference(@NotNull PhpTypedElement typedElement) {
    if (typedElement instanceof PhpExpression && visitedMagicElements.add(typedElement)) {
      PhpPsiElement magicContext = PhpMagicContext.getMagicMethodContext(typedElement);
      if (PhpRefUtil.MAGIC_CONTEXTS.value(magicContext)) attachMagicVariable(((PhpExpression)typedElement));
      if (magicContext instanceof PhpTypedElement) visitPhpMagicTypedReference(((PhpTypedElement)magicContext));
    }
  }

  /**
   * Like the magic walk, but it accepts any typed element and passes the context already found to
   * attachCoreReference.
   */
  private void visitPhpCoreTypedReference(@NotNull PhpTypedElement typedElement) {
    if (visitedCoreElements.add(typedElement)) {
      PhpPsiElement coreMagicContext = PhpCoreHandlerAnnotator.getMagicMethodContext(typedElement);
      if (PhpRefUtil.CORE_CONTEXTS.value(coreMagicContext)) attachCoreReference(typedElement, coreMagicContext);
      if (coreMagicContext instanceof PhpTypedElement) visitPhpCoreTypedReference(((PhpTypedElement)coreMagicContext));
    }
  }

  @Override
  public void visitPhpFieldReference(FieldReference fieldReference) {
    visitMemberReference(fieldReference);
  }

  /**
   * Class references inside a parameter, such as type hints, are not recorded. The ancestor search
   * stops at the nearest scope holder, so uses in a function body still count.
   */
  @Override
  public void visitPhpClassReference(ClassReference classReference) {
    if (PhpPsiUtil.getParentByCondition(classReference, Parameter.INSTANCEOF, PhpScopeHolder.INSTANCE_OF) == null) {
      visitReference(classReference);
      visitPhpTypedReference(classReference);
    }
  }

  @Override
  public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
    visitReference(constantReference);
  }

  /**
   * Only the listed unary kinds have their operand visited. A cast is visited unless it sits
   * directly in a statement, and all other unary kinds are skipped.
   */
  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    if (PhpPsiUtil.isOfType(expr,
                            PhpElementTypes.CLONE_EXPRESSION,
                            PhpElementTypes.INFIX_EXPRESSION,
                            PhpElementTypes.INFIX_WRITE_EXPRESSION,
                            PhpElementTypes.POSTFIX_EXPRESSION,
                            PhpElementTypes.SILENCE_EXPRESSION)) {
      visitElementsRecursive(expr.getValue());
    }
    else if (PhpPsiUtil.isOfType(expr, PhpElementTypes.CAST_EXPRESSION) && !PhpPsiUtil.isOfType(expr.getParent(), PhpElementTypes.STATEMENT)) {
      visitElementsRecursive(expr.getValue());
    }
  }

  /**
   * Only PhpPsiElement children are considered. Keyed entries visit key then value, and plain
   * values visit their first PSI child; other children are ignored.
   */
  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    List<PhpPsiElement> myElements = PhpPsiUtil.getChildren(
      expression,
      element -> element instanceof PhpPsiElement
    );

    for (PhpPsiElement myElement : myElements) {
      if (myElement instanceof ArrayHashElement) {
        visitArrayHashElement((ArrayHashElement)myElement);
      }
      else if (PhpPsiUtil.isOfType(myElement, PhpElementTypes.ARRAY_VALUE)) {
        visitElementsRecursive(myElement.getFirstPsiChild());
      }
    }
  }

  /**
   * Called directly from visitPhpArrayCreationExpression rather than dispatched through apply.
   */
  private void visitArrayHashElement(@NotNull ArrayHashElement arrayHashElement) {
    visitElementsRecursive(arrayHashElement.getKey(), arrayHashElement.getValue());
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    visitElementsRecursive(expression.getLeftOperand(), expression.getRightOperand());
  }

  @Override
  public void visitPhpTernaryExpression(TernaryExpression expression) {
    // Both branches are visited before the condition.
    visitElementsRecursive(expression.getTrueVariant(), expression.getFalseVariant(), expression.getCondition());
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    visitMemberReference(reference);
  }

  /**
   * Unrolls a chain from the outermost member inward onto a stack, so processing runs innermost
   * first and the root qualifier is visited last. For `$a->b()->c`, c then b() are pushed, and $a
   * stops the loop. b() and c are processed in that order, then $a is visited.
   */
  private void visitMemberReference(@NotNull PhpExpression reference) {
    ArrayDeque<MemberReference> classMemberReferences = new ArrayDeque<>();
    // The cast in the loop step holds because a non-member reference always breaks out first.
    for (; reference != null; reference = ((MemberReference)reference).getClassReference()) {
      // After 401 members have been pushed, the chain is logged and only the collected members are
      // processed; the rest of the chain and its root qualifier are not visited.
      if (classMemberReferences.size() > 400) {
        PhpRefUtil.LOG.debug("CLASS MEMBERS CHAIN LIMIT for `" + reference.getText() + "` in " + PsiUtilCore.getVirtualFile(reference));
        classMemberReferences.forEach(this::processMemberReference);
        break;
      }
      else if (!(reference instanceof MemberReference)) {
        classMemberReferences.forEach(this::processMemberReference);
        visitElementsRecursive(reference);
        break;
      }
      classMemberReferences.push(((MemberReference)reference));
    }
  }

  /**
   * Fields get a position-based reference plus context walks; methods go through the call path.
   * Any other member reference kind is left unprocessed here.
   */
  private void processMemberReference(@NotNull MemberReference reference) {
    if (reference instanceof FieldReference) {
      visitReference(reference);
      visitPhpTypedReference(reference);
    }
    else {
      if (reference instanceof MethodReference) visitPhpFunctor(((MethodReference)reference));
    }
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    visitPhpFunctor(reference);
    // also visit references that are direct children of the call
    PhpReference[] functionCallInnerReferences = PsiTreeUtil.getChildrenOfType(reference, PhpReference.class);
    if (functionCallInnerReferences != null && functionCallInnerReferences.length > 0) {
      visitElementsRecursive(functionCallInnerReferences);
    }
  }

  /**
   * Arguments are visited first, then each is checked for a closure variable, and finally the
   * callee is recorded as read.
   */
  private void visitPhpFunctor(@NotNull FunctionReference reference) {
    PsiElement[] parameters = reference.getParameters();
    visitElementsRecursive(parameters);
    for (PsiElement parameter : parameters) {
      inferParameterClosure(parameter);
    }
    visitReadReference(reference);
  }

  /**
   * Only plain variable arguments whose signature, with its parametrisation removed, equals
   * CLOSURE_SIGNATURE qualify. The variable's control-flow access is found, and earlier accesses
   * are scanned for the closure it was assigned.
   */
  private void inferParameterClosure(@NotNull PsiElement parameter) {
    // infer collection callbacks `array_merge(...array_map($localClosure))`
    if (PhpPsiUtil.isOfType(parameter, PhpElementTypes.VARIABLE) && PhpRefUtil.CLOSURE_SIGNATURE.equals(PhpType.removeParametrisedType(((VariableImpl)parameter).getSignature()))) {
      PhpAccessVariableInstruction variableInstruction = PhpControlFlowUtil.getAccessInstruction(((PhpPsiElement)parameter),
                                                                                                 PhpAccessVariableInstruction.class);
      if (variableInstruction != null) {
        RefManagerImpl refManager = (RefManagerImpl)fromRefElement.getRefManager();
        // Earlier accesses of the variable are handed to PhpAssignedClosureProcessor, which gets this
        // visitor and the manager.
        PhpControlFlowUtil.processPreviousVariableAccesses(variableInstruction, false, new PhpAssignedClosureProcessor(this, refManager));
      }
    }
  }

  /**
   * Only real closures whose entity is a PhpRefFunction get a read-only reference, with expression
   * as the referencing place. It is package-private so the closure processor can call it.
   */
  final void attachClosure(@NotNull RefManagerImpl refManager, @Nullable PsiElement parameterClosure, @NotNull PhpPsiElement expression) {
    if (parameterClosure instanceof Function && ((Function)parameterClosure).isClosure()) {
      RefElement refElement = PhpRefUtil.getReferenceEx(parameterClosure, refManager);
      if (refElement instanceof PhpRefFunction) {
        fromRefElementImpl.addReference(refElement, parameterClosure, this.fromElement, false, true, expression);
      }
    }
  }

  /**
   * Includes are marked as out references besides visiting their argument.
   */
  @Override
  public void visitPhpInclude(Include include) {
    visitElementsRecursive(include.getArgument());
    fromRefElementImpl.markOutReference(include);
  }

  @Override
  public void visitPhpConstantReference(ConstantReference reference) {
    visitReference(reference);
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    PhpPsiElement value = expression.getValue();
    visitElementsRecursive(value, expression.getIndex());
    // With an index and a variable base, the variable gets core handling in the context of the
    // whole access expression.
    if (expression.getIndex() != null && value instanceof Variable) {
      attachCoreReference(value, PhpCoreHandlerAnnotator.getMagicMethodContext(expression));
    }
  }

  /**
   * For a closure node, the first child is the closure function and its body is not visited here.
   * Inside a call, the call is the referencing place; outside, the closure is referenced from its
   * enclosing element unless the source is a file. Every other expression visits all children.
   */
  @Override
  public void visitPhpExpression(PhpExpression expression) {
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.CLOSURE)) {
      // closures
      PsiElement parameterClosure = expression.getFirstChild();
      PhpPsiElement callReference = PhpPsiUtil.getParentOfClass(parameterClosure, FunctionReference.class);
      if (callReference != null) { // closure inside a call
        attachClosure((RefManagerImpl)fromRefElement.getRefManager(), parameterClosure, callReference);
      }
      else if (!(fromRefElement instanceof PhpRefFileImpl)) {
        // reference the closure from its enclosing element outside of file scope
        attachClosure((RefManagerImpl)fromRefElement.getRefManager(), parameterClosure, expression);
      }
    }
    else {
      // visit all children
      visitElementsRecursive(expression.getChildren());
    }
  }

  /**
   * Callback references and child expressions are handled first. The class-name lookup runs only
   * when the literal has neither.
   */
  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    PsiReference[] references = expression.getReferences();
    PsiElement[] expressionChildren = expression.getChildren();
    // attach callback references of the literal
    StreamEx.of(references)
            .select(PhpCallbackReferenceBase.class)
            .forEach(reference -> attachCallbackReferenceTo(reference, expression));
    visitElementsRecursive(expressionChildren);
    if (references.length == 0 && expressionChildren.length == 0) {
      attachImplicitStringLiteralReferences(expression);
    }
  }

  /**
   * Heredocs are skipped. The contents must have no whitespace and no newline, and contain a
   * backslash or match CLASS_NAME_PATTERN. `'Foo\Bar'` is looked up because it contains a
   * backslash; `'a b'` is skipped because it has whitespace. Every class found under that name is
   * attached.
   */
  private void attachImplicitStringLiteralReferences(@NotNull StringLiteralExpression expression) {
    if (!expression.isHeredoc()) {
      String contents = expression.getContents();
      if (!StringUtil.containsWhitespaces(contents) && StringUtil.countNewLines(contents) == 0
          && (StringUtil.containsChar(contents, '\\') || PhpRefUtil.CLASS_NAME_PATTERN.matcher(contents).matches())
      ) {
        for (PhpClass phpClass : PhpIndex.getInstance(expression.getProject()).getAnyByFQN(contents)) {
          attachStringLiteralTo(PhpRefUtil.getReferenceEx(phpClass, (RefManagerImpl)fromRefElement.getRefManager()), phpClass, expression);
        }

      }
    }
  }

  @Override
  public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
    // Parentheses are unwrapped so the inner expression is visited directly.
    apply(expression.extract());
  }

  @Override
  public void visitPhpIsset(PhpIsset issetExpression) {
    visitElementsRecursive(issetExpression.getVariables());
  }

  @Override
  public void visitPhpEmpty(PhpEmpty emptyExpression) {
    visitElementsRecursive(emptyExpression.getVariables());
  }

  @Override
  public void visitPhpUnset(PhpUnset unsetStatement) {
    visitElementsRecursive(unsetStatement.getArguments());
  }

  @Override
  public void visitPhpExit(PhpExit exitExpression) {
    visitElementsRecursive(exitExpression.getArgument());
  }

  /**
   * Echo statements are also marked as out references.
   */
  public void visitPhpEchoStatement(PhpEchoStatement echoStatement) {
    visitElementsRecursive(echoStatement.getArguments());
    fromRefElementImpl.markOutReference(echoStatement);
  }

  @Override
  public void visitPhpPrint(PhpPrintExpression printExpression) {
    visitElementsRecursive(printExpression.getArgument());
    fromRefElementImpl.markOutReference(printExpression);
  }

  /**
   * Eval visits every child and is marked as an out reference.
   */
  @Override
  public void visitPhpEval(PhpEval element) {
    visitElementsRecursive(element.getChildren());
    fromRefElementImpl.markOutReference(element);
  }

  /**
   * Only the initial values of static declarations are visited, not the declared variables.
   */
  public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
    List<AssignmentExpression> declarations = staticStatement.getDeclarations();
    StreamEx.of(declarations).map(AssignmentExpression::getValue).forEach(this::apply);
  }

  /**
   * The nearest ancestor that is not parenthesized decides. Write when the reference is an
   * assignment's left side or the operand of an increment-style unary.
   */
  private boolean isWriteAccess(@NotNull PhpReference reference) {
    PsiElement parentExpression = PhpPsiUtil.getParentByCondition(reference, element -> !(element instanceof ParenthesizedExpression));
    return isLHE(reference, parentExpression) || isUnaryAssignmentExpression(parentExpression);
  }

  /**
   * Read unless the reference is an assignment's left side; increment-style operands are both read
   * and write.
   */
  private boolean isReadAccess(@NotNull PhpReference reference) {
    PsiElement parentExpression = PhpPsiUtil.getParentByCondition(reference, element -> !(element instanceof ParenthesizedExpression));
    return !isLHE(reference, parentExpression) || isUnaryAssignmentExpression(parentExpression);
  }

  /**
   * Identity with the first child means only the whole left side counts. In `$a['k'] = 1`, $a's
   * nearest ancestor is the array access, so $a is treated as read only.
   */
  private static boolean isLHE(@NotNull PhpReference lheReference, @Nullable PsiElement expression) {
    return expression instanceof PhpExpression &&
           PhpPsiUtil.isOfType(expression, PhpElementTypes.ASSIGNMENTS) &&
           lheReference == expression.getFirstChild();
  }

  private static boolean isUnaryAssignmentExpression(@Nullable PsiElement expression) {
    return PhpPsiUtil.isOfType(expression, PhpElementTypes.INFIX_EXPRESSION, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION);
  }

  /**
   * Nothing happens for null input or when no magic provider fits. The resolved methods of a call
   * context go to the provider, and its hash, built from the read/write flags, marks the
   * declarations.
   */
  public void attachMagicMethodUsage(@Nullable PhpExpression phpMemberReference, boolean isForWrite, boolean isForRead) {
    if (phpMemberReference != null) {
      PhpPsiElement magicMethodContext = PhpMagicContext.getMagicMethodContext(phpMemberReference);
      RefManager refManager = fromRefElement.getRefManager();
      @NotNull Collection<PhpRefMethod> functions = resolveRefMethodDeclarations(magicMethodContext, refManager);
      PhpMagicHandler magicProvider = PhpMagicContext.getMagicProvider(phpMemberReference, magicMethodContext, functions);
      if (magicProvider != null) {
        int referencedHash = magicProvider.getReferencedHash(phpMemberReference, magicMethodContext, isForWrite, isForRead);
        PhpMagicContext.markMagicDeclarations(referencedHash, phpMemberReference, fromRefElement.getRefManager());
      }
    }
  }

  /**
   * Only call contexts resolve. Every multiResolve result is mapped to its entity and non-method
   * entities are dropped. Any other context gives an empty list.
   */
  @NotNull
  private static Collection<PhpRefMethod> resolveRefMethodDeclarations(@Nullable PhpPsiElement magicMethodContext, @NotNull RefManager refManager) {
    if (magicMethodContext instanceof FunctionReference) {
      return StreamEx.of(((FunctionReference)magicMethodContext).multiResolve(false))
                     .map(ResolveResult::getElement)
                     .map(refManager::getReference)
                     .select(PhpRefMethod.class)
                     .toList();
    }
    return ContainerUtil.emptyList();
  }

}
