/*
 * Flags PHP references whose resolved declarations are deprecated and marks them with
 * deprecated-style highlighting. The visitor built in buildVisitor handles method and function
 * calls, callable function and method references, and class, class constant, field and constant
 * references. Each of these resolves the reference through multiResolve and passes the targets to
 * checkResolvedElements. For method and function calls it also maps each argument to its declared
 * parameter and reports arguments bound to deprecated parameters. The message prefers a reason
 * taken from deprecation info, and quick fixes come from registered
 * PhpDeprecationQuickFixesProvider extensions.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDeprecationInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    // The anonymous visitor captures holder, so every problem it finds goes to the ProblemsHolder
    // given to buildVisitor.
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        checkFunctionCall(reference, PhpBundle.message("method.ref.is.deprecated"));
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        checkFunctionCall(reference, PhpBundle.message("function.ref.is.deprecated"));
      }

      @Override
      public void visitPhpCallableFunction(PhpCallableFunction reference) {
        checkResolvedElements(reference, PhpBundle.message("function.ref.is.deprecated"), holder, multiResolve(reference));
      }

      @Override
      public void visitPhpCallableMethod(PhpCallableMethod reference) {
        checkResolvedElements(reference, PhpBundle.message("method.ref.is.deprecated"), holder, multiResolve(reference));
      }

      // The reference is resolved once, and the same targets feed both the reference check and the
      // parameter check.
      public void checkFunctionCall(@NotNull FunctionReference reference, @Nls String message) {
        Collection<? extends PsiElement> elements = multiResolve(reference);
        checkResolvedElements(reference, message, holder, elements);
        checkDeprecatedParameters(reference, elements);
      }

      // Parameter checks need exactly one resolved Function. With zero or several targets, or a
      // target that is not a Function, the cast yields null and nothing is checked.
      public void checkDeprecatedParameters(@NotNull FunctionReference reference, Collection<? extends PsiElement> elements) {
        List<PsiElement> arguments = Arrays.asList(reference.getParameters());
        if (arguments.isEmpty()) return;

        Function function = ObjectUtils.tryCast(ContainerUtil.getOnlyItem(elements), Function.class);
        if (function == null) return;

        List<Parameter> parameters = Arrays.asList(function.getParameters());
        // This skips the per-argument mapping when no declared parameter is deprecated, because in
        // that case it could never report anything.
        if (!ContainerUtil.exists(parameters, PhpDeprecationInspection::isDeprecatedDeclaration)) return;

        // Each argument is mapped on its own. For f($a, $b) where only the parameter $b binds to
        // is deprecated, only $b is highlighted, and the message names that parameter.
        for (int i = 0; i < arguments.size(); i++) {
          Parameter parameter = resolveParameter(arguments, parameters, i);
          if (parameter != null) {
            checkResolvedElements(arguments.get(i), PhpBundle.message("parameter.is.deprecated", parameter.getName()), holder,
                                  Collections.singleton(parameter));
          }
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        check(reference, PhpBundle.message("class.ref.is.deprecated"), holder);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        check(reference, PhpBundle.message("constant.ref.is.deprecated"), holder);
      }

      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        check(reference, PhpBundle.message("field.ref.is.deprecated"), holder);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        check(reference, PhpBundle.message("constant.ref.is.deprecated1"), holder);
      }
    };
  }

  /**
   * Asks PhpAnnotatorVisitor for the name of the parameter that argument i binds to, then turns
   * that name into an index into parameters. The index may fall outside the list, which
   * resolveParameter checks.
   */
  public static int resolveParameterIndex(List<PsiElement> arguments, List<Parameter> parameters, int i) {
    return PhpWorkaroundUtil.resolveMappedParameterIndex(PhpAnnotatorVisitor.getNameOfMappedParam(arguments, parameters, i), parameters);
  }

  @Nullable
  public static Parameter resolveParameter(List<PsiElement> arguments, List<Parameter> parameters, int i) {
    // A function with no parameters has nothing to map to, so it returns null at once.
    if (parameters.isEmpty()) return null;
    int index = resolveParameterIndex(arguments, parameters, i);
    // An index that is negative or not below the size gives null, for example index 3 when there
    // are three parameters.
    return index >= 0 && index < parameters.size() ? parameters.get(index) : null;
  }

  private static void check(PhpReference reference, @Nls String desc, ProblemsHolder holder) {
    checkResolvedElements(reference, desc, holder, multiResolve(reference));
  }

  /**
   * Reports only when every resolved target is deprecated. A reference that also resolves to a
   * declaration that is not deprecated stays unmarked, and an empty target set reports nothing.
   */
  private static void checkResolvedElements(PsiElement reference,
                                            @Nls String desc,
                                            ProblemsHolder holder,
                                            Collection<? extends PsiElement> resolvedElements) {
    if (resolvedElements.isEmpty()) return;

    if (ContainerUtil.all(resolvedElements, PhpDeprecationInspection::isDeprecatedDeclaration)) {
      // Takes the first non-null reason from targets that carry deprecation info. If there is
      // none, the caller's bundle message desc is used instead.
      Optional<String> reasonFromInfo = StreamEx.of(resolvedElements)
        .select(PhpDeprecationAttributeOwner.class)
        .map(PhpDeprecationAttributeOwner::getDeprecationInfo)
        .nonNull()
        .map(PhpDeprecationAttributeOwner.PhpDeprecationInfo::getReason)
        .nonNull()
        .findFirst();

      // The cast to PhpNamedElement holds because the all() check above passed, and
      // isDeprecatedDeclaration accepts only PhpNamedElement instances.
      Collection<LocalQuickFix> fixes = resolvedElements.stream()
        .flatMap(e -> getFixes(reference, (PhpNamedElement)e).stream()).toList();
      // For a PhpReference, only its range inside the element is highlighted. Other elements, such
      // as call arguments from checkDeprecatedParameters, are highlighted whole.
      if (reference instanceof PhpReference) {
        holder.registerProblem(
          ((PhpReference)reference).getElement(),
          reasonFromInfo.orElse(desc),
          ProblemHighlightType.LIKE_DEPRECATED,
          ((PhpReference)reference).getRangeInElement(),
          fixes.toArray(LocalQuickFix.EMPTY_ARRAY)
        );
      }
      else {
        holder.registerProblem(
          reference,
          reasonFromInfo.orElse(desc),
          ProblemHighlightType.LIKE_DEPRECATED,
          fixes.toArray(LocalQuickFix.EMPTY_ARRAY)
        );
      }
    }
  }

  /**
   * A declaration counts as deprecated only if it is also available in the current PHP version, as
   * judged by PhpElementIsNotAvailableInCurrentPhpVersionInspection.
   */
  private static boolean isDeprecatedDeclaration(PsiElement element) {
    return element instanceof PhpNamedElement &&
           ((PhpNamedElement)element).isDeprecated() &&
           PhpElementIsNotAvailableInCurrentPhpVersionInspection.isAvailableInCurrentPhpVersion((PhpNamedElement)element);
  }

  @NotNull
  public static Collection<? extends PsiElement> multiResolve(@NotNull PhpReference reference) {

    // class references in "new" expressions are resolved globally by name
    if (reference instanceof ClassReference && reference.getParent() instanceof NewExpression) {
      // The final true argument and the name with its namespace are passed straight through to the
      // global lookup, which bypasses the reference's own resolve.
      return ClassReferenceImpl.resolveGlobal(reference, reference.getName(), reference.getNamespaceName(), true);
    }

    // Otherwise the reference's own multi-resolve is used with false as its argument, and only the
    // element of each result is kept.
    return ContainerUtil.map(reference.multiResolve(false), ResolveResult::getElement);
  }

  @NotNull
  private static Collection<LocalQuickFix> getFixes(@NotNull PsiElement deprecatedReference, @NotNull PhpNamedElement deprecatedElement) {
    // Fixes from all registered providers are gathered in list order for this one deprecated
    // target. If no provider is registered, the problem has no quick fixes.
    return PhpDeprecationQuickFixesProvider.EP_NAME.getExtensionList().stream()
      .flatMap(extension -> extension.createFixes(deprecatedReference, deprecatedElement).stream())
      .collect(Collectors.toList());
  }
}
