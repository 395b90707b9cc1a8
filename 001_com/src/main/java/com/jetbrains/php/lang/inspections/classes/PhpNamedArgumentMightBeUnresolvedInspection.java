/*
 * Flags named arguments in PHP method calls that may bind to a different parameter depending on
 * the runtime class of the receiver. For each call with named arguments, the visitor resolves the
 * candidate methods and skips those that cannot be overridden or that take variadics. For the rest
 * it asks the hierarchy helpers whether some overriding method drops the matched parameter name,
 * or accepts a name the base method lacks. Once an argument is reported it leaves the working set,
 * so it is reported at most once per call.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNamedArgumentMightBeUnresolvedInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        PsiElement[] arguments = reference.getParameters();
        // Pairs each argument with its name identifier and keeps only the named ones; the set is
        // mutable and shrinks as arguments are reported.
        Collection<Pair<PsiElement, PsiElement>> namedArguments =
          Arrays.stream(arguments)
            .map(element -> Pair.create(element, ParameterListImpl.getNameIdentifier(element)))
            .filter(p -> p.second != null)
            .collect(Collectors.toSet());

        if (namedArguments.isEmpty()) return;

        PhpExpression classReference = reference.getClassReference();
        // Calls through self or parent are not checked.
        if (MethodReferenceImpl.isSelfOrParentReference(classReference)) return;

        for (Function function : PhpAnnotatorVisitor.resolveFunctions(reference)) {
          // Every named argument has already been reported, so later candidates have nothing left
          // to check.
          if (namedArguments.isEmpty()) return;

          if (!(function instanceof Method)) continue;
          if (function instanceof PhpDocMethod) continue;

          PhpClass containingClass = ((Method)function).getContainingClass();
          // Methods of final classes cannot be overridden, so no subclass can rename a parameter;
          // trait members and methods without a class are skipped too.
          if (containingClass == null || containingClass.isTrait() || containingClass.isFinal()) continue;

          List<Parameter> parameters = Arrays.asList(function.getParameters());
          // A variadic parameter accepts any name, so the method is skipped.
          if (ContainerUtil.exists(parameters, candidate -> candidate.isVariadic())) continue;

          Collection<Pair<PsiElement, PsiElement>> checkedElements = new HashSet<>();
          for (Pair<PsiElement, PsiElement> argument : namedArguments) {
            Parameter parameter = ContainerUtil.find(
              parameters, candidate -> PhpLangUtil.equalsParameterNames(candidate.getName(), argument.second.getText())
            );
            // If the name matches a parameter, look for an override lacking that name; if not,
            // look for an override that has it or a variadic. Example: base foo($a) and child
            // foo($b) make foo(a: 1), resolved to the base, a problem naming the child.
            Method methodWithParameterDifferentName = parameter != null
                                                      ? findOverridingMethodWithParameterDifferentName((Method)function, parameter.getName())
                                                      : findOverridingMethodWithParameterName((Method)function, argument.second.getText());

            if (methodWithParameterDifferentName != null) {
              // A renamed parameter names the overriding class; a name accepted only by some
              // override names the base class.
              PhpClass aClass = parameter != null ? methodWithParameterDifferentName.getContainingClass() : containingClass;
              assert aClass != null;

              holder.registerProblem(
                argument.second, PhpBundle.message(
                  "inspection.message.name.parameter.may.be.different.depending.on.instance.class", aClass.getPresentableFQN(),
                  methodWithParameterDifferentName.getName()
                )
              );
              checkedElements.add(argument);
            }
          }
          // Drops the reported arguments so the same identifier is not reported again for another
          // resolved method.
          namedArguments.removeAll(checkedElements);
        }
      }
    };
  }

  private static @Nullable Method findOverridingMethodWithParameterName(Method method, String argumentName) {
    return findOverridingMethod(method, member ->
      ContainerUtil.exists(member.getParameters(),
                           candidate -> candidate.isVariadic() || PhpLangUtil.equalsParameterNames(argumentName, candidate.getName()))
    );
  }

  private static @Nullable Method findOverridingMethodWithParameterDifferentName(Method method, String parameterName) {
    return findOverridingMethod(method, member ->
      !ContainerUtil.exists(member.getParameters(),
                            candidate -> candidate.isVariadic() || PhpLangUtil.equalsParameterNames(parameterName, candidate.getName()))
    );
  }

  /**
   * Walks the methods overriding the given one, ignoring PhpDoc methods, and returns the first
   * that passes the predicate; returning false from the processor ends the walk early, and null
   * means none matched.
   */
  private static @Nullable Method findOverridingMethod(Method method, Predicate<Method> predicate) {
    Ref<Method> res = new Ref<>(null);
    PhpClassHierarchyUtils.processOverridingMethods(method, new PhpClassHierarchyUtils.TypedHierarchyMemberProcessor<Method>() {
      @Override
      public boolean process(Method member, PhpClass subClass, PhpClass baseClass) {
        if (member instanceof PhpDocMethod) return true;

        if (predicate.test(member)) {
          res.set(member);
          return false;
        }
        return true;
      }
    });

    return res.get();
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Named arguments exist only from PHP 8.0 on.
    return PhpLanguageLevel.PHP800;
  }

}
