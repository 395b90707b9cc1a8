package com.jetbrains.php.lang.annotator;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.extractMethod.PhpParametersFolder;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  private final AnnotationHolder holder;

  @NotNull
  private static PhpType getClosureBoundClassesFromVariableUsage(final Variable variable, boolean searchForScope) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction == null) {
      return PhpType.EMPTY;
    }

    final CharSequence variableName = instruction.getVariableName();
    final PhpType res = new PhpType();

    // Walks control flow forward from the variable's access, collecting scope types from each
    // later read of the same variable used as a bind/bindTo receiver or argument.
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (!PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          return true;
        }

        // A write reassigns the variable, so later rebinds no longer apply to this closure and
        // this branch of the walk stops.
        if (instruction.getAccess().isWrite()) {
          return false;
        }

        res.add(getClosureReboundScope(instruction.getAnchor(), variable, searchForScope));

        return super.processAccessVariableInstruction(instruction);
      }
    });

    return res;
  }

  private static PhpType getClosureReboundScope(PsiElement anchor, PsiElement variable, boolean searchForScope) {
    PsiElement parent = PhpParametersFolder.getParentSkipParentheses(anchor);

    // A variable passed as an argument resolves through the enclosing call; a variable used as the
    // receiver counts only when it is the call's class reference itself.
    if (parent instanceof ParameterList) {
      return getReboundScopeType(PhpPsiUtil.getParentOfClass(parent, MethodReference.class), variable, searchForScope);
    }
    else if ((parent instanceof MethodReference) && (PhpPsiUtil.unparenthesize(((MethodReference)parent).getClassReference()) == anchor)) {
      return getReboundScopeType(((MethodReference)parent), variable, searchForScope);
    }

    return PhpType.EMPTY;
  }

  @Nullable
  private static PsiElement getReboundArgument(MethodReference methodReference,
                                               @Nullable PsiElement originalClassReference,
                                               boolean searchForScope) {
    if (PhpLangUtil.equalsMethodNames("bind", methodReference.getName()) ||
        PhpLangUtil.equalsMethodNames("bindTo", methodReference.getName())) {

      PhpExpression classReference = methodReference.getClassReference();

      // static Closure::bind takes the closure as its first argument, so the others are shifted by one
      if (classReference instanceof ClassReference &&
          methodReference.isStatic() &&
          PhpLangUtil.equalsClassNames("\\Closure", ((ClassReference)classReference).getFQN())) {

        // For static Closure::bind, argument 0 is the closure, so newThis is at 1 and the scope is
        // at 2; for an instance bindTo/bind they are at 0 and 1.
        return methodReference.getParameter(searchForScope ? 2 : 1);
      }
      else if (originalClassReference != null &&
               PhpPsiUtil.areElementsEquivalent(
                 PhpPsiUtil.unparenthesize(originalClassReference), PhpPsiUtil.unparenthesize(classReference))) {

        return methodReference.getParameter(searchForScope ? 1 : 0);
      }
    }

    return null;
  }

  @NotNull
  private static PhpType getReboundScopeType(@Nullable MethodReference methodReference,
                                             @Nullable PsiElement originalClassReference,
                                             boolean searchForScope) {
    final PsiElement parameter = methodReference != null ? getReboundArgument(methodReference, originalClassReference, searchForScope) : null;
    if (parameter == null) {
      return PhpType.EMPTY;
    }

    // A class name inferred from the argument (for example a class-name string or ::class) is
    // preferred over the argument's declared type.
    String inferredStaticClassName = PhpTypeConditionDFAnalyzer.inferClassName(parameter);
    if (inferredStaticClassName != null) {
      return new PhpType().add(inferredStaticClassName);
    }

    if (parameter instanceof PhpTypedElement) {
      return ((PhpTypedElement)parameter).getType();
    }

    return PhpType.EMPTY;
  }

  /**
   * Takes the strictest access over all candidate contexts. The lowest getLevel wins, and an empty
   * collection gives PUBLIC.
   */
  public static @NotNull PhpModifier.Access getStrictestAccessibleInContextReferenceAccess(@NotNull PhpReference reference, @Nullable PhpClass declaringClass, @NotNull Collection<? extends PhpClass> currentClasses) {
    return currentClasses.stream()
      .map(c -> getStrictestAccessibleInContextReferenceAccess(declaringClass, c, reference.getName()))
      .min(Comparator.comparingInt(PhpModifier.Access::getLevel))
      .orElse(PhpModifier.Access.PUBLIC);
  }

  /**
   * Returns the strictest access level code inside current can use for a member of declaringClass.
   * No enclosing class gives PUBLIC; the same class, or no known declaring class, gives PRIVATE.
   */
  private static @NotNull PhpModifier.Access getStrictestAccessibleInContextReferenceAccess(@Nullable PhpClass declaringClass, @Nullable PhpClass current, @Nullable String methodName) {
    if (current == null) {
      return PhpModifier.Access.PUBLIC;
    }
    else if ((null != declaringClass && !PhpClassHierarchyUtils.classesEqual(current, declaringClass))) {
      if (current.isTrait() || declaringClass.isTrait()) {
        // Traits: if the trait is not used by the other class (checked in whichever direction
        // applies), the result is PROTECTED; if the trait is mixed into that class, the member
        // behaves as declared there and PRIVATE is reachable.
        if ((!current.isTrait() && !PhpClassHierarchyUtils.isMyTrait(current, declaringClass, null)) || (!declaringClass.isTrait() && !PhpClassHierarchyUtils.isMyTrait(declaringClass, current, null))) {
          return PhpModifier.Access.PROTECTED;
        }
        else {
          return PhpModifier.Access.PRIVATE;
        }
      }
      else {
        return protectedAccessAccessibleInContext(declaringClass, current, methodName) ? PhpModifier.Access.PROTECTED : PhpModifier.Access.PUBLIC;
      }
    }
    else {
      return PhpModifier.Access.PRIVATE;
    }
  }

  private static boolean protectedAccessAccessibleInContext(@NotNull PhpClass declaringClass, @NotNull PhpClass current, @Nullable String methodName) {
    boolean hasCommonSuper = hasCommonSuper(declaringClass, current, methodName);
    if (hasCommonSuper) {
      return true;
    } else if (!current.isTrait() || declaringClass.isTrait()){
      return false;
    }

    // A trait gets protected access if any class using it could reach the member; usages are
    // checked with a null method name, so any common ancestor counts there.
    Collection<PhpClass> usages = PhpIndex.getInstance(declaringClass.getProject()).getTraitUsages(current);
    return ContainerUtil.exists(usages, usage -> protectedAccessAccessibleInContext(declaringClass, usage, null));
  }

  private static boolean hasCommonSuper(@NotNull PhpClass declaringClass, @NotNull PhpClass current, @Nullable String methodName) {
    final boolean[] commonSuper = {false};
    final Set<PhpClass> superClasses = new HashSet<>();
    // The first pass walks current's supers, collecting each one into superClasses, so the second
    // pass can test ancestors of declaringClass against the whole set in one lookup.
    PhpClassHierarchyUtils.processSuperClasses(current, true, true, aClass -> {
      superClasses.add(aClass);
      if (commonSuper[0]) {
        return true;
      }

      // Records whether declaringClass is itself in current's ancestor chain (identity
      // comparison); returning false stops the walk once a match is found, and later calls return
      // true without changing the flag.
      commonSuper[0] = declaringClass == aClass;
      return !commonSuper[0];
    });

    if (commonSuper[0]) {
      return true;
    }

    PhpClassHierarchyUtils.processSuperClasses(declaringClass, true, true, aClass -> {
      // When a method name is given, ancestors of declaringClass that have no method of that name
      // are skipped, so a common ancestor counts only if that method is found on it.
      if (commonSuper[0] || methodName != null && null == PhpClassHierarchyUtils.findMethodByName(aClass, methodName)) {
        return true;
      }

      // A common super is either a shared ancestor or current itself appearing among
      // declaringClass's ancestors.
      commonSuper[0] = superClasses.contains(aClass) || current == aClass;
      return !commonSuper[0];
    });

    return commonSuper[0];
  }

  @Nullable
  public static PhpClass resolveThis(@NotNull PsiElement position) {
    // Only a $this declared through a doc comment (such as a @var tag) yields a class; any other
    // declaration returns null.
    PhpNamedElement aThis = (PhpNamedElement)ContainerUtil.getFirstItem(VariableImpl.collectDeclarations(position, false, "this"));
    if (aThis instanceof PhpDocVariable) {
      PhpDocType typeRef = (PhpDocType)PhpPsiUtil.getChildByCondition(aThis.getParent(), PhpDocType.INSTANCEOF);
      if (typeRef != null) {
        return (PhpClass)typeRef.resolve();
      }
    }
    return null;
  }

  public static boolean canBeUsedAsLexicalVariable(@NotNull Variable variable) {
    String variableName = variable.getName();
    return !"this".equals(variableName) && !PhpLangUtil.isSuperGlobal(variableName);
  }

  @Override
  public void visitPhpUse(final PhpUse expression) {
    super.visitPhpUse(expression);

    // The search stops at a Function, so a use statement inside a closure body is not attributed
    // to a class around it.
    PhpClass containingClass =
      PhpPsiUtil.getParentByCondition(expression, PhpClass.INSTANCEOF, com.jetbrains.php.lang.psi.elements.Function.INSTANCEOF);
    PhpReference reference = expression.getTargetReference();
    if (reference != null && containingClass != null && expression.isTraitImport()) {
      PsiElement resolvedElement = reference.resolve();
      if (resolvedElement instanceof PhpClass) {
        boolean isTrait = ((PhpClass)resolvedElement).isTrait();
        if (!isTrait) {
          createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("trait.expected.class.found"));
        }

        if (containingClass.isInterface()) {
          createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("cannot.use.traits.inside.of.interfaces"));
        }
        else if (containingClass.isEnum()) {

          // Enums reject traits that carry instance properties; method names are checked only when
          // no such property is found.
          if (hasNonConstantProperty((PhpClass)resolvedElement)) {
            createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("enums.may.not.include.properties"));
          }
          else {
            Collection<String> forbiddenMethodNames = findForbiddenMethodNames((PhpClass)resolvedElement);
            if (!forbiddenMethodNames.isEmpty()) {
              createErrorAnnotation(holder,
                                    expression.getNode(),
                                    PhpBundle.message("enum.may.not.include.0", StringUtil.join(new HashSet<>(forbiddenMethodNames),
                                                                                                ", ")));
            }
          }
        }
      }
    }
  }

  private static boolean hasNonConstantProperty(PhpClass aClass) {
    final Ref<Boolean> res = new Ref<>(false);
    PhpClassHierarchyUtils.processFields(aClass, aClass, (member, subClass, baseClass) -> {
      // here we can check properties for static and constants only
      if (member instanceof Field && !member.isStatic() && !member.isConstant()) {
        res.set(true);
        return false;
      }
      return true;
    }, false, false);

    return res.get();
  }
}
