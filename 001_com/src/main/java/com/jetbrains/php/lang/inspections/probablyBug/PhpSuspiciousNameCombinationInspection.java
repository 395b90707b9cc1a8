/*
 * Flags call arguments and assignments whose names point to different slots of the same fixed word
 * list, such as a haystack-named value passed to a needle-named parameter. Each name is split into
 * words and lowercased, and every word found in a NAME_GROUPS list becomes a NameGroup that
 * remembers its position. Two groups clash when they share a list but differ in position. A report
 * is made only when every group on one side clashes with every group on the other. For calls, each
 * named argument is compared with the parameter it maps to in each resolved function. Assignments
 * are compared directly, except when a variable is assigned to a variable.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.NameUtilCore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSuspiciousNameCombinationInspection extends PhpInspection {
  /**
   * The entries in NAME_GROUPS carry index 0 and serve only as templates, while forWord creates
   * positioned copies that share the same word list.
   */
  private static class NameGroup{
    private final List<String> myWords;
    private int myIndex;

    private NameGroup(String... words){
      myWords = Arrays.asList(words);
    }

    private NameGroup(int index, List<String> words) {
      myIndex = index;
      myWords = words;
    }

    /**
     * Returns null when the word is not in this list; for example, forWord("left") on the
     * top/bottom/left/right list gives index 2.
     */
    public @Nullable NameGroup forWord(String word) {
      int index = myWords.indexOf(word);
      return index >= 0 ? new NameGroup(index, myWords) : null;
    }

    public boolean isMismatched(NameGroup group){
      // The lists are compared by content. An equal index means the same word, so it is never a
      // mismatch; x (0) against y (1) in the same list is a mismatch.
      return group.myIndex != myIndex && myWords.equals(group.myWords);
    }
  }

  private static final Collection<NameGroup> NAME_GROUPS = List.of(
    new NameGroup("needle", "haystack"),
    new NameGroup("x", "y"),
    new NameGroup("top", "bottom", "left", "right"),
    new NameGroup("year", "month", "week", "day", "hour", "minute", "second")
  );

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(final FunctionReference reference) {
        final PsiElement[] arguments = reference.getParameters();
        // This cheap name check runs before the costlier function resolution.
        if (!ContainerUtil.exists(arguments, arg -> arg instanceof PhpNamedElement &&
                                                    !findNameGroup(arg).isEmpty())) {
          return;
        }

        Collection<Function> resolvedFunctions = PhpAnnotatorVisitor.resolveFunctions(reference);
        for (int i = 0; i < arguments.length; i++) {
          final PhpNamedElement argument = ObjectUtils.tryCast(arguments[i], PhpNamedElement.class);
          if (argument == null) continue;
          final Collection<NameGroup> group = findNameGroup(argument);
          // The method returns here instead of continuing, so a named argument that matches no
          // group stops the check of every later argument.
          if (group.isEmpty()) return;
          // Yields one mapped parameter for each resolved function; when nothing resolves the list
          // is empty and the visit ends.
          final Collection<Parameter> parameters = getParameters(resolvedFunctions, arguments, i);
          if (parameters.isEmpty()) return;
          final Collection<NameGroup> parametersNamedGroups =
            parameters.stream().flatMap(p -> findNameGroup(p).stream()).collect(Collectors.toList());
          if (allMismatched(group, parametersNamedGroups)) {
            // The message names only the first parameter, even when several functions resolved.
            String parameterName = ContainerUtil.getFirstItem(parameters).getName();
            String argumentName = argument.getName();
            holder.registerProblem(argument, PhpBundle.message("inspection.message.should.probably.not.be.passed.as.parameter", argumentName, parameterName));
          }
        }
      }

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        final PhpPsiElement variable = assignmentExpression.getVariable();
        final PhpPsiElement value = assignmentExpression.getValue();
        if (variable == null || value == null) return;
        // A plain variable-to-variable assignment is never reported.
        if (variable instanceof Variable && value instanceof Variable) {
          return;
        }
        final Collection<NameGroup> variableGroup = findNameGroup(variable);
        final Collection<NameGroup> valueGroup = findNameGroup(value);
        if(allMismatched(valueGroup, variableGroup)) {
          holder.registerProblem(variable, PhpBundle.message("inspection.message.should.probably.not.be.assigned", variable.getText(), value.getText()));
        }
      }
    };
  }

  private static boolean allMismatched(Collection<NameGroup> first, Collection<NameGroup> second) {
    // An empty side returns false, so a name with no group word never causes a report.
    if(first.isEmpty() || second.isEmpty()) return false;
    for (NameGroup firstGroup : first){
      for (NameGroup secondGroup : second){
        // Any pair that shares a position or comes from different lists cancels the report; for
        // example, "xTop" against "y" fails because top and y come from different lists.
        if (!firstGroup.isMismatched(secondGroup)) return false;
      }
    }
    return true;
  }

  private static @NotNull Collection<NameGroup> findNameGroup(@Nullable PsiElement p) {
    // Only named elements and references supply a name; anything else, including null, yields no
    // groups.
    final String name = p instanceof PhpNamedElement ? ((PhpNamedElement)p).getName() :
                        p instanceof PhpReference ? ((PhpReference)p).getName() :
                        null;
    if (name == null) {
      return Collections.emptyList();
    }
    // A single name can yield several groups; for example, "startYear" splits into start and Year,
    // and "year" then matches index 0 of the time list.
    return StreamEx.of(NameUtilCore.splitNameIntoWords(name))
                   .map(x -> StringUtil.toLowerCase(x.trim()))
                   .flatMap(word -> NAME_GROUPS.stream().map(group -> group.forWord(word)))
                   .nonNull()
                   .toList();
  }
  private static @NotNull Collection<Parameter> getParameters(Collection<Function> function, PsiElement[] arguments, int i) {
    // Maps argument i to a parameter of each resolved function through the shared argument-mapping
    // logic of PhpParamsInspection.
    return ContainerUtil.map(function, f -> PhpParamsInspection.getMappedParam(Arrays.asList(arguments), Arrays.asList(f.getParameters()), i));
  }
}
