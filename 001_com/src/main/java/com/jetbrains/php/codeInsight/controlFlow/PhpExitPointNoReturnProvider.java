/*
 * Decides whether a function call is a custom exit point. It looks up the call's name in an index
 * of exit-point declarations, resolves the call to a function, and then requires some declaration
 * to pass two checks. Each argument index the declaration expects must be present at the call with
 * a matching value. The declaration must also name the function, or for a method one of its super
 * methods, by class, name and namespace, all compared case-insensitively. Argument positions are
 * mapped through PhpWorkaroundUtil before they are compared with the declared indices.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpNoReturnProvider;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpExitPointFunctionData;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpExitPointFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link PhpNoReturnProvider} that treats calls of functions indexed as custom exit points as no-return.
 */
public final class PhpExitPointNoReturnProvider implements PhpNoReturnProvider {
  /**
   * Checks that the called function is a custom exit point.
   */
  @Override
  public boolean isCustomNoReturn(@NotNull FunctionReference functionCall) {
    return isCustomExitPoint(functionCall);
  }

  public static boolean isCustomExitPoint(FunctionReference reference) {
    String name = reference.getName();
    // A reference without a name is never an exit point.
    if (name == null) return false;

    Collection<PhpExitPointFunctionData> exitPoints = new ArrayList<>();
    // Gathers the declarations from every file in the project's all-scope; the processor returns
    // true so that iteration continues through all values.
    FileBasedIndex.getInstance().processValues(
      PhpExitPointFunctionIndex.KEY,
      name,
      null,
      (file, value) -> {
        exitPoints.addAll(value);
        return true;
      },
      GlobalSearchScope.allScope(reference.getProject())
    );
    // The index check comes before resolution, so a name that is not indexed skips resolving the
    // reference entirely.
    if (exitPoints.isEmpty()) return false;

    // Only the first resolved Function is checked, even if the reference resolves to several.
    Function function = getFunction(reference);
    if (function == null) return false;

    Int2ObjectMap<PsiElement> actualParameters = getArgumentsWithResolvedIndices(reference);
    // A declaration counts only if its arguments match and it names this function or a super
    // method.
    return exitPoints
      .stream()
      .filter(exitPoint -> expectedParametersAreMatchingActual(exitPoint, actualParameters))
      .anyMatch(exitPoint -> matches(function, exitPoint));
  }

  @NotNull
  private static Int2ObjectMap<PsiElement> getArgumentsWithResolvedIndices(FunctionReference reference) {
    PsiElement[] arguments = reference.getParameters();

    Int2ObjectMap<PsiElement> res = new Int2ObjectOpenHashMap<>(arguments.length);

    for (PsiElement parameter : arguments) {
      // Keys are the mapped parameter indices; if two arguments map to the same index, the later
      // one replaces the earlier.
      res.put(PhpWorkaroundUtil.resolveMappedParameterIndex(parameter), parameter);
    }

    return res;
  }

  public static boolean matches(@NotNull Function function, @NotNull PhpExitPointFunctionData exitPoint) {
    // A direct match is tried first; super methods are searched only when the function is a
    // Method.
    return matchesFunction(function, exitPoint) ||
           (function instanceof Method && matchingSuperMemberExists((Method) function, exitPoint));
  }

  private static boolean matchingSuperMemberExists(@NotNull Method function, @NotNull PhpExitPointFunctionData exitPoint) {
    // A Ref lets the lambda report a match, because it cannot assign a local variable.
    Ref<Boolean> res = new Ref<>(Boolean.FALSE);

    PhpClassHierarchyUtils.processSuperMethods(
      function,
      (classMember, subClass, baseClass) -> {
        if (matchesFunction(classMember, exitPoint)) {
          res.set(Boolean.TRUE);
          // Returning false stops the hierarchy walk at the first matching super method.
          return false;
        }

        return true;
      }
    );

    // The identity comparison works because only the Boolean.TRUE constant is ever stored.
    return res.get() == Boolean.TRUE;
  }

  public static boolean matchesFunction(@NotNull Function function, @NotNull PhpExitPointFunctionData exitPoint) {
    // The namespace is taken as the parent of the function's fully qualified name.
    String namespaceFQN = PhpLangUtil.getParentNamespaceFQN(function.getFQN());
    String name = function.getName();

    // A function that is not a Method gets a null class name, which is what gets compared with the
    // declaration's class name.
    String className = getContainingClassName(ObjectUtils.tryCast(function, Method.class));

    return StringUtil.equalsIgnoreCase(className, exitPoint.getClassName())&&
           StringUtil.equalsIgnoreCase(name, exitPoint.getFunctionName()) &&
           StringUtil.equalsIgnoreCase(namespaceFQN, exitPoint.getNamespaceFQN());
  }

  private static String getContainingClassName(@Nullable Method method) {
    if (method == null) return null;

    PhpClass containingClass = method.getContainingClass();
    if (containingClass == null) return null;

    return containingClass.getName();
  }

  private static boolean expectedParametersAreMatchingActual(PhpExitPointFunctionData point,
                                                             Int2ObjectMap<PsiElement> actualArguments) {
    // Expected arguments are grouped by index, and each group lists the alternatives allowed at
    // that position.
    Map<Integer, List<PhpExpectedFunctionArgument>> map =
      StreamEx.of(point.getExpectedFunctionArguments())
              .groupingBy(PhpExpectedFunctionArgument::getArgumentIndex);

    for (Map.Entry<Integer, List<PhpExpectedFunctionArgument>> argumentEntry : map.entrySet()) {
      int index = argumentEntry.getKey();
      PsiElement argument = actualArguments.get(index);
      // If a declaration expects an argument at an index and the call has none there, the
      // declaration is rejected.
      if (argument == null) return false;

      // The call argument is unwrapped into candidate elements, and it is enough for any one of
      // them to match any alternative in the group.
      Collection<PsiElement> actualArgumentsUnwrapped = PhpExpectedFunctionArgumentsIndex.unwrapOperands(argument);

      if (!ContainerUtil.exists(
        argumentEntry.getValue(),
        expectedArgument -> ContainerUtil.exists(
          actualArgumentsUnwrapped,
          (actualArgument) -> matching(expectedArgument, actualArgument)
        ))) return false;
    }
    // A declaration with no expected arguments passes this check for every call.
    return true;
  }

  private static boolean matching(PhpExpectedFunctionArgument expectedArgument, PsiElement argument) {
    // An operand whose parent is a bit expression matches only an expected argument marked as a
    // flag; outside a bit expression, the flag marking does not matter.
    boolean bitExpression = PhpPsiUtil.isOfType(argument.getParent(), PhpElementTypes.BIT_EXPRESSION);
    return (!bitExpression || expectedArgument.isFlag()) &&
           expectedArgument.matches(argument);
  }

  @Nullable
  private static Function getFunction(PhpReference reference) {
    // Resolves with incompleteCode set to false and takes the first resolved element that is a
    // Function, or null when none is.
    return StreamEx.of(reference.multiResolve(false))
                   .map(ResolveResult::getElement)
                   .select(Function.class)
                   .findFirst()
                   .orElse(null);
  }
}
