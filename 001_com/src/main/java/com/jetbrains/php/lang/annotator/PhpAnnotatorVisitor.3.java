package com.jetbrains.php.lang.annotator;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.PhpMockeryInvalidMockingMethodInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.extractMethod.PhpParametersFolder;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;

  private void checkDocPropertyAccess(FieldReference reference, PsiElement target) {
    // Only members declared through a PhpDoc tag are checked. A local access, through $this or a
    // type that is exactly the enclosing class, is exempt from both tag rules.
    if (target instanceof PhpDocProperty && target.getParent() instanceof PhpDocTag) {
      PsiElement parent = reference.getParent();
      final CharSequence nameCS = ((PhpDocTag)target.getParent()).getNameCS();
      if (nameCS.equals("@property-read")) {
        // For "@property-read", three forms count as writes: assignment to the field, assignment
        // to an element of it, and a postfix ++ or -- on it.
        if (parent instanceof ArrayAccessExpression && parent.getParent() instanceof AssignmentExpression &&
            ((AssignmentExpression)parent.getParent()).getVariable() == reference.getParent() ||
            parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == reference ||
            parent instanceof UnaryExpression &&
            PhpTokenTypes.tsUNARY_POSTFIX_OPS.contains(PsiUtilCore.getElementType(((UnaryExpression)parent).getOperation()))) {
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, PhpBundle.message("property.read"));
        }
      }
      else if (nameCS.equals("@property-write")) {
        // For "@property-write", anything other than a plain "=" with the field on the left is a
        // read. Compound assignment such as "+=" also reads the field.
        if (!(parent instanceof AssignmentExpression) ||
            ((AssignmentExpression)parent).getVariable() != reference ||
            parent instanceof SelfAssignmentExpression) {
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, PhpBundle.message("property.write"));
        }
      }
    }
  }

  private void checkClassNameLiteral(@NotNull FieldReference reference) {
    if (FieldReferenceImpl.isClassNameLiteral(reference)) {
      final PhpExpression classReference = reference.getClassReference();
      if (classReference != null) {
        final PhpType type = classReference.getGlobalType();
        // "::class" is rejected only when the receiver's type is known, not mixed, not object or
        // callable, and purely primitive. For example, int is rejected and int|Foo passes.
        if (!type.isEmpty() && !PhpType.MIXED.equals(type) &&
            !PhpType.isSubType(PhpType.OBJECT, type) && !PhpType.intersects(PhpType.CALLABLE, type) &&
            type.filterPrimitives().isEmpty()) {
          createErrorAnnotation(holder, reference, PhpBundle.message("cannot.use.class.on.primitive.type"));
        }
      }
    }
  }

  private static boolean isFieldAccessLocal(FieldReference reference) {
    final PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return false;
    }
    if (classReference instanceof Variable && "this".contentEquals(((Variable)classReference).getNameCS())) {
      return true;
    }
    PhpClass containingClass = PhpPsiUtil.getParentOfClass(reference, true, PhpClass.class);
    if (containingClass == null) {
      return false;
    }
    PhpType type = classReference.getType();
    String containingClassFQN = containingClass.getFQN();
    // An ambiguous type is never treated as local. Each type must name the enclosing class or its
    // self-signed form.
    return !type.isAmbiguous() && ContainerUtil.all(type.getTypes(), t -> isReferencedToCurrentClass(t, containingClassFQN));
  }

  private static boolean isReferencedToCurrentClass(String type, @NotNull @NlsSafe String classFQN) {
    return PhpLangUtil.equalsClassNames(type, classFQN) || PhpLangUtil.equalsClassNames(type, PhpTypeSignatureKey.SELF_CLASS.sign(classFQN));
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    super.visitPhpMethodReference(reference);

    final PsiElement resolvedElement = reference.resolve();
    highlightMethodReference(reference, resolvedElement);

    final PhpExpression classReference = reference.getClassReference();
    // Calling "__clone" directly is an error unless it goes through parent::, or appears in a
    // trait use rule.
    if (PhpLangUtil.equalsFunctionNames("__clone", reference.getNameCS()) && classReference!= null && !(reference.getParent() instanceof PhpTraitUseRule)) {
      if (!PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
        final ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) {
          return;
        }
        createErrorAnnotation(holder, nameNode, PhpBundle.message("an.object.s.clone.method.cannot.be.called.directly"));
        return;
      }
    }

    reportAbstractMethodCalls(reference, classReference, resolvedElement);

    checkAccessModifiers(reference);
    checkCallParamList(reference);
  }

  private void reportAbstractMethodCalls(PhpReference reference, PhpExpression classReference, PsiElement resolvedElement) {
    if (!(classReference instanceof ClassReference) || reference.getParent() instanceof PhpTraitUseRule) {
      return;
    }
    Method containingMethod = (Method)PhpPsiUtil.getParentByCondition(reference, Method.INSTANCEOF, PhpNamespace.INSTANCEOF);
    Collection<PsiElement> results = ContainerUtil.map(reference.multiResolve(false), ResolveResult::getElement);
    // An abstract call is reported only when every resolve target is abstract and reached through
    // the class's own hierarchy. When any target is concrete, the call passes.
    if (!results.isEmpty() &&
        ContainerUtil.and(
          results, r -> isAvailableForCallAbstractMethodInsideHierarchy((ClassReference)classReference, r, containingMethod))) {

      final PhpClass resolvedMethodContainingClass = resolvedElement instanceof Method ? ((Method)resolvedElement).getContainingClass(): null;
      if (resolvedMethodContainingClass != null) {
        createErrorAnnotation(holder, reference, PhpBundle.message("cannot.call.abstract.method.0.1",
                                                                        resolvedMethodContainingClass.getName(),
                                                                        ((Method)resolvedElement).getName()));
      }
    }
  }

  private void highlightMethodReference(@NotNull PhpReference reference, @Nullable PsiElement resolvedElement) {
    if (resolvedElement instanceof PhpDocPsiElement) {
      highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    }
    else {
      PhpBaseMemberReference baseMemberReference = ObjectUtils.tryCast(reference, PhpBaseMemberReference.class);
      final boolean isStatic = baseMemberReference != null && baseMemberReference.isStatic();
      highlightInfo(reference.getNameNode(),
                    isStatic
                    ? PhpHighlightingData.STATIC_METHOD_CALL
                    : getInstanceMethodHighlightingData(ObjectUtils.tryCast(resolvedElement, Method.class)));
    }
  }

  private static boolean isAvailableForCallAbstractMethodInsideHierarchy(ClassReference classReference,
                                                                         PsiElement r,
                                                                         Method containingMethod) {
    if (!(r instanceof Method) || !((Method)r).isAbstract()) {
      return false;
    }
    final PhpClass containingClass = ((Method)r).getContainingClass();
    if (containingClass != null) {
      // Abstract methods from traits are never reported. A self:: or parent:: call from a
      // non-static method of an abstract subclass is allowed, because a concrete subclass supplies
      // the body.
      if (containingClass.isTrait()) {
        return false;
      }
      if (PhpLangUtil.isClassNameSpecial(classReference.getName()) &&
          containingMethod != null && !containingMethod.isStatic()) {
        final PhpClass referenceContainingClass = containingMethod.getContainingClass();
        if (PhpClassHierarchyUtils.isSuperClass(containingClass, referenceContainingClass, false, false) &&
            referenceContainingClass.isAbstract()) {
          return false;
        }
      }
    }

    return isInsideClassHierarchyWithoutMixins(classReference, (Method)r);
  }

  private static boolean isInsideClassHierarchyWithoutMixins(ClassReference classReference, Method method) {
    final Ref<Boolean> res = new Ref<>(Boolean.FALSE);

    // The search stops at the first resolved class whose methods, found without mixins, contain
    // the target. res carries the result out of the callback.
    for (PhpClass phpClass : classReference.multiResolveStrict(PhpClass.class)) {
      if (res.get()) {
        break;
      }
      PhpClassHierarchyUtils.processMethods(phpClass, phpClass, (member, subClass, baseClass) -> {
        if (method.equals(member)) {
          res.set(Boolean.TRUE);
          return false;
        }
        return true;
      }, false, false);
    }
    return res.get();
  }

  private static TextAttributesKey getInstanceMethodHighlightingData(@Nullable Method method) {
    // An unresolved method is shown as public.
    final PhpModifier.Access access = method != null ? method.getAccess() : PhpModifier.Access.PUBLIC;
    return switch (access) {
      case PUBLIC -> PhpHighlightingData.INSTANCE_METHOD_CALL;
      case PRIVATE -> PhpHighlightingData.PRIVATE_INSTANCE_METHOD_CALL;
      case PROTECTED -> PhpHighlightingData.PROTECTED_INSTANCE_METHOD_CALL;
    };
  }

  private void checkAccessModifiers(PhpReference reference) {
    if (reference instanceof PhpBaseMemberReference) {
      checkAccessModifiers((PhpBaseMemberReference)reference);
    }
  }

  private @NotNull static PhpResolvedElementAccessDescriptor resolveAccess(@NotNull PhpBaseMemberReference reference,
                                                                           PhpClassMember resolvedMember) {
    final PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return PhpResolvedElementAccessDescriptor.PUBLIC;
    }

    final PhpClass declaringClass = resolvedMember.getContainingClass();
    final PhpModifier.Access resolvedElementAccess = resolvedMember.getModifier().getAccess();

    final Collection<PhpClass> current = resolveCurrentScope(reference, resolvedElementAccess);

    final PhpModifier.Access accessibleAccess = getStrictestAccessibleInContextReferenceAccess(reference, declaringClass, current);
    // Only when the strictest access usable here is weaker than the member's declared access is
    // there anything to report. Otherwise the member is reachable and counts as PUBLIC.
    if (accessibleAccess.isWeakerThan(resolvedElementAccess)) {
      final String magicMethodForCheck;
      // A call checks __call or __callStatic by static-ness, and a field checks __set or __get by
      // write access. Any other reference kind checks for null, and the descriptor then carries
      // null as the magic name.
      if (reference instanceof MethodReference || reference instanceof PhpCallableMethod) {
        magicMethodForCheck = reference.isStatic() ? "__callStatic" : "__call";
      }
      else if (reference instanceof FieldReference) {
        magicMethodForCheck = ((FieldReference)reference).isWriteAccess() ? "__set" : "__get";
      }
      else {
        magicMethodForCheck = null;
      }
      boolean hasMagic = declaringClass != null &&
                         PhpCodeInsightUtil.hasMagicMethod(declaringClass.getType(), PhpIndex.getInstance(resolvedMember.getProject()), magicMethodForCheck);

      // Magic in the current scope classes is only looked for when the declaring class has none.
      // Any one scope class is enough.
      if (!hasMagic && !current.isEmpty()) {
        hasMagic = ContainerUtil.exists(current, c -> hasMagic(reference, resolvedMember, classReference, c, magicMethodForCheck));
      }
      // A "$this" receiver whose member is not found through the plain $this type provider is
      // treated as accessible. A receiver without a dynamic class name whose member is found
      // through the Pest provider is likewise accessible. These exits come after the magic-method
      // lookup, so that lookup is wasted when they are taken.
      if (PhpLangUtil.isThisReference(classReference) && !foundInNativeInferredType(reference, resolvedMember)) {
        return PhpResolvedElementAccessDescriptor.PUBLIC;
      }
      if (!MemberReferenceImpl.mayHaveDynamicClassFQN(reference) && foundInPestInferredType(reference, resolvedMember)) {
        return PhpResolvedElementAccessDescriptor.PUBLIC;
      }
      return new PhpResolvedElementAccessDescriptor(resolvedElementAccess,
                                                    accessibleAccess,
                                                    hasMagic ? magicMethodForCheck : null);
    }

    return PhpResolvedElementAccessDescriptor.PUBLIC;
  }

  private void checkAccessModifiers(@NotNull PhpBaseMemberReference reference) {
    final ASTNode nameNode = reference.getNameNode();
    if (nameNode == null || nameNode.getTextLength() == 0) {
      return;
    }

    final PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return;
    }

    final Collection<PhpClassMember> resolvedMembers = reference.multiResolveStrict(PhpClassMember.class);

    // Of all members the reference resolves to, the one whose declared access has the highest
    // level decides. A member with no classReference counts as PUBLIC, so it reports nothing, and
    // an empty resolve yields null and reports nothing.
    final PhpResolvedElementAccessDescriptor resolvedAccess =
      resolvedMembers.stream()
        .map(e -> resolveAccess(reference, e))
        .max(Comparator.comparingInt(e -> e.myResolvedElementAccess.getLevel()))
        .orElse(null);

    if (resolvedAccess == null || resolvedAccess.myResolvedElementAccess.isPublic()) {
      return;
    }

    // A class with a matching magic method turns the access error into a weak warning, because the
    // call may still go through the magic method. Without one, it is an error with a fix that
    // adjusts the member's access.
    if (resolvedAccess.myResolvedClassMagicMethodName != null) {
      holder.newAnnotation(HighlightSeverity.WEAK_WARNING, PhpBundle.message("member.has.0.access.but.class.has.magic.method.1", resolvedAccess.myResolvedElementAccess, resolvedAccess.myResolvedClassMagicMethodName))
        .range(nameNode)
        .create();
    } else if (!isMockeryReferenceWithAllowProtectedCall(reference, resolvedMembers, resolvedAccess)) {
      holder.newAnnotation(HighlightSeverity.ERROR, PhpBundle.message("member.has.0.access", resolvedAccess.myResolvedElementAccess))
        .range(nameNode)
        .withFix(new PhpAdjustMemberAccessFix(reference, resolvedAccess.myAccessibleInContextAccess))
        .create();
    }
  }

  /**
   * A protected method call on a mock built locally with protected calls allowed is not an error.
   * The resolved access must be protected, and at least one resolved member must be a protected
   * Method.
   */
  private static boolean isMockeryReferenceWithAllowProtectedCall(@NotNull PhpBaseMemberReference reference,
                                                                  Collection<? extends PhpClassMember> resolvedMembers,
                                                                  PhpResolvedElementAccessDescriptor resolvedAccess) {
    return reference instanceof MethodReference &&
           resolvedAccess.myResolvedElementAccess.isProtected() &&
           ContainerUtil.exists(resolvedMembers, (m) -> m instanceof Method && ((Method)m).getModifier().isProtected()) &&
           PhpMockeryInvalidMockingMethodInspection.isInitialisedLocallyWithAllowingProtectedCall(reference,
                                                                                                  new Ref<>(Boolean.FALSE),
                                                                                                  false);
  }

  private static boolean foundInNativeInferredType(PhpBaseMemberReference reference, PsiElement resolvedElement) {
    return reference.resolveGlobal(NAIVE_THIS_TYPE_PROVIDER).contains(resolvedElement);
  }

  private static boolean foundInPestInferredType(PhpBaseMemberReference reference, PsiElement resolvedElement) {
    return reference.resolveGlobal(NAIVE_PEST_TYPE_PROVIDER).contains(resolvedElement);
  }

  private static boolean hasMagic(PhpBaseMemberReference reference, PsiElement resolvedElement, PhpExpression classReference, PhpClass current,
                                  String magicMethodForCheck) {
    final String classReferenceName = classReference.getName();
    // Only "$this" or the current class's own name as receiver can reach current's magic method.
    if (!PhpLangUtil.isThisReference(classReferenceName) && !PhpLangUtil.equalsClassNames(classReferenceName, current.getNameCS())) {
      return false;
    }

    Method currentMethod = PhpPsiUtil.getParentOfClass(reference, Method.class);

    // Magic is ignored when the reference sits inside the magic method of the same name, so __get
    // reading a protected field does not count as its own magic route.
    return (currentMethod == null || !PhpLangUtil.equalsMethodNames(magicMethodForCheck, currentMethod.getNameCS())) &&
           PhpCodeInsightUtil.hasMagicMethod(current.getType(), PhpIndex.getInstance(resolvedElement.getProject()), magicMethodForCheck);
  }

  public static @NotNull Collection<PhpClass> resolveCurrentScope(PhpReference reference, final PhpModifier.Access resolvedElementAccess) {
    final com.jetbrains.php.lang.psi.elements.Function parentFunction =
      PhpPsiUtil.getParentOfClass(reference, com.jetbrains.php.lang.psi.elements.Function.class);
    // Inside a closure, the scope is the class the closure is bound to, when one can be found.
    // Only when no bound class resolves does the scope fall back to the enclosing class.
    if (parentFunction != null && parentFunction.isClosure()) {
      final PhpIndex index = PhpIndex.getInstance(reference.getProject());
      final Set<PhpClass> classes = getClosureBoundType(parentFunction, true)
        .global(reference.getProject()).filterPrimitives().getTypes().stream()
        .flatMap(s -> index.getAnyByFQN(s).stream())
        .collect(Collectors.toSet());
      final List<PhpClass> closureBoundClasses =
        PhpReferenceImpl.extendedResolve2(reference, classes);
      if (!closureBoundClasses.isEmpty()) {
        return closureBoundClasses;
      }
    }

    PhpClass current = PhpClassImpl.getContainingClass(reference);

    // A free function has no containing class. For non-public members, a local "$this" assignment
    // stands in for it, and the result is empty when that fails too.
    if (current == null && resolvedElementAccess != PhpModifier.Access.PUBLIC) {
      // analyze local (inside function) $this = new SomeClass variable
      current = resolveThis(reference);
    }

    return current != null ? Collections.singleton(current) : Collections.emptyList();
  }

  public static @NotNull PhpType getClosureBoundType(com.jetbrains.php.lang.psi.elements.Function function, boolean searchForScope) {
    final PsiElement expression = function.getParent();
    // A rebind of the closure expression itself wins. Otherwise, when the closure is the value
    // assigned to a variable, the uses of that variable are searched for binding. Any other shape
    // yields EMPTY.
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.CLOSURE)) {
      PsiElement parent = PhpParametersFolder.getParentSkipParentheses(expression);
      PhpType inlineClosureReboundScope = getClosureReboundScope(expression, expression, searchForScope);
      if (!inlineClosureReboundScope.isEmpty()) {
        return inlineClosureReboundScope;
      }
      if (parent instanceof AssignmentExpression) {
        final PhpPsiElement variable = ((AssignmentExpression)parent).getVariable();
        if (((AssignmentExpression)parent).getValue() == expression && variable instanceof Variable) {
          return getClosureBoundClassesFromVariableUsage((Variable)variable, searchForScope);
        }
      }
    }

    return PhpType.EMPTY;
  }
}
