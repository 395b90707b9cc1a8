/*
 * Checks PHP class hierarchies and reports members that break the rules for overriding and
 * implementing. For each visited class, doCheckClass first reports static constructors,
 * destructors and __clone, then unimplemented abstract methods and property hooks. After that,
 * every own method is walked against its super methods. Each MethodCheck yields a MethodProblem
 * per super method, and these are merged per check by chooseProblemWithApplicableStrictness and
 * registered only after the walk. Fields, promoted constructor parameters and class constants are
 * compared with their super declarations for type variance, readonly, final and hook rules.
 * Compatibility values carry the verdict, a language level from which the code becomes legal, and
 * quick fixes; the nested fix classes perform the PSI edits.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.ProblemDescriptorImpl;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.LazyInitializer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.attributes.PhpAddAttributeQuickFixBase;
import com.jetbrains.php.lang.inspections.codeStyle.PhpMethodMayBeStaticInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpChangeMethodModifiersQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpMakeMethodNonAbstractQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpSwitchLanguageLevelQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.inspections.type.PhpMissingReturnTypeInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassFieldsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Inspection entry point: buildVisitor drives all checks, while the static helpers are public so
 * other code can reuse the compatibility logic without running the visitor.
 */
public class PhpHierarchyChecksInspection extends PhpInspection {

  /**
   * Attribute looked up on a super method; its presence makes a return type mismatch tentative, so
   * RETURN reports it as a weak warning instead of an error.
   */
  private static final String TENTATIVE_TYPE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\Internal\\TentativeType";
  /**
   * Attribute looked up on the overriding method; when present, it silences tentative return type
   * mismatches. SUPPRESS_TENTATIVE_TYPE_WARNING adds this attribute.
   */
  private static final String RETURN_TYPE_WILL_CHANGE_ATTRIBUTE_FQN = "\\ReturnTypeWillChange";
  private static final LocalQuickFix SUPPRESS_TENTATIVE_TYPE_WARNING = new PhpAddAttributeQuickFixBase(RETURN_TYPE_WILL_CHANGE_ATTRIBUTE_FQN);
  /**
   * Single shared stub fix; FIXES wraps it so doCheckClass can pass the same array whenever stubs
   * are worth offering.
   */
  private static final PhpAddMethodStubsQuickFix FIX = new PhpAddMethodStubsQuickFix();
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{PhpHierarchyChecksInspection.FIX};

  /**
   * Checks run for every super method of every own method. Results are kept in a map keyed by the
   * check object, so each check keeps one merged problem per method regardless of its position in
   * this list. Subclasses may override this to narrow or extend the set.
   */
  protected Collection<MethodCheck> getMethodChecks() {
    return List.of(MethodCheck.STATIC, MethodCheck.ABSTRACT, MethodCheck.VISIBILITY, MethodCheck.FINAL, MethodCheck.DECLARATION,
                   MethodCheck.RETURN);
  }

  /**
   * Contract shared by all checks: clazz is the visited class, subClass and baseClass come from
   * the hierarchy walk, and superName is null off the fly. The result is never null; an empty
   * MethodProblem still carries the super method's class so that merging can compare classes.
   */
  public static abstract class MethodCheck {
    abstract public @NotNull MethodProblem findProblem(
      PhpClass clazz, PhpClass subClass, PhpClass baseClass, Method superMethod, Method method, String superName, @NotNull PsiElement node,
      boolean isOnTheFly);

    public static final MethodCheck STATIC = new MethodCheck() {

      @Override
      public @NotNull MethodProblem findProblem(
        PhpClass clazz, PhpClass subClass, PhpClass baseClass, Method superMethod, Method method, String superName,
        @NotNull PsiElement node,
        boolean isOnTheFly) {
        // Reported in both directions, since PHP forbids changing staticness when overriding.
        if (superMethod.isStatic() != method.isStatic()) {
          // Batch mode gets an empty name so that the message does not depend on the super
          // method's signature.
          String methodName = isOnTheFly ? superName : "";

          // When the super method is static, the make-static fix is offered only if the same test
          // used by the may-be-static inspection passes for this method; otherwise no fix is
          // attached. The opposite case always offers the make-non-static fix.
          ProblemDescriptor descriptor = superMethod.isStatic() ?
                                         getMethodSignatureDescriptor(
                                           method, node,
                                           PhpBundle.message("inspection.message.cannot.make.static.method.non.static", methodName),
                                           ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                           isOnTheFly,
                                           PhpMethodMayBeStaticInspection.methodMayBeStatic(method)
                                           ? new LocalQuickFix[]{PhpMethodMayBeStaticInspection.MAKE_METHOD_STATIC_FIX}
                                           : LocalQuickFix.EMPTY_ARRAY
                                         ) :
                                         getMethodSignatureDescriptor(
                                           method, node,
                                           PhpBundle.message("inspection.message.cannot.make.non.static.method.static", methodName),
                                           ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                           isOnTheFly,
                                           PhpMakeMethodNonStaticQuickFix.INSTANCE
                                         );

          // Registration is wrapped in a consumer rather than done here, so the merge step can
          // still drop or combine it before anything reaches the holder.
          return new MethodProblem(superMethod.getContainingClass(), node, holder -> holder.registerProblem(descriptor));
        }
        return MethodProblem.empty(superMethod.getContainingClass());
      }
    };

    public static final MethodCheck ABSTRACT = new MethodCheck() {
      @Override
      public @NotNull MethodProblem findProblem(PhpClass clazz, PhpClass subClass, PhpClass baseClass, Method superMethod, Method method,
                                                String superName, @NotNull PsiElement node, boolean isOnTheFly) {
        // Without a base class from the walk there is nothing to classify as interface or trait,
        // so the check is skipped.
        if (baseClass == null) {
          return MethodProblem.empty(superMethod.getContainingClass());
        }

        // Only a concrete method of a regular class may not be redeclared abstract. For example,
        // class A { function f() {} } followed by abstract class B extends A { abstract function
        // f(); } is reported. Interfaces and traits are excluded because their methods may legally
        // be restated as abstract.
        if (!baseClass.isInterface() && !baseClass.isTrait() && !superMethod.isAbstract() && method.isAbstract()) {
          String descriptionTemplate =
            isOnTheFly
            ? PhpBundle.message("inspection.message.cannot.make.non.abstract.method.abstract.1", superName)
            : PhpBundle.message("inspection.message.cannot.make.non.abstract.method.abstract");

          return new MethodProblem(superMethod.getContainingClass(), node, holder -> holder.registerProblem(
            getMethodSignatureDescriptor(method, node, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly,
                                         PhpMakeMethodNonAbstractQuickFix.INSTANCE)));
        }

        return MethodProblem.empty(superMethod.getContainingClass());
      }
    };

    public static final MethodCheck FINAL = new MethodCheck() {
      @Override
      public @NotNull MethodProblem findProblem(PhpClass clazz, PhpClass subClass, PhpClass baseClass, Method superMethod, Method method,
                                                String superName, @NotNull PsiElement node, boolean isOnTheFly) {
        // Any override of a final super method is an error. The fix targets the super method by
        // making it non-final, not the overriding one.
        if (superMethod.isFinal()) {
          String descriptionTemplate =
            isOnTheFly
            ? PhpBundle.message("inspection.message.cannot.override.final.method.1", superName)
            : PhpBundle.message("inspection.message.cannot.override.final.method");
          return new MethodProblem(superMethod.getContainingClass(), node, holder -> holder.registerProblem(
            getMethodSignatureDescriptor(method, node, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly,
                                         LocalQuickFix.from(new PhpMakeMethodNonFinalQuickFix(superMethod)))));
        }
        return MethodProblem.empty(superMethod.getContainingClass());
      }
    };

    public static final MethodCheck VISIBILITY = new MethodCheck() {
      @Override
      public @NotNull MethodProblem findProblem(PhpClass clazz, PhpClass subClass, PhpClass baseClass, Method superMethod, Method method,
                                                String superName, @NotNull PsiElement node, boolean isOnTheFly) {
        PhpClass superContainingClass = superMethod.getContainingClass();
        // A higher access level means wider visibility, as getAccessFixes offers only levels at or
        // above the super level. Narrowing is reported for ordinary methods. __destruct is
        // reported only when the super class is not the built-in object type. __construct is
        // reported only when, in addition, the project level is below 7.2.
        if (superContainingClass != null &&
            !superContainingClass.isTrait() &&
            superMethod.getAccess().getLevel() > method.getAccess().getLevel() &&
            (!"__construct".equals(superMethod.getName()) && !"__destruct".equals(superMethod.getName()) ||
             (!PhpLangUtil.isObject(superContainingClass) && (!"__construct".equals(superMethod.getName()) ||
              !PhpProjectConfigurationFacade.getInstance(superMethod.getProject()).getLanguageLevel()
                .isAtLeast(PhpLanguageLevel.PHP720))))
        ) {
          String descriptionTemplate = isOnTheFly
                                       ? PhpBundle.message("inspection.message.cannot.make.method", superMethod.getAccess(),
                                                           superName, method.getAccess())
                                       : PhpBundle.message("inspection.message.cannot.make.method.visibility.lower.than.super.s");
          // One modifier fix is offered per access level at least as wide as the super method's,
          // for example public alone when the super method is public.
          Consumer<ProblemsHolder> registar = holder -> holder.registerProblem(
            getMethodSignatureDescriptor(method, node, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly,
                                         getAccessFixes(method.getModifier(), superMethod.getAccess())));

          return new MethodProblem(superContainingClass, node, registar);
        }
        return MethodProblem.empty(superContainingClass);
      }
    };

    public static final MethodCheck DECLARATION = new MethodCheck() {
      @Override
      public @NotNull MethodProblem findProblem(PhpClass clazz, PhpClass subClass, PhpClass baseClass, Method superMethod, Method method,
                                                String superName, @NotNull PsiElement node, boolean isOnTheFly) {
        PhpClass superContainingClass = superMethod.getContainingClass();
        // below PHP 8 only abstract super methods get their declarations checked
        final PhpLanguageLevel languageLevel = PhpLanguageLevel.current(superMethod.getProject());
        // From PHP 8 every super method's declaration is checked; below that, only abstract ones
        // are. Constructors are checked only when shouldCheckConstructor agrees.
        if ((languageLevel.isAtLeast(PhpLanguageLevel.PHP800) || superMethod.isAbstract()) &&
            (!"__construct".equalsIgnoreCase(method.getName()) || shouldCheckConstructor(clazz, subClass, baseClass, superMethod))) {
          // The pair holds the verdict and, when known, the parameter that broke it. That
          // parameter becomes the highlight target; otherwise the method's signature range is
          // highlighted.
          Pair<Compatibility, Parameter> result = checkDeclarationsCompatibility(superMethod, method);
          Compatibility declarationCompatibility = result.first;
          if (!declarationCompatibility.isCompatible()) {
            String descriptionTemplate =
              isOnTheFly ? PhpBundle.message("declaration.must.be.compatible.with.0", superName) :
              PhpBundle.message("declaration.must.be.compatible.with.super");
            ProblemDescriptor descriptor = result.second != null ?
                                           InspectionManager.getInstance(result.second.getProject()).createProblemDescriptor(
                                             result.second,
                                             descriptionTemplate,
                                             isOnTheFly,
                                             LocalQuickFix.EMPTY_ARRAY,
                                             ProblemHighlightType.GENERIC_ERROR_OR_WARNING
                                           )
                                                                           : getMethodSignatureDescriptor(method, node, descriptionTemplate,
                                                                                                          ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                                                                          isOnTheFly);
            // The highlight element is taken from the descriptor, so that merging compares the
            // elements that are actually underlined.
            return new MethodProblem(superContainingClass, descriptor.getPsiElement(),
                                     holder -> declarationCompatibility.registerProblem(holder, descriptor));
          }
        }
        return MethodProblem.empty(superContainingClass);
      }
    };

    public static final MethodCheck RETURN = new MethodCheck() {
      @Override
      public @NotNull MethodProblem findProblem(PhpClass clazz, PhpClass subClass, PhpClass baseClass, Method superMethod, Method method,
                                                String superName, @NotNull PsiElement node, boolean isOnTheFly) {
        // The child return type is compared with the super method's declared type; an empty child
        // type against a typed super method fails in getCompatibility.
        Compatibility compatibility = compatibleByReturnType(method.getProject(), method, superMethod.getDeclaredType());
        boolean isTentativeType = hasTentativeReturnTypeAttribute(superMethod);
        // Tentative mismatches are silenced when the child carries the will-change attribute, or
        // when the project is below PHP 8.1.
        boolean suppressTentativeType = isTentativeType
                                        && (!method.getAttributes(RETURN_TYPE_WILL_CHANGE_ATTRIBUTE_FQN).isEmpty()
                                            || !PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP810));

        if (!compatibility.isCompatible() && !suppressTentativeType) {
          // The return type declaration is highlighted when present; a method with no return type
          // falls back to the signature range.
          PsiElement returnType = method.getTypeDeclaration();
          String descriptionTemplate =
            isOnTheFly ? PhpBundle.message("inspection.message.return.type.declaration.must.be.compatible.with",
                                           superName,
                                           superMethod.getDeclaredType().global(method.getProject()).toString())
                       : PhpBundle.message("return.type.declaration.must.be.compatible.with.super");

          // Tentative super types are only weak warnings, and the only fix offered for them is
          // adding the suppressing attribute.
          ProblemHighlightType highlightType = isTentativeType
                                               ? ProblemHighlightType.WEAK_WARNING
                                               : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;

          LocalQuickFix[] fixes = isTentativeType
                                  ? new LocalQuickFix[]{SUPPRESS_TENTATIVE_TYPE_WARNING}
                                  : LocalQuickFix.EMPTY_ARRAY;

          ProblemDescriptor descriptor = returnType != null ?
                                         InspectionManager.getInstance(returnType.getProject()).createProblemDescriptor(returnType,
                                                                                                                        descriptionTemplate,
                                                                                                                        isOnTheFly,
                                                                                                                        fixes,
                                                                                                                        highlightType)
                                                                          : getMethodSignatureDescriptor(method, node, descriptionTemplate,
                                                                                                         highlightType, isOnTheFly, fixes);

          // Registration goes through the Compatibility, which may add a language level suffix to
          // the message and its own fixes, such as change return type.
          return new MethodProblem(superMethod.getContainingClass(), descriptor.getPsiElement(),
                                   holder -> compatibility.registerProblem(holder, descriptor));
        }
        return MethodProblem.empty(superMethod.getContainingClass());
      }
    };
  }

  /**
   * Builds a descriptor whose range starts at the first child after any attribute lists, such as a
   * modifier or the function keyword, and ends at the identifier's end. The range is computed
   * relative to the method, so attributes and the body stay unhighlighted.
   */
  @NotNull
  public static ProblemDescriptor getMethodSignatureDescriptor(@NotNull Method method,
                                                               @NotNull final PsiElement identifier,
                                                               @InspectionMessage final String descriptionTemplate,
                                                               final ProblemHighlightType highlightType,
                                                               final boolean isOnTheFly,
                                                               @NotNull final LocalQuickFix @NotNull ... fixes) {
    int firstChildAfterAttributeStart = PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(method).getPsi().getStartOffsetInParent();
    return InspectionManager.getInstance(method.getProject()).createProblemDescriptor(
      method,
      TextRange.create(firstChildAfterAttributeStart, identifier.getTextRangeInParent().getEndOffset()),
      descriptionTemplate,
      highlightType,
      isOnTheFly,
      fixes
    );
  }

  /**
   * Two independent passes. The first inspects own non-trait methods for illegal static magic
   * methods. The second, for concrete classes and abstract classes that use traits, reports
   * abstract methods and property hooks left unimplemented, in one problem spanning the class
   * header.
   */
  protected void doCheckClass(final PhpClass clazz, boolean isOnTheFly, ProblemsHolder holder) {
    for (Method method : clazz.getOwnMethods()) {
      String name = method.getName();
      PhpClass containingClass = method.getContainingClass();
      PsiElement node = method.getNameIdentifier();
      // skip methods without a class or name identifier, old-style constructors and PHPDoc methods
      if (containingClass == null || node == null || name.equalsIgnoreCase(containingClass.getName())
          || method instanceof PhpDocMethod) {
        continue;
      }

      if (!containingClass.isTrait()) {
        PhpModifier modifier = method.getModifier();

        // static constructor, destructor or __clone
        if (method.isStatic()) {
          // Only these three magic methods, matched ignoring case, must be instance methods. Other
          // static methods are handled by the STATIC check against their supers.
          if ("__clone".equalsIgnoreCase(name) || "__construct".equalsIgnoreCase(name) || "__destruct".equalsIgnoreCase(name)) {
            String text = "__construct".equalsIgnoreCase(name)
                          ? PhpBundle.message("inspection.message.constructor.cannot.be.static")
                          : "__destruct".equalsIgnoreCase(name)
                            ? PhpBundle.message("inspection.message.destructor.cannot.be.static")
                            : PhpBundle.message("inspection.message.clone.method.cannot.be.static");
            // The replacement keeps the method's access and abstractness and only switches it to
            // dynamic. For interface methods the fix is given null instead of this modifier.
            PhpModifier newMod =
              PhpModifier.instance(modifier.getAccess(), modifier.getAbstractness(), PhpModifier.State.DYNAMIC);

            holder.registerProblem(getMethodSignatureDescriptor(method, node,
                                                                text,
                                                                ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                                isOnTheFly,
                                                                new PhpChangeMethodModifiersQuickFix(
                                                                  containingClass.isInterface() ? null : newMod)));
          }
        }
      }
    }

    boolean clazzIsAbstract = clazz.isAbstract();
    // Interfaces and traits never need implementations. Abstract classes are still examined when
    // they use traits, because getNonImplementedAbstractMethods then collects private abstract
    // trait methods for them.
    if (clazz.isInterface() || (clazzIsAbstract && !clazz.hasTraitUses()) || clazz.isTrait()) return;

    // Unimplemented property hooks are appended to the abstract methods, so both are listed in a
    // single problem.
    List<Method> abstractMethods = getNonImplementedAbstractMethods(clazz);
    abstractMethods.addAll(getNonImplementedPropertyHooks(clazz));
    if (abstractMethods.isEmpty()) return;

    StringBuilder methodList = new StringBuilder();
    // Message text, for example "method 'foo'" for one entry, or "methods 'a', 'b', 'c'" for
    // three, with separators only between names.
    if (abstractMethods.size() == 1) {
      methodList.append("method '").append(abstractMethods.get(0).getName()).append("'");
    }
    else {
      methodList.append("methods ");
      // 'method1', 'method2', ...
      Iterator<Method> methodIterator = abstractMethods.iterator();
      while (methodIterator.hasNext()) {
        Method abstractMethod = methodIterator.next();
        methodList.append("'").append(abstractMethod.getName()).append("'");
        if (methodIterator.hasNext()) {
          methodList.append(", ");
        }
      }
    }

    // The start skips leading attribute lists. The end is the implements list if there are
    // interfaces, else the extends list, else the name, else the start itself, so the whole header
    // is underlined.
    PsiElement startNode = clazz.getFirstChild();
    while (startNode instanceof PhpAttributesList) {
      startNode = PhpPsiUtil.getNextSiblingIgnoreWhitespace(startNode, true);
    }
    PsiElement endNode;
    if (clazz.getImplementedInterfaces().length > 0) {
      endNode = PsiTreeUtil.getChildOfType(clazz, ImplementsList.class);
    }
    else if (!clazz.getSuperClasses().isEmpty()) {
      endNode = PsiTreeUtil.getChildOfType(clazz, ExtendsList.class);
    }
    else if (clazz.getNameNode() != null) {
      endNode = clazz.getNameNode().getPsi();
    }
    else {
      endNode = startNode;
    }
    // The stub fix is offered only if at least one entry is a hook or a method declared outside
    // this class, because shouldAddMethodStub rejects the class's own methods.
    boolean hasMethodsToImplement = ContainerUtil.exists(abstractMethods, (abstractMethod) -> {
      return shouldAddMethodStub(abstractMethod, clazz) || abstractMethod instanceof PhpPropertyHook;
    });
    // Abstract classes get the "should implement" wording, concrete ones the general description.
    // The make-abstract fix is appended unless the class is final, and the stub fix is included
    // only on the fly.
    ProblemDescriptor descriptor = new ProblemDescriptorImpl(startNode, endNode, clazzIsAbstract
                                                                                 ? PhpBundle
                                                                                   .message("inspection.hierarchyChecks.should.implement",
                                                                                            methodList.toString())
                                                                                 : PhpBundle
                                                                                   .message("inspection.hierarchyChecks.descr",
                                                                                            methodList.toString()),
                                                             appendMakeClassAbstractQuickFix(
                                                               isOnTheFly && hasMethodsToImplement ? FIXES : LocalQuickFix.EMPTY_ARRAY,
                                                               clazz
                                                             ), ProblemHighlightType.GENERIC_ERROR_OR_WARNING, false,
                                                             null, isOnTheFly);
    holder.registerProblem(descriptor);
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {

    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Class-level checks run before the per-method super comparisons; the two do not share
        // state.
        doCheckClass(clazz, isOnTheFly, holder);

        for (Method method : clazz.getOwnMethods()) {
          String name = method.getName();
          final PhpClass containingClass = method.getContainingClass();
          final PsiElement node = method.getNameIdentifier();

          // skip methods without a class or name identifier, old-style constructors and PHPDoc methods
          if (containingClass == null || node == null || name.equalsIgnoreCase(containingClass.getName()) ||
              (method instanceof PhpDocMethod)) {
            continue;
          }

          if (!containingClass.isTrait()) {
            // Fresh for each method: each check's slot accumulates the merged problem over all
            // super methods of this one method.
            final Map<MethodCheck, MethodProblem> problemsFromSuperMethods = new HashMap<>();
            PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) -> {
              // Super methods that the current language level does not provide are skipped, but
              // the walk continues.
              if (PhpClassImpl.NOT_AVAILABLE_BY_LANGUAGE_LEVEL.value(superMethod)) {
                return true;
              }

              PhpClass superContainingClass = superMethod.getContainingClass();
              // Methods from traits are compared only from PHP 8 and only when abstract; other
              // trait methods and methods without a class are skipped.
              if (superContainingClass == null ||
                  (superContainingClass.isTrait() && (!PhpLanguageLevel.current(holder.getProject()).isAtLeast(PhpLanguageLevel.PHP800) ||
                                                      !superMethod.isAbstract()))) {
                return true;
              }

              // Built only on the fly, where messages name the super method, for example
              // "Base->foo($a)".
              final String superName = isOnTheFly ? buildSuperName(superMethod, superContainingClass) : null;

              for (MethodCheck methodCheck : getMethodChecks()) {
                // PhpDoc super methods are never checked, but their empty result is still merged,
                // so it can replace a problem from the same class in
                // chooseProblemWithApplicableStrictness.
                MethodProblem problem =
                  superMethod instanceof PhpDocMethod ? MethodProblem.empty(superContainingClass) :
                  methodCheck.findProblem(clazz, subClass, baseClass, superMethod, method, superName, node, isOnTheFly);

                final MethodProblem finalProblem =
                  chooseProblemWithApplicableStrictness(problemsFromSuperMethods.get(methodCheck), problem);
                problemsFromSuperMethods.put(methodCheck, finalProblem);
              }

              // Every other path returns true. Returning false for __construct ends the walk after
              // the first super constructor reached, so constructors are compared only with their
              // nearest super constructor.
              return !PhpLangUtil.equalsMethodNames(name, "__construct");
            });

            // Registration happens only after the walk, so each merged problem reaches the holder
            // once and dropped problems never do.
            for (MethodProblem problem : problemsFromSuperMethods.values()) {
              if (problem.myProblemRegistar != null) {
                problem.myProblemRegistar.accept(holder);
              }
            }
          }
        }
      }

      @Override
      public void visitPhpParameter(Parameter parameter) {
        // Promoted constructor parameters are fields too, so they get the same property checks.
        // The cast relies on isPromotedField being true.
        if (parameter.isPromotedField()) {
          checkField(parameter.getProject(), (PhpPromotedFieldParameterImpl)parameter);
        }
      }

      @Override
      public void visitPhpField(Field field) {
        Project project = field.getProject();
        // Both class constants and properties are checked only when the project supports typed
        // properties.
        if (!PhpLanguageFeature.TYPED_PROPERTIES.isSupported(project)) return;

        if (field instanceof PhpDocProperty) return;

        // Constants follow the covariance rule and skip the readonly, final and hook checks that
        // apply to properties.
        if (field.isConstant()) {
          checkClassConstant(project, field);
          return;
        }

        checkField(project, field);
      }

      private void checkClassConstant(Project project, Field constant) {
        PsiElement nameIdentifier = constant.getNameIdentifier();
        PhpTypeDeclaration typeDeclaration = constant.getTypeDeclaration();
        if (nameIdentifier == null) return;

        // Every path of this callback returns false, so at most the first super constant visited
        // is compared.
        PhpClassHierarchyUtils.processSuperFields(constant, (superConstant, superClass, baseClass) -> {
          PhpType superType = superConstant.getDeclaredType().global(project);
          PhpType childType = constant.getDeclaredType();
          // An untyped or mixed super constant allows any type. Otherwise the child's declared
          // type must be covariant, for example int under a super type of int|string.
          if (!superType.isEmpty() && !superType.equals(PhpType.MIXED)
              && !compatibleByCovariance(project, childType, superType).isCompatible()) {
            @InspectionMessage String message = getMessage(superConstant);
            if (message != null) {
              // The type declaration is highlighted unless it is missing or shared by a grouped
              // declaration such as const int A = 1, B = 2; in those cases the name is highlighted
              // instead.
              if (typeDeclaration != null && !isGroupedDeclarations(constant.getParentList())) {
                holder.registerProblem(typeDeclaration, message,
                                       new PhpChangeFieldTypeToMatchSuperQuickFix(constant, superType));
              }
              else {
                holder.registerProblem(nameIdentifier, message,
                                       new PhpChangeFieldTypeToMatchSuperQuickFix(constant, superType));
              }
            }
          }
          return false;
        });
      }

      private void checkField(Project project, Field field) {
        // A Ref is used because the lambda cannot assign a local variable. It is written inside
        // the walk and read once the walk is done.
        Ref<Boolean> isSuperFieldHasSetHook = new Ref<>(false);

        PhpClassHierarchyUtils.processSuperFields(field, (superField, baseClass, superClass) -> {
          // PhpDoc properties and fake renamable elements end the walk without being checked.
          if (superField instanceof PhpDocProperty || superField instanceof PhpClassImpl.MyRenamableFakePsiElement) {
            return false;
          }

          PhpType superType = superField.getDeclaredType().global(project);
          PsiElement nameIdentifier = field.getNameIdentifier();
          // A virtual super property with a set hook waives the covariance half of the invariance
          // test, and one with a get hook waives the contravariance half; with both hooks, any
          // type is accepted. Having only a set hook relaxes the test when the super field is
          // abstract.
          boolean hasSetHook = ContainerUtil.exists(superField.getPropertyHooksList(), it -> it.getHookType() == PhpPropertyHook.PhpPropertyHookType.SET);
          boolean hasGetHook = ContainerUtil.exists(superField.getPropertyHooksList(), it -> it.getHookType() == PhpPropertyHook.PhpPropertyHookType.GET);
          if (!compatibleByInvariance(
            project, field.getDeclaredType().global(project), superType, superField.isAbstract(),
            hasSetHook && !hasGetHook, superField.isVirtualProperty() && hasSetHook,
            superField.isVirtualProperty() && hasGetHook)) {
            @InspectionMessage String message = getMessage(superField);
            if (message != null) {
              PhpClassFieldsList fieldsList = field.getParentList();
              PhpTypeDeclaration typeDeclaration = field.getTypeDeclaration();
              // The name is highlighted when a non-promoted field shares its declaration with
              // others or has no type declaration; otherwise the type declaration is highlighted.
              if ((!(field instanceof PhpPromotedFieldParameterImpl) && isGroupedDeclarations(fieldsList)) || typeDeclaration == null) {
                if (nameIdentifier != null) {
                  holder.registerProblem(nameIdentifier, message,
                                         new PhpChangeFieldTypeToMatchSuperQuickFix(field, superType));
                }
              }
              else {
                holder.registerProblem(typeDeclaration, message,
                                       new PhpChangeFieldTypeToMatchSuperQuickFix(field, superType));
              }
            }
          }

          // The readonly, final, hook and trait checks all require readonly property support.
          if (PhpLanguageFeature.READONLY_PROPERTIES.isSupported(project)) {
            // A mismatch in readonly is checked only when the super field has no hooks container,
            // or when it is a promoted parameter.
            if ((!superField.hasPropertyHooksContainer() || superField instanceof PhpPromotedFieldParameterImpl)
                && (superField.isReadonly() != field.isReadonly())) {
              PsiElement readonlyKeyword = getReadonlyKeyword(field);
              @InspectionMessage String message = superField.isReadonly()
                                                  ? PhpBundle.message("inspection.message.readonly.property.non.readonly")
                                                  : PhpBundle.message("inspection.message.non.readonly.property.readonly");
              // A child that has the keyword is offered its removal, placed on the keyword, or on
              // the name for grouped non-promoted declarations. A child without the keyword is
              // offered an add-readonly fix on its name.
              if (readonlyKeyword != null) {
                if ((!(field instanceof PhpPromotedFieldParameterImpl) && isGroupedDeclarations(field.getParentList()))) {
                  if (nameIdentifier != null) {
                    holder.registerProblem(nameIdentifier, message, PhpRemoveReadonlyModifierQuickFix.INSTANCE);
                  }
                }
                else {
                  holder.registerProblem(readonlyKeyword, message, PhpRemoveReadonlyModifierQuickFix.INSTANCE);
                }
              }
              else if (nameIdentifier != null) {
                holder.registerProblem(nameIdentifier, message, PhpAddReadonlyModifierQuickFix.INSTANCE);
              }
            }

            // Overriding a final property is reported on the whole field. The fix is offered only
            // when the super field has a visibility element, and returning false skips this super
            // field's remaining checks.
            if (superField.isFinal()) {
              @InspectionMessage String descriptionTemplate = isOnTheFly ?
                                                              PhpBundle.message("inspection.message.cannot.override.final.property.1",
                                                                                superClass.getName(), superField.getName())
                                                              : PhpBundle.message("inspection.message.cannot.override.final.property");
              PsiElement modifier = FieldImpl.getVisibilityPsi(superField);
              if (modifier == null) {
                holder.registerProblem(field, descriptionTemplate);
              } else {
                holder.registerProblem(field, descriptionTemplate, LocalQuickFix.from(new PhpMakeNonFinalQuickFix(superField)));
              }
              return false;
            }

            // Each child hook whose type matches a final hook of the super field is reported, with
            // a fix that makes that super hook non-final.
            List<PhpPropertyHook> superFinalHooks = superField.getPropertyHooksList().stream().filter(Method::isFinal).toList();
            field.getPropertyHooksList().forEach(it -> {
              PhpPropertyHook superFinalHook = ContainerUtil.find(superFinalHooks, h -> h.getHookType() == it.getHookType());
              if (superFinalHook != null) {
                @InspectionMessage String descriptionTemplate = isOnTheFly ?
                                                                PhpBundle.message(
                                                                  "inspection.message.cannot.override.final.property.hook.1",
                                                                  it.getName())
                                                                : PhpBundle.message("inspection.message.cannot.override.final.property.hook");
                holder.registerProblem(it, descriptionTemplate, LocalQuickFix.from(new PhpMakeNonFinalQuickFix(superFinalHook)));
              }
            });

            // This is overwritten for each super field visited while the child is readonly, so the
            // value from the last visit is the one checked after the walk.
            if (field.isReadonly()) {
              isSuperFieldHasSetHook.set(ContainerUtil.exists(superField.getPropertyHooksList(), PhpPropertyHook.IS_SET_HOOK));
            }

            // Reported when the third class supplied by the walk is a trait and the super field
            // declares hooks; the message names the FQNs of both classes.
            if (superClass.isTrait() && superField.hasPropertyHooksContainer()) {
              @InspectionMessage String message = PhpBundle.message("inspection.php.cannot.define.the.same.hooked.property",
                                                                    superClass.getFQN(), baseClass.getFQN());
              holder.registerProblem(field, message);
            }

            // Hooks of the same type on both sides are compared through the DECLARATION method
            // check.
            registerDeclarationProblemForPropertyHooks(field, superField, superClass, isOnTheFly, holder);
          }

          return false;
        });

        // A readonly child whose super field has a set hook gets a separate problem on its
        // readonly keyword, with a fix that removes it.
        if (isSuperFieldHasSetHook.get()) {
          PsiElement readonlyKeyword = getReadonlyKeyword(field);
          if (readonlyKeyword != null) {
            holder.registerProblem(readonlyKeyword,
                                   PhpBundle.message("inspection.message.set.access.level.must.be.omitted"),
                                   PhpRemoveReadonlyModifierQuickFix.INSTANCE);
          }
        }
      }
    };
  }

  /**
   * For each hook type present on both the field and its super field, the DECLARATION check is
   * run, highlighting the child hook's name. The given class fills all three class slots, which
   * the check only uses for constructors.
   */
  public static void registerDeclarationProblemForPropertyHooks(Field field, Field superField, PhpClass clazz, boolean isOnTheFly,
                                                                ProblemsHolder holder) {
    for (PhpPropertyHook.PhpPropertyHookType type : PhpPropertyHook.PhpPropertyHookType.values()) {
      PhpPropertyHook hook = ContainerUtil.find(field.getPropertyHooksList(), it -> it.getHookType() == type);
      PhpPropertyHook superHook = ContainerUtil.find(superField.getPropertyHooksList(), it -> it.getHookType() == type);
      if (hook != null && superHook != null) {
        PsiElement identifier = hook.getNameIdentifier();
        if (identifier != null) {
          MethodProblem problem = MethodCheck.DECLARATION.findProblem(clazz, clazz, clazz, superHook, hook, superHook.getName(), identifier,
                                                                      isOnTheFly);
          if (problem.myProblemRegistar != null) {
            problem.myProblemRegistar.accept(holder);
          }
        }
      }
    }
  }

  /**
   * A promoted parameter holds readonly on itself, while a regular property gets it from the
   * modifier list of its enclosing fields list. The result is null when either the list or its
   * modifiers are absent.
   */
  @Nullable
  public static PsiElement getReadonlyKeyword(Field field) {
    if (field instanceof PhpPromotedFieldParameterImpl) {
      return FieldImpl.getReadonlyKeyword(field);
    }

    PhpClassFieldsList fieldsList = field.getParentList();
    if (fieldsList == null) return null;

    PhpModifierList modifierList = fieldsList.getModifierList();
    if (modifierList == null) return null;

    return FieldImpl.getReadonlyKeyword(modifierList);
  }

  /**
   * Only concrete non-interface classes at PHP 8.4 or above can leave hooks unimplemented. The
   * result is the abstract hooks, collected across the classes visited by processSupers, for which
   * no implementation was recorded anywhere.
   */
  public static @Unmodifiable List<PhpPropertyHook> getNonImplementedPropertyHooks(PhpClass clazz) {
    if (!PhpLanguageLevel.current(clazz.getProject()).isAtLeast(PhpLanguageLevel.PHP840) || clazz.isInterface() || clazz.isAbstract()) {
      return Collections.emptyList();
    }

    List<PhpPropertyHook> abstractHooks = new ArrayList<>();
    List<String> implementedHooks = new ArrayList<>();

    PhpClassHierarchyUtils.processSupers(clazz, true, false, curClass -> {
      Field[] ownFields = curClass.getOwnFields();
      Arrays.stream(ownFields).forEach(f -> {
        List<PhpPropertyHook> hooks = f.getPropertyHooksList();

        // Implemented hooks are recorded by name. A field without any hooks counts as implementing
        // every hook type, recorded as the field name joined by "::" to each hook type's keyword,
        // so it can match an abstract hook's name.
        abstractHooks.addAll(ContainerUtil.filter(hooks, it -> it.isAbstract()));
        implementedHooks.addAll(ContainerUtil.map(ContainerUtil.filter(hooks, it -> !it.isAbstract()), h -> h.getName()));
        if (hooks.isEmpty()) {
          for (PhpPropertyHook.PhpPropertyHookType type : PhpPropertyHook.PhpPropertyHookType.values()) {
            implementedHooks.add(f.getName() + "::" + type.keyWord);
          }
        }
      });

      return true;
    });

    // Whether a hook counts as implemented depends only on its name being recorded, regardless of
    // which class recorded it.
    return ContainerUtil.filter(abstractHooks, hook -> !implementedHooks.contains(hook.getName()));
  }

  /**
   * Collects abstract methods by name, and non-abstract method names in a case-insensitive set,
   * over the methods of the class's hierarchy. It then returns the abstract methods whose names
   * have no non-abstract implementation. A later abstract method with the same exact name replaces
   * an earlier one in the map.
   */
  @NotNull
  private static List<Method> getNonImplementedAbstractMethods(PhpClass clazz) {
    final Map<String, Method> abstractMethods = new HashMap<>();
    final Collection<String> nonAbstractMethodNames = CollectionFactory.createCaseInsensitiveStringSet();

    PhpClassHierarchyUtils.processMethods(clazz, clazz, (method, subClass, baseClass) -> {
      // An abstract method is skipped when some class with the same FQN declares it concretely, so
      // that duplicate class definitions do not produce false reports.
      if (method.isAbstract() && !isAbstractInAllMultiResolvedClasses(method)) {
        return true;
      }

      final PhpClass containingClass = method.getContainingClass();

      // excluding generated by compiler methods (such as DummyEnum::cases)
      if (containingClass != null && PhpClassImpl.isImplicitEnumFQN(containingClass.getFQN())) {
        return true;
      }

      // The name is recorded before the abstract-class exit below, so concrete methods still
      // cancel abstract ones even for abstract classes.
      if (!method.isAbstract()) {
        nonAbstractMethodNames.add(method.getName());
      }
      // For abstract classes, only private abstract methods coming from traits are collected;
      // every other inherited abstract method may stay unimplemented.
      if (clazz.isAbstract() && !(containingClass != null && containingClass.isTrait() && method.getModifier().isPrivate())) {
        // abstract class and inherited methods
        return true;
      }

      if (method.isAbstract()) {
        abstractMethods.put(method.getName(), method);
      }
      return true;
    }, false, false);

    return EntryStream.of(abstractMethods)
      .filterKeys(name -> !nonAbstractMethodNames.contains(name))
      .values()
      .collect(Collectors.toList());
  }

  /**
   * Merging rules. With no earlier problem, or a missing class, the new one wins. Two real
   * problems on different elements combine, and both get registered. When both come from the same
   * class FQN, an empty result replaces a real one. When they come from different classes, a real
   * new problem replaces the earlier one, and an empty new one keeps it.
   */
  @NotNull
  public static MethodProblem chooseProblemWithApplicableStrictness(@Nullable MethodProblem existingProblem,
                                                                    @NotNull MethodProblem newProblem) {
    if (existingProblem != null && existingProblem.myClass != null && newProblem.myClass != null) {
      // several problems for element from different classes
      if (existingProblem.myProblemRegistar != null && newProblem.myProblemRegistar != null &&
          existingProblem.myElementToHighlight != newProblem.myElementToHighlight) {
        return new MethodProblem(existingProblem.myClass, existingProblem.myElementToHighlight, holder -> {
          existingProblem.myProblemRegistar.accept(holder);
          newProblem.myProblemRegistar.accept(holder);
        });
      }

      if (PhpLangUtil.equalsClassNames(existingProblem.myClass.getFQN(), newProblem.myClass.getFQN())) {
        // choose most strict problem from the same class super methods
        return existingProblem.myProblemRegistar != null && newProblem.myProblemRegistar == null
               ? newProblem
               : existingProblem;
      }

      // choose first problem(most strict) from some supers
      return newProblem.myProblemRegistar != null ? newProblem : existingProblem;
    }

    return newProblem;
  }

  /**
   * Looks up every class sharing the containing class's FQN. It is true only if each of them
   * declares its own method of that name as abstract and not via PhpDoc. A method without a class,
   * or an empty lookup, yields true.
   */
  private static boolean isAbstractInAllMultiResolvedClasses(Method method) {
    PhpClass aClass = method.getContainingClass();
    if (aClass == null) {
      return true;
    }

    Collection<PhpClass> classes = PhpIndex.getInstance(method.getProject()).getAnyByFQN(aClass.getFQN());

    return ContainerUtil.all(classes, c -> {
      Method m = c.findOwnMethodByName(method.getName());
      return m != null && m.isAbstract() && !(m instanceof PhpDocMethod);
    });
  }

  /**
   * One check's verdict for one super method; myClass identifies the super method's class for
   * merging.
   */
  public static class MethodProblem {
    @Nullable private final PhpClass myClass;
    @Nullable private final PsiElement myElementToHighlight;
    /**
     * Null means no problem. A non-null value registers the problem when given the holder, and
     * only the visitor decides when to call it.
     */
    @Nullable public final Consumer<ProblemsHolder> myProblemRegistar;

    public MethodProblem(@Nullable PhpClass aClass,
                         @Nullable PsiElement highlight,
                         @Nullable Consumer<ProblemsHolder> registar) {
      myClass = aClass;
      myElementToHighlight = highlight;
      myProblemRegistar = registar;
    }

    public static MethodProblem empty(PhpClass classFQN) {
      return new MethodProblem(classFQN, null, null);
    }
  }

  /**
   * Only abstract constructors are compared. From PHP 7.4 that always applies; below it, only when
   * the visited class is the walk's subclass or the base is an interface. A missing class always
   * means no check.
   */
  private static boolean shouldCheckConstructor(@Nullable PhpClass clazz, @Nullable PhpClass subClass, @Nullable PhpClass baseClass,
                                                Method constructor) {
    if (clazz == null || subClass == null || baseClass == null) {
      return false;
    }

    if (constructor.isAbstract()) {
      if (PhpLanguageLevel.current(clazz.getProject()).isAtLeast(PhpLanguageLevel.PHP740)) {
        return true;
      }
      return clazz == subClass || baseClass.isInterface();
    }

    return false;
  }

  /**
   * Properties must be invariant: every member of the child type must be covariant with the super
   * type, and every member of the super type contravariant with the child. For example, child int
   * under super ?int passes covariance, but fails contravariance for the null member. The early
   * returns relax this for virtual hooked and abstract super fields.
   */
  private static boolean compatibleByInvariance(@NotNull Project project,
                                                @NotNull PhpType type,
                                                @NotNull PhpType superType,
                                                boolean isSuperFieldAbstract,
                                                boolean hasOnlySetHook,
                                                boolean covariantByHooks,
                                                boolean contravariantByHooks) {

    // A virtual super field with both get and set hooks accepts any child type.
    if (covariantByHooks && contravariantByHooks) return true;

    boolean compatibleByCovariance = streamOfTypes(type)
      .map(t -> compatibleByCovariance(project, t, superType))
      .allMatch(Compatibility::isCompatible);

    // For an abstract super field, covariance alone suffices.
    if (isSuperFieldAbstract && compatibleByCovariance) return true;

    boolean compatibleByContravariance = streamOfTypes(superType)
      .map(superT -> compatibleByContravariance(project, type, superT))
      .allMatch(Compatibility::isCompatible);

    // An abstract super field with only a set hook is satisfied by contravariance alone.
    if (isSuperFieldAbstract && compatibleByContravariance && hasOnlySetHook) return true;

    return (covariantByHooks || compatibleByCovariance) && (contravariantByHooks || compatibleByContravariance);
  }

  /**
   * Splits a union into one PhpType per member. An empty type yields a single EMPTY element, so
   * that allMatch and anyMatch still test it once instead of passing vacuously.
   */
  @NotNull
  public static StreamEx<@NotNull PhpType> streamOfTypes(@NotNull PhpType type) {
    if (type.isEmpty()) {
      return StreamEx.of(PhpType.EMPTY);
    }
    return StreamEx.of(type.getTypes())
      .map(t -> new PhpType().add(t));
  }

  /**
   * True only if the return type is compatible, or the super type is tentative, and the parameter
   * and by-reference rules in checkDeclarationsCompatibility also hold.
   */
  public static boolean areDeclarationsFullyCompatible(@NotNull Method childMethod, @NotNull Method superMethod,
                                                       @Nullable PhpClass childClass) {
    boolean returnTypeCompatible = compatibleByReturnType(childMethod.getProject(), childMethod, superMethod.getDeclaredType(), childClass).isCompatible()
                                   || hasTentativeReturnTypeAttribute(superMethod);
    return returnTypeCompatible &&
           checkDeclarationsCompatibility(superMethod, childMethod).first.isCompatible();
  }

  public static Compatibility compatibleByReturnType(@NotNull Project project, @NotNull Method childMethod, PhpType superMethodDeclaredType) {
    return compatibleByReturnType(project, childMethod, superMethodDeclaredType, null);
  }

  /**
   * Trait self types are replaced by the child class's FQN before comparing. An anonymous child
   * class using such a type is accepted outright, because it has no FQN usable for the comparison.
   */
  public static Compatibility compatibleByReturnType(@NotNull Project project, @NotNull Method method,
                                                     PhpType superMethodDeclaredType,
                                                     @Nullable PhpClass childClass) {
    PhpReturnType childReturnType = (PhpReturnType)method.getTypeDeclaration();
    PhpType type = childReturnType != null ?
                   childReturnType.getType() : PhpType.EMPTY;

    if (childClass != null) {
      if (childClass.isAnonymous()
          && ContainerUtil.exists(type.getTypes(), t -> PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.isSigned(t))) {
        return Compatibility.COMPATIBLE;
      }
      type = type.map((s) -> PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.isSigned(s) ?
                              childClass.getFQN() :
                              s);
    }

    return getCompatibility(project, method, superMethodDeclaredType, type);
  }

  /**
   * An empty child type is compatible only with an empty super type. Otherwise it gets an
   * add-return-type fix, built at the newest known language level when a hint can be produced. A
   * typed child is split per member, and only the failing members are kept.
   */
  public static Compatibility getCompatibility(@NotNull Project project, @NotNull Method method, PhpType superMethodDeclaredType, PhpType childType) {
    PhpReturnType childReturnType = (PhpReturnType)method.getTypeDeclaration();

    if (childType.isEmpty()) {
      if (superMethodDeclaredType.isEmpty()) {
        return Compatibility.COMPATIBLE;
      }

      final PhpLanguageLevel maxLanguageLevel = ArrayUtil.getLastElement(PhpLanguageLevel.values());
      final String hint = PhpMissingReturnTypeInspection.createTypeHint(maxLanguageLevel, method, superMethodDeclaredType);
      return StringUtil.isNotEmpty(hint)
             ? Compatibility.NON_COMPATIBLE.withFixes(new PhpMissingReturnTypeInspection.PhpAddReturnTypeQuickFix(maxLanguageLevel, hint,
                                                                                                                  superMethodDeclaredType))
             : Compatibility.NON_COMPATIBLE;
    }

    Map<PhpType, Compatibility> referenceCompatibilityMap = streamOfTypes(childType)
      .mapToEntry(t -> compatibleByReturnType(project, superMethodDeclaredType, t))
      .filterValues(Predicate.not(Compatibility::isCompatible))
      .toMap();

    // No failing member means the whole return type is compatible.
    if (referenceCompatibilityMap.isEmpty()) {
      return Compatibility.COMPATIBLE;
    }

    // Without a return type element there is nothing to attach fixes or per-member highlights to,
    // so a plain failure is returned.
    if (childReturnType == null) {
      return Compatibility.NON_COMPATIBLE;
    }

    // A single class reference or an intersection is reported as a whole, using the first failing
    // member's verdict. Unions are reported per failing member through
    // createUnionTypeCompatibility.
    boolean standaloneTypeDeclaration = childReturnType.getClassReferences().size() == 1 || childReturnType.isIntersection();
    PhpChangeReturnTypeQuickFix changeReturnTypeFix = new PhpChangeReturnTypeQuickFix(project, childType, superMethodDeclaredType);
    if (standaloneTypeDeclaration) {
      return ContainerUtil.getFirstItem(referenceCompatibilityMap.values())
        .withFixes(changeReturnTypeFix);
    }

    return Compatibility.createUnionTypeCompatibility(referenceCompatibilityMap, childReturnType, changeReturnTypeFix);
  }

  /**
   * Checks one child member against the super return type. Mixed accepts anything but void. A
   * nullable child fails against a non-nullable typed super. An untyped super accepts anything,
   * and never is always accepted. Otherwise covariance decides, with special handling when the
   * super type includes static.
   */
  private static Compatibility compatibleByReturnType(Project project, PhpType superMethodReturnType, PhpType child) {
    boolean nullable = child.isNullable();
    PhpType superType = superMethodReturnType.global(project);

    if (superType.equals(PhpType.MIXED)) {
      return child.equals(PhpType.VOID) ? Compatibility.NON_COMPATIBLE : Compatibility.COMPATIBLE;
    }

    // This runs before the empty-super check, but it requires a non-empty super type, so an
    // untyped super still accepts nullable children.
    if (nullable && !superType.isEmpty() && !superType.isNullable()) {
      return Compatibility.NON_COMPATIBLE;
    }

    if (superType.isEmpty()) {
      return Compatibility.COMPATIBLE;
    }

    if (child.equals(PhpType.NEVER))
      return Compatibility.COMPATIBLE;

    PhpType childType = child.global(project);
    // When the super type includes static, a child is accepted if it also returns static, or if it
    // is covariant with the super type once static is removed. For example, super static|Base
    // accepts a child returning Sub.
    if (hasStaticReference(superMethodReturnType)) {
      PhpType superTypeWithoutStatic = superMethodReturnType
        .filterOut(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned)
        .global(project);

      // Return types static must be covariant to static of super class
      // `static` in super class ~ `static|SubClass`
      return child.getTypes()
                 .stream()
                 .anyMatch(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned)
             || compatibleByCovariance(project, childType, superTypeWithoutStatic).isCompatible()
             ? Compatibility.COMPATIBLE
             : Compatibility.NON_COMPATIBLE;
    }

    return compatibleByCovariance(project, childType, superType);
  }

  private static boolean hasStaticReference(PhpType superTypeUnresolved) {
    return superTypeUnresolved.getTypes().stream().anyMatch(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned);
  }

  /**
   * Offers one change-modifier fix per access level whose level is at or above the super method's.
   * Each fix copies the method's current modifier with only the access replaced.
   */
  private static LocalQuickFix @NotNull [] getAccessFixes(PhpModifier currentMethodModifier, PhpModifier.Access superMethodAccess) {
    return StreamEx.of(PhpModifier.Access.values())
      .filter(access -> access.getLevel() >= superMethodAccess.getLevel())
      .map(targetAccess -> new PhpChangeMethodModifiersQuickFix(currentMethodModifier.copy(targetAccess)))
      .toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  /**
   * A final class cannot be made abstract, so that fix is left out for it.
   */
  private static LocalQuickFix @NotNull [] appendMakeClassAbstractQuickFix(@NotNull LocalQuickFix @NotNull [] fixes,
                                                                           @NotNull PhpClass clazz) {
    if (clazz.isFinal()) {
      return fixes;
    }
    return ArrayUtil.append(fixes, new PhpMakeClassAbstractQuickFix(clazz.getName()));
  }

  /**
   * A compatibility verdict plus its fixes. The language-level variants are incompatible at the
   * current level, but their registration adds the level from which the code is allowed and a
   * switch-level fix.
   */
  public static class Compatibility {
    private static final Compatibility COMPATIBLE = new Compatibility(true, null);
    private static final Compatibility NON_COMPATIBLE = new Compatibility(false, null);
    private static final Compatibility COMPATIBLE_IN_72 =
      new Compatibility(false, PhpLanguageLevel.PHP720, PhpSwitchLanguageLevelQuickFix.getInstance(PhpLanguageLevel.PHP720));
    private static final Compatibility COMPATIBLE_IN_74 =
      new Compatibility(false, PhpLanguageLevel.PHP740, PhpSwitchLanguageLevelQuickFix.getInstance(PhpLanguageLevel.PHP740));

    protected final LocalQuickFix[] myFixes;
    private final boolean myCompatible;
    @Nullable private final PhpLanguageLevel myCompatibleLanguageLevel;

    private Compatibility(boolean compatible, @Nullable PhpLanguageLevel languageLevel, @NotNull LocalQuickFix @NotNull ... fixes) {
      myCompatible = compatible;
      myCompatibleLanguageLevel = languageLevel;
      myFixes = fixes;
    }

    /**
     * Returns a new instance, so the shared constants are never modified; for example,
     * NON_COMPATIBLE.withFixes(...) leaves NON_COMPATIBLE itself without fixes.
     */
    public Compatibility withFixes(@NotNull LocalQuickFix @NotNull ... fixes) {
      return new Compatibility(myCompatible, myCompatibleLanguageLevel, ArrayUtil.mergeArrays(myFixes, fixes));
    }

    public boolean isCompatible() {
      return myCompatible;
    }

    /**
     * Merges the descriptor's fixes with this verdict's own. With a language level set, the
     * message is wrapped with that level's name, and the overload used takes no highlight type.
     * Otherwise the descriptor's highlight type and range are kept.
     */
    public void registerProblem(ProblemsHolder holder, ProblemDescriptor descriptor) {
      LocalQuickFix[] fixes = ArrayUtil.mergeArrays((LocalQuickFix[])descriptor.getFixes(), myFixes);

      if (myCompatibleLanguageLevel != null) {
        holder.registerProblem(
          descriptor.getPsiElement(),
          descriptor.getTextRangeInElement(),
          PhpBundle.message("inspection.message.from.php.this.allowed", descriptor.getDescriptionTemplate(),
                                  myCompatibleLanguageLevel.getPresentableName()),
          fixes
        );
      }
      else {
        holder.registerProblem(descriptor.getPsiElement(), descriptor.getDescriptionTemplate(),
                               descriptor.getHighlightType(), descriptor.getTextRangeInElement(), fixes);
      }
    }

    /**
     * A union verdict that reports each failing member on its own type reference. Members whose
     * reference cannot be found are skipped. Each registration goes through that member's own
     * Compatibility, so level-specific wording is preserved.
     */
    private static Compatibility createUnionTypeCompatibility(
      Map<PhpType, Compatibility> nonCompatibleReferences,
      @NotNull PhpTypeDeclaration typeDeclaration,
      @NotNull PhpChangeReturnTypeQuickFix changeReturnTypeFix) {
      return new Compatibility(false, null) {
        @Override
        public void registerProblem(ProblemsHolder holder, ProblemDescriptor descriptor) {
          InspectionManager manager = InspectionManager.getInstance(holder.getProject());
          for (Map.Entry<PhpType, Compatibility> e : nonCompatibleReferences.entrySet()) {
            PsiElement element = findElementToHighlight(typeDeclaration, e.getKey());
            if (element == null) {
              continue;
            }

            // Each member gets a fix removing it from the union; the change-return-type fix is
            // added only where union types are supported.
            LocalQuickFix[] fixes = ArrayUtil.append((LocalQuickFix[])descriptor.getFixes(),
                                                     LocalQuickFix.from(new PhpRemoveClassReferenceFromTypeDeclaration(element)));
            if (PhpLanguageFeature.UNION_TYPES.isSupported(holder.getProject())) {
              fixes = ArrayUtil.append(fixes, changeReturnTypeFix);
            }
            e.getValue().registerProblem(holder,
                                         manager.createProblemDescriptor(element, descriptor.getDescriptionTemplate(),
                                                                         holder.isOnTheFly(),
                                                                         fixes,
                                                                         descriptor.getHighlightType()));
          }
        }
      };
    }

    /**
     * Intersection members are matched against reference groups by the group's type; any other
     * member is matched against single class references by resolved local type. Null is returned
     * when nothing matches.
     */
    private static PsiElement findElementToHighlight(@NotNull PhpTypeDeclaration typeDeclaration, PhpType type) {
      if (type.hasIntersectionType()) {
        return ContainerUtil.find(PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration),
                                  e -> PhpTypeDeclarationImpl.getTypeDeclarationPartType(e).equals(type));
      }

      return ContainerUtil.find(typeDeclaration.getClassReferences(), ref -> ref.resolveLocalType().equals(type));
    }
  }

  private static class PhpRemoveClassReferenceFromTypeDeclaration extends PsiUpdateModCommandAction<PsiElement> {
    private final String myElementText;

    protected PhpRemoveClassReferenceFromTypeDeclaration(@NotNull PsiElement element) {
      super(element);
      // The text is captured now so that the fix name stays stable even if the element later
      // changes.
      myElementText = element.getText();
    }

    @Override
    public @IntentionName @NotNull String getFamilyName() {
      return PhpBundle.message("annotator.fix.remove", myElementText);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The | operator token type is passed along so that the union separator is handled together
      // with the removed reference.
      PhpCodeEditUtil.removeStatementWithDelivery(element, PhpTokenTypes.opBIT_OR);
    }
  }

  public static final class PhpAppendNonCompatibleClassReferencesToParameterQuickFix extends PsiUpdateModCommandQuickFix {
    private final PhpType myNonCompatibleType;
    private final String myNonCompatibleTypePresentation;

    /**
     * The failing super types are merged into one PhpType. The label joins their short names with
     * "|", for example "A|B".
     */
    private PhpAppendNonCompatibleClassReferencesToParameterQuickFix(Set<PhpType> nonCompatibleTypes) {
      myNonCompatibleType = nonCompatibleTypes
        .stream()
        .reduce(new PhpType(), (type, type2) -> type.add(type2));

      myNonCompatibleTypePresentation = StreamEx.of(myNonCompatibleType.getTypes())
        .map(PhpLangUtil::toShortName)
        .joining("|");
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      if (myNonCompatibleType.equals(PhpType.MIXED))
        return PhpBundle.message("intention.family.name.change.to.mixed");

      return PhpBundle.message("intention.family.name.append", myNonCompatibleTypePresentation);
    }

    /**
     * Finds the enclosing parameter's type declaration, which is asserted to exist. Mixed replaces
     * the whole declaration; any other type has each of its members added. A ?T declaration is
     * then rewritten to carry an explicit null member, since the ? notation cannot combine with a
     * union.
     */
    public static void appendNonCompatibleClassReferencesToParameter(PsiElement element, PhpType nonCompatibleTypes) {
      Parameter parameter = PhpPsiUtil.getParentOfClass(element, false, Parameter.class);
      PhpTypeDeclarationImpl typeDeclaration = (PhpTypeDeclarationImpl)PhpPsiUtil.getChildByCondition(
        parameter, PhpTypeDeclaration.class::isInstance);
      assert typeDeclaration != null;

      if (nonCompatibleTypes.equals(PhpType.MIXED)) {
        typeDeclaration.update(PhpType.MIXED);
        return;
      }

      for (String type : nonCompatibleTypes.getTypes()) {
        typeDeclaration.addTypeReference(type);
      }

      if (typeDeclaration.isNullable() && typeDeclaration.findNullReference() == null) {
        PhpAnnotatorVisitor.PhpReplaceNullableNotationWithNullAsPartOfUnionType.replaceNullableNotationWithNullReference(
          typeDeclaration, typeDeclaration.getFirstChild());
      }
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      appendNonCompatibleClassReferencesToParameter(element, myNonCompatibleType);
    }
  }

  private static class PhpRemoveReadonlyModifierQuickFix extends PsiUpdateModCommandQuickFix {
    private static final PhpRemoveReadonlyModifierQuickFix INSTANCE = new PhpRemoveReadonlyModifierQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.readonly.modifier");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is either the readonly keyword or a field name. A promoted parameter loses its
      // keyword directly.
      PsiElement parent = element.getParent();
      if (parent instanceof PhpPromotedFieldParameterImpl) {
        PsiElement keyword = getReadonlyKeyword((Field)parent);
        assert keyword != null;
        keyword.delete();
      }
      else if (parent instanceof Field) {
        // For a field in a list, the field is moved into a copied single-field list whose readonly
        // is deleted; that list is placed after the original, and the field is then removed from
        // the original.
        PhpClassFieldsList fieldsList = ((Field)parent).getParentList();
        assert fieldsList != null;

        PhpClassFieldsList copyList = FieldImpl.copyListWithSingleField((Field)parent, fieldsList);
        Field copyField = ContainerUtil.getFirstItem(copyList.getFields());
        PsiElement readonlyKeyword = getReadonlyKeyword(copyField);
        assert readonlyKeyword != null;
        readonlyKeyword.delete();

        fieldsList.getParent().addAfter(copyList, fieldsList);
        PhpMoveClassMemberBase.removeFieldWithPhpDoc((Field)parent);
      }
      else {
        // Here the element is the keyword itself, registered on a non-grouped property, so
        // deleting it removes the modifier.
        element.delete();
      }
    }
  }

  public static class PhpAddReadonlyModifierQuickFix extends PsiUpdateModCommandQuickFix {
    public static final PhpAddReadonlyModifierQuickFix INSTANCE = new PhpAddReadonlyModifierQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.readonly.modifier");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The fix is registered on a field's name, so the element's parent is asserted to be a
      // field.
      Field field = ObjectUtils.tryCast(element.getParent(), Field.class);
      assert field != null;

      PhpClassFieldsList fieldsList = field.getParentList();
      // A field declared with others is split out first, so that readonly applies only to it. A
      // promoted parameter gets the keyword before its type or name. A lone property gets it in
      // its modifier list.
      if (isGroupedDeclarations(fieldsList)) {
        PhpClassFieldsList copyFieldsList = FieldImpl.copyListWithSingleField(field, fieldsList);

        insertReadonlyModifier(project, copyFieldsList);
        fieldsList.getParent().addAfter(copyFieldsList, fieldsList);
        PhpMoveClassMemberBase.removeFieldWithPhpDoc(field);
      }
      else if (field instanceof PhpPromotedFieldParameterImpl) {
        PhpTypeDeclaration declaration = field.getTypeDeclaration();
        field.addBefore(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "readonly"),
                        declaration == null ? field.getNameIdentifier() : declaration);
      }
      else {
        assert fieldsList != null;
        insertReadonlyModifier(project, fieldsList);
      }
    }

    /**
     * Appends a whitespace and then the keyword to the end of the modifier list.
     */
    private static void insertReadonlyModifier(@NotNull Project project, @NotNull PhpClassFieldsList copyFieldsList) {
      PhpModifierList modifierList = copyFieldsList.getModifierList();
      assert modifierList != null;
      modifierList.add(PhpPsiElementFactory.createWhiteSpace(project));
      modifierList.add(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "readonly"));
    }
  }

  public static class PhpAddReturnByReferenceQuickFix
    extends PsiUpdateModCommandAction<Function> {
    public PhpAddReturnByReferenceQuickFix(@NotNull Function function) {
      super(function);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.make.function.return.by.reference");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull Function function, @NotNull ModPsiUpdater updater) {
      PsiElement identifier = function.getNameIdentifier();
      if (identifier == null) return;
      // Inserts the & token before the name, turning the function into a return-by-reference one,
      // as the super method requires.
      function.addBefore(PhpPsiElementFactory.createBitAnd(context.project()), identifier);
    }
  }

  private static class PhpAddMissingParamsQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * Computed lazily, so parameter lookup happens only when the fix is applied or previewed; the
     * values are reached through smart pointers.
     */
    @FileModifier.SafeFieldForPreview
    private final LazyInitializer.LazyValue<MissingParameters> myMissingParameters;

    protected PhpAddMissingParamsQuickFix(LazyInitializer.LazyValue<MissingParameters> missingParameters) {
      myMissingParameters = missingParameters;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.missing.parameters");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      Function function = ObjectUtils.tryCast(element, Function.class);
      if (function == null) return;

      Parameter[] existingParams = function.getParameters();

      MissingParameters missingParameters = myMissingParameters.get();

      // Final order: missing leading parameters, then the existing ones, then missing trailing
      // ones. This list is handed to the change-signature processor.
      List<PhpParameterInfo> newParameters = new ArrayList<>(missingParameters.atBeginning());

      Arrays.stream(existingParams).map(param -> new PhpParameterInfo(-1, param)).forEach(newParameters::add);
      newParameters.addAll(missingParameters.atEnd());

      PhpMethodDescriptor methodDescriptor = new PhpMethodDescriptor(function);
      PhpChangeInfo info = new PhpChangeInfo(methodDescriptor, newParameters.toArray(new PhpParameterInfo[0]),
                                             methodDescriptor.getVisibility(), methodDescriptor.getName(),
                                             methodDescriptor.getReturnTypeText(), null, false, true);
      PhpChangeSignatureUsageProcessor.processFunctionDeclaration(info, function);
    }

    /**
     * Tries to see the child's parameters as a contiguous run of the super's parameters, matched
     * by name at both ends. For example, super ($a, $b, $c, $d) with child ($b, $c) has first
     * index 1 and last index 2. Since the span length 2 equals the child's count, $a is prepended
     * and $d appended.
     */
    private static @Nullable LazyInitializer.LazyValue<MissingParameters> calculateMissingParameters(@NotNull Function method,
                                                                                                     @NotNull Function superMethod) {
      Parameter[] parameters = method.getParameters();
      Parameter[] superParameters = superMethod.getParameters();

      int paramsLen = parameters.length;
      int superParamsLen = superParameters.length;
      List<SmartPsiElementPointer<Parameter>> superParameterPointers =
        ContainerUtil.map(superParameters, p -> SmartPointerManager.getInstance(method.getProject()).createSmartPsiElementPointer(p));

      // A child with no parameters gets every super parameter appended.
      if (paramsLen == 0) {
        return LazyInitializer.create(() -> new MissingParameters(Collections.emptyList(),
                                                                  takeSuperParameters(superParameterPointers, paramsLen,
                                                                                      superParamsLen)));
      }

      Parameter firstParameter = parameters[0];
      Parameter lastParameter = parameters[paramsLen - 1];

      // A trailing variadic parameter cannot be placed inside a run, so no fix is offered for it.
      if (lastParameter.isVariadic()) {
        return null;
      }

      int indexOfFirstParameter = (int)StreamEx.of(superParameters).indexOf(p -> p.getName().equals(firstParameter.getName())).orElse(-1);
      if (indexOfFirstParameter == -1) {
        return null;
      }
      int indexOfLastParameter = (int)StreamEx.of(superParameters).indexOf(p -> p.getName().equals(lastParameter.getName())).orElse(-1);
      if (indexOfLastParameter == -1) {
        return null;
      }

      // A span that does not equal the child's parameter count means reordered or extra
      // parameters, which this fix does not handle.
      int indexLen = indexOfLastParameter - indexOfFirstParameter + 1;
      if (indexLen != paramsLen) {
        return null;
      }

      // Only reachable for a single parameter equal to the super's last one; all earlier super
      // parameters are prepended.
      if (indexOfFirstParameter == superParamsLen - 1) {
        return LazyInitializer.create(() -> new MissingParameters(takeSuperParameters(superParameterPointers, 0, superParamsLen - 1),
                                                                  Collections.emptyList()));
      }
      else if (indexOfFirstParameter == 0) {
        return LazyInitializer.create(() -> new MissingParameters(Collections.emptyList(),
                                                                  takeSuperParameters(superParameterPointers, paramsLen, superParamsLen)));
      }
      else {
        return LazyInitializer.create(() -> new MissingParameters(takeSuperParameters(superParameterPointers, 0, indexOfFirstParameter),
                                                                  takeSuperParameters(superParameterPointers, indexOfLastParameter + 1,
                                                                                      superParamsLen)));
      }
    }

    /**
     * Dereferences the pointers in the given range, dropping any whose element no longer exists,
     * and wraps each remaining parameter for the signature change.
     */
    private static @NotNull List<PhpParameterInfo> takeSuperParameters(List<SmartPsiElementPointer<Parameter>> superParameters,
                                                                       int startInclusive, int endExclusive) {
      return IntStream.range(startInclusive, endExclusive).mapToObj(i -> superParameters.get(i).getElement()).filter(Objects::nonNull)
        .map(element -> new PhpParameterInfo(-1, element)).toList();
    }

    record MissingParameters(@NotNull List<PhpParameterInfo> atBeginning,
                             @NotNull List<PhpParameterInfo> atEnd) {
    }
  }

  /**
   * Stubs are generated only for methods inherited from elsewhere; hooks and the class's own
   * abstract methods are excluded.
   */
  public static boolean shouldAddMethodStub(@NotNull Method abstractMethod, @NotNull PhpClass klass) {
    return abstractMethod.getContainingClass() != klass && !(abstractMethod instanceof PhpPropertyHook);
  }

  public static boolean hasTentativeReturnTypeAttribute(@NotNull Method method) {
    return !method.getAttributes(TENTATIVE_TYPE_ATTRIBUTE_FQN).isEmpty();
  }

  /**
   * Checks whether the child type may stand where the super type is expected. An empty child fails
   * against a typed super. Any member equal to the child, directly or after alias unwrapping,
   * passes. Incomplete types fail. A nullable child fails against a non-nullable, non-mixed super.
   * Iterable and class-hierarchy matches pass fully only at 7.2 and 7.4 respectively.
   */
  private static Compatibility compatibleByCovariance(Project project, PhpType type, PhpType superType) {
    if (type.isEmpty() && !superType.isEmpty()) {
      return Compatibility.NON_COMPATIBLE;
    }

    if (streamOfTypes(superType).anyMatch(superT -> typeSuperCompatible(type, superT, project))) {
      return Compatibility.COMPATIBLE;
    }

    // This runs after the exact-match test, so unresolved types can still match by equality, but
    // nothing more.
    if (!type.isComplete() || !superType.isComplete()) {
      return Compatibility.NON_COMPATIBLE;
    }

    if (!superType.isNullable() && !superType.equals(PhpType.MIXED) && type.isNullable()) {
      return Compatibility.NON_COMPATIBLE;
    }

    if (compatibleByIterable(type, superType)) {
      return PhpLanguageFeature.ITERABLE_TYPE_HINT.isSupported(project)
             ? Compatibility.COMPATIBLE
             : Compatibility.COMPATIBLE_IN_72;
    }

    if (isCompatibleByCovariance(project, superType, type)) {
      return PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP740)
             ? Compatibility.COMPATIBLE
             : Compatibility.COMPATIBLE_IN_74;
    }
    return Compatibility.NON_COMPATIBLE;
  }

  /**
   * True as soon as any pair of members matches: equal names ignoring case, false or true under
   * bool, any non-primitive under object, or a class found as a subtype through the index.
   */
  private static boolean isCompatibleByCovariance(@NotNull Project project,
                                                  @NotNull PhpType superType,
                                                  @NotNull PhpType type) {
    PhpIndex index = PhpIndex.getInstance(project);
    for (String t : type.getTypes()) {
      for (String superT : superType.getTypes()) {
        if (superT.equalsIgnoreCase(t) ||
            superT.equalsIgnoreCase("\\bool") && t.equalsIgnoreCase("\\false") ||
            superT.equalsIgnoreCase("\\bool") && t.equalsIgnoreCase("\\true") ||
            "\\object".equalsIgnoreCase(superT) && !PhpType.isPrimitiveType(t) ||
            PhpType.findSuper(superT, t, index)
        ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Array or Traversable are accepted where iterable is expected. Conversely, a super type
   * containing both array and Traversable accepts iterable.
   */
  private static boolean compatibleByIterable(@NotNull PhpType type, @NotNull PhpType superType) {
    if ((PhpType.intersects(type, PhpType.ARRAY) || PhpType.intersects(type, PhpType.TRAVERSABLE)) &&
        PhpType.intersects(superType, PhpType.ITERABLE)
    ) {
      return true;
    }

    return PhpType.intersects(superType, PhpType.ARRAY) && PhpType.intersects(superType, PhpType.TRAVERSABLE)
           && PhpType.intersects(type, PhpType.ITERABLE);
  }

  @Nullable
  @InspectionMessage
  private static String getMessage(@NotNull Field superField) {
    PhpClass containingClass = superField.getContainingClass();
    if (containingClass == null) return null;

    String fqn = containingClass.getFQN();
    PhpType superType = superField.getDeclaredType().global(superField.getProject());
    if (superType.isEmpty()) {
      return PhpBundle.message("inspection.hierarchyChecks.field.type.redeclaration.must.not.be.defined", fqn);
    }

    return PhpBundle.message("inspection.hierarchyChecks.field.type.redeclaration.match.super.type", superType,
                             fqn);
  }

  public static boolean isGroupedDeclarations(@Nullable PhpClassFieldsList fieldsList) {
    // True for a declaration holding more than one field, for example public int $a, $b;
    return fieldsList != null && fieldsList.getFields().size() > 1;
  }

  @NotNull
  public static String buildSuperName(@NotNull Method superMethod, @NotNull PhpClass superContainingClass) {
    // Produces a label such as "Base->foo($x)", using "::" instead of "->" for static methods.
    return PhpPresentationUtil.formatParameters(
      new StringBuilder().append(superContainingClass.getName())
        .append(superMethod.isStatic() ? "::" : "->")
        .append(superMethod.getName()), superMethod.getParameters()
    ).toString();
  }

  /**
   * Returns the verdict and, when one can be named, the parameter to highlight. A missing
   * by-reference return fails first, with an add-& fix. The remaining rules compare parameters
   * position by position, then the extra trailing ones on either side.
   */
  @NotNull
  public static Pair<Compatibility, Parameter> checkDeclarationsCompatibility(Method superMethod, Method method) {
    if (superMethod.isReturningByReference() && !method.isReturningByReference()) {
      return new Pair<>(Compatibility.NON_COMPATIBLE.withFixes(LocalQuickFix.from(new PhpAddReturnByReferenceQuickFix(method))), null);
    }

    // property hooks are compatible unless both sides declare parameters
    if ((superMethod.getParameters().length != 0 && method.getParameters().length != 0) || !(method instanceof PhpPropertyHook)) {
      Parameter[] parameters = method.getParameters();
      Parameter[] superParameters = superMethod.getParameters();

      PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(method.getProject()).getLanguageLevel();

      int paramsLen = parameters.length;
      int superParamsLen = superParameters.length;
      final boolean lastSuperVariadic = superParamsLen > 0 && superParameters[superParamsLen - 1].isVariadic();
      final boolean lastVariadic = paramsLen > 0 && parameters[paramsLen - 1].isVariadic();
      // From PHP 8, a variadic last parameter on either side allows fewer parameters; below 8, or
      // without variadics, fewer parameters is always checked.
      final boolean checkIfLessParameters = !level.isAtLeast(PhpLanguageLevel.PHP800) || (!lastVariadic && !lastSuperVariadic);

      // the method declares fewer parameters than the super method
      if ((paramsLen == 0 && superParamsLen != 0) || (paramsLen < superParamsLen && checkIfLessParameters)) {
        // Reached at PHP 8 with a variadic only when the child declares no parameters at all, for
        // example super f($a, ...$r) with child f(). That case fails without a fix.
        if (level.isAtLeast(PhpLanguageLevel.PHP800) && (lastVariadic || lastSuperVariadic)) {
          return new Pair<>(Compatibility.NON_COMPATIBLE, null);
        }

        LazyInitializer.LazyValue<PhpAddMissingParamsQuickFix.MissingParameters> params =
        PhpAddMissingParamsQuickFix.calculateMissingParameters(method, superMethod);
        // The add-parameters fix is attached only when the missing parameters could be placed
        // unambiguously.
        return params == null
               ? new Pair<>(Compatibility.NON_COMPATIBLE, null)
               : new Pair<>(Compatibility.NON_COMPATIBLE.withFixes(new PhpAddMissingParamsQuickFix(params)), null);
      }

      int minParamsLen = Math.min(superParamsLen, paramsLen);

      for (int i = 0; i < minParamsLen; i++) {
        Parameter superParameter = superParameters[i];
        Parameter parameter = parameters[i];

        // Unnamed parameters cannot be compared or highlighted, so they fail without an element.
        if (parameter.getName().isEmpty() || superParameter.getName().isEmpty()) {
          return new Pair<>(Compatibility.NON_COMPATIBLE, null);
        }

        if (parameter.isPassByRef() != superParameter.isPassByRef()) {
          return new Pair<>(Compatibility.NON_COMPATIBLE, parameter);
        }

        // A child may make a parameter optional, but not required when the super's is optional.
        if (superParameter.isOptional() && !parameter.isOptional()) {
          return new Pair<>(Compatibility.NON_COMPATIBLE, parameter);
        }

        Compatibility compatibilityByType = compatibleByType(parameter, superParameter);
        if (!compatibilityByType.isCompatible()) {
          return new Pair<>(compatibilityByType, parameter);
        }
      }

      // The super method has parameters here, so the early fewer-parameters branch guarantees the
      // child has at least one and the index below is valid.
      if (lastSuperVariadic) {
        Parameter lastParameter = parameters[paramsLen - 1];
        if (!lastParameter.isVariadic()) {
          return new Pair<>(Compatibility.NON_COMPATIBLE, lastParameter.getName().isEmpty() ? null : lastParameter);
        }
      }

      int maxParamsLen = Math.max(superParamsLen, paramsLen);

      // Extra child parameters must be optional or variadic, and typed compatibly with a trailing
      // super variadic when there is one. Extra super parameters must be absorbed by a trailing
      // child variadic whose type accepts each of them.
      for (int i = minParamsLen; i < maxParamsLen; i++) {
        if (i < paramsLen) {
          Parameter parameter = parameters[i];

          if (parameter.getName().isEmpty()) {
            return new Pair<>(Compatibility.NON_COMPATIBLE, null);
          }
          if (lastSuperVariadic) {
            Compatibility compatibleByType = compatibleByType(parameter, superParameters[superParamsLen - 1]);
            if (!compatibleByType.isCompatible()) {
              return new Pair<>(compatibleByType, parameter);
            }
          }
          if (!parameter.isOptional() && !parameter.isVariadic()) {
            return new Pair<>(Compatibility.NON_COMPATIBLE, parameter);
          }
        }
        else {
          Parameter lastParameter = parameters[paramsLen - 1];

          if (!lastParameter.isVariadic()) {
            return new Pair<>(Compatibility.NON_COMPATIBLE, null);
          }

          Compatibility compatibleByType = compatibleByType(lastParameter, superParameters[i]);
          if (!compatibleByType.isCompatible()) {
            return new Pair<>(compatibleByType, lastParameter);
          }
        }
      }
    }

    return new Pair<>(Compatibility.COMPATIBLE, null);
  }

  /**
   * Checks that the child parameter accepts every type the super one does. A child type containing
   * mixed accepts everything. Otherwise, the null implied by a null default is dropped from the
   * child type unless the conditions below keep it.
   */
  private static Compatibility compatibleByType(@NotNull Parameter parameter, @NotNull Parameter superParameter) {
    PhpType superType = getParameterType(superParameter);
    PhpType type = getParameterType(parameter);

    if (PhpType.intersects(PhpType.MIXED, type)) {
      return Compatibility.COMPATIBLE;
    }

    // decide whether the null implied by a null default value stays part of the type
    PhpType typeDefaultNullAware;
    // Null is dropped only when the child's declared type is not exactly null and either the super
    // type lacks null, or the child is untyped with a null default while the super is typed
    // nullable. For example, super f(?A $a) with child f($a = null) leaves the child empty, which
    // is accepted from 7.2.
    if (PhpType.intersects(PhpType.NULL, superType) &&
        (
          !parameter.getDeclaredType().isEmpty()
          || superParameter.getDeclaredType().isEmpty()
          || !superType.isNullable()
          || !PhpType.NULL.equals(((ParameterImpl)parameter).getDefaultValueType())
        ) ||
        PhpType.NULL.equals(parameter.getDeclaredType())
    ) {
      typeDefaultNullAware = type;
    }
    else {
      typeDefaultNullAware = type.filterNull();
    }

    boolean variadic = parameter.isVariadic();
    boolean superVariadic = superParameter.isVariadic();

    PhpLanguageLevel level = PhpLanguageLevel.current(parameter.getProject());
    // A mismatch in variadic-ness fails unless the child has a default value, or the child is the
    // variadic one at PHP 8 or above.
    if (variadic != superVariadic) {
      if (parameter.getDefaultValue() == null && (!variadic || !level.isAtLeast(PhpLanguageLevel.PHP800))) {
        return Compatibility.NON_COMPATIBLE;
      }
    }

    // An untyped child parameter widens a typed super one, which is allowed from 7.2. A typed
    // child parameter cannot narrow an untyped super one.
    if (typeDefaultNullAware.isEmpty() != superType.isEmpty()) {
      if (typeDefaultNullAware.isEmpty() && !superType.isEmpty()) {
        return level.isAtLeast(PhpLanguageLevel.PHP720) ? Compatibility.COMPATIBLE : Compatibility.COMPATIBLE_IN_72;
      }

      return Compatibility.NON_COMPATIBLE;
    }

    // Each super member must be accepted by the child type; the members that are not become the
    // keys for the append fix.
    Map<PhpType, Compatibility> nonCompatible = streamOfTypes(superType)
      .mapToEntry(superT -> parameterTypeSuperCompatible(typeDefaultNullAware, superT, parameter.getProject()))
      .filterValues(Predicate.not(Compatibility::isCompatible))
      .toMap();

    return createAddNonCompatibleTypes(parameter.getProject(), nonCompatible);
  }

  @NotNull
  private static Compatibility createAddNonCompatibleTypes(Project project, Map<PhpType, Compatibility> nonCompatible) {
    if (nonCompatible.isEmpty()) {
      return Compatibility.COMPATIBLE;
    }

    // Without union types the first failing verdict is returned as is, so a level-dependent
    // verdict keeps its level message.
    if (!PhpLanguageFeature.UNION_TYPES.isSupported(project)) {
      return ContainerUtil.getFirstItem(nonCompatible.values());
    }

    // With union types a plain failure is returned, carrying a fix that appends the rejected super
    // types to the parameter.
    Compatibility compatibility = Compatibility.NON_COMPATIBLE
      .withFixes(new PhpAppendNonCompatibleClassReferencesToParameterQuickFix(nonCompatible.keySet()));

    return compatibility;
  }

  @NotNull
  private static PhpType getParameterType(@NotNull Parameter parameter) {
    PhpType type = parameter.getDeclaredType();

    // fix null-default value
    if (PhpLanguageFeature.NULLABLES.isSupported(parameter.getProject())) {
      // void f(TypeA $arg = null){} => void f(?TypeA $arg){}
      if (PhpType.NULL.equals(((ParameterImpl)parameter).getDefaultValueType())) {
        type = new PhpType().add(type).add(PhpType.NULL);
      }
    }

    if (parameter.isVariadic()) {
      PhpType elementType = type.unpluralize();
      type = PhpType.MIXED.equals(elementType) ? PhpType.EMPTY : elementType;
    }

    return type;
  }

  /**
   * Equality is checked directly first, then with class aliases replaced by their originals on
   * both sides.
   */
  private static boolean typeSuperCompatible(PhpType type, PhpType superType, Project project) {
    return type.equals(superType) || unwrapAlias(type, project).equals(unwrapAlias(superType, project));
  }

  private static Compatibility parameterTypeSuperCompatible(PhpType type, PhpType superType, Project project) {
    if (typeSuperCompatible(type, superType, project))
      return Compatibility.COMPATIBLE;
    return compatibleByContravariance(project, type, superType);
  }

  /**
   * Contravariance is covariance with the arguments swapped: the super type must fit where the
   * child type is expected.
   */
  private static Compatibility compatibleByContravariance(Project project, PhpType type, PhpType superType) {
    return compatibleByCovariance(project, superType, type);
  }

  public static PhpType unwrapAlias(@NotNull PhpType type, @NotNull Project project) {
    return type.map(fqn -> unwrapAlias(project, fqn));
  }

  @NotNull
  private static String unwrapAlias(@NotNull Project project, @NotNull String fqn) {
    // Only class names are candidates for alias unwrapping. If the lookup does not yield exactly
    // one class, or that class is not an alias with a resolvable original, the name is returned
    // unchanged.
    if (!PhpType.isPrimitiveType(fqn) && !PhpType.isPluralType(fqn) && !PhpType.isAnonymousClass(fqn)) {
      PhpClass phpClass = ContainerUtil.getOnlyItem(PhpIndex.getInstance(project).getAnyByFQN(fqn));
      if (phpClass instanceof PhpClassAlias) {
        PhpClass original = ((PhpClassAlias)phpClass).getOriginal();
        if (original != null) {
          return original.getFQN();
        }
      }
    }

    return fqn;
  }
}
