/*
 * Supplies array-key completions for a preg_match or preg_match_all `$matches` variable, using the
 * names of the named capturing groups in the regex pattern. Starting from the access of the
 * completed variable, it walks earlier control-flow instructions. At each matching call whose
 * third argument is that same variable, it reads the regex injected into the pattern literals and
 * collects the group names into one shared set. A write to the variable is the point where that
 * backward walk stops.
 */
package com.jetbrains.php.completion;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.intellij.lang.regexp.RegExpFile;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.jetbrains.annotations.NotNull;

public class PhpRegexpCapturedGroupNamesArrayIndexCompletionProvider extends PhpUsageContextArrayIndexCompletionProviderBase {
  /**
   * Returns an empty list when the element is not a Variable or has no access instruction.
   * Otherwise it returns a set of group names with no duplicates.
   */
  @Override
  protected Collection<String> getArrayIndexKeysFromUsageContext(@NotNull PsiElement variable) {
    PhpAccessVariableInstruction variableInstruction = variable instanceof Variable
                                                       ? PhpControlFlowUtil.getAccessInstruction((Variable)variable, PhpAccessVariableInstruction.class)
                                                       : null;
    if (variableInstruction == null) {
      return Collections.emptyList();
    }

    // The anonymous processor below adds to this set and the method returns it. Because it is a
    // HashSet, the same name from several patterns or calls appears only once.
    Collection<String> res = new HashSet<>();

    // Previous accesses are visited backwards from the completed variable's instruction, and the
    // processor decides which ones matter.
    PhpControlFlowUtil.processPreviousVariableAccesses(variableInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Returning false stops the walk at a write, so calls that come before the variable's most
        // recent assignment are not searched. Reads are passed to the default handling.
        if (instruction.getAccess().isWrite()) {
          return false;
        }

        return super.processAccessVariableInstruction(instruction);
      }

      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        // Every call on the path reaches this method, so each check below returns true to skip
        // that call and keep walking.
        FunctionReference reference = instruction.getFunctionReference();
        ParameterList parameterList = reference.getParameterList();
        if (parameterList == null) {
          return true;
        }

        // The matches argument can be given by name or as the third positional argument. It counts
        // only when it is a plain variable with the same name as the completed one, so
        // `preg_match($p, $s, $m)` feeds `$m[...]` but not `$other[...]`.
        Variable matchesArgument = ObjectUtils.tryCast(parameterList.getParameter("matches", 2), Variable.class);
        if (matchesArgument == null
            || !PhpLangUtil.equalsVariableNames(matchesArgument.getName(), variableInstruction.getVariableName())) {
          return true;
        }

        // Only global calls to these two functions qualify. A call with the right third argument
        // to any other function is ignored.
        boolean patternFromPregMatch = PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "preg_match");
        boolean patternFromPregMatchAll = PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "preg_match_all");
        if (!patternFromPregMatch && !patternFromPregMatchAll) {
          return true;
        }

        // The pattern is taken by the name "pattern" or as the first argument. If it is absent,
        // the call yields nothing.
        PsiElement patternArgument = parameterList.getParameter("pattern", 0);
        if (patternArgument == null) {
          return true;
        }

        // Every string literal in the pattern argument is searched, so each literal piece of a
        // concatenated pattern contributes its own groups.
        for (StringLiteralExpression pattern : PhpPsiUtil.findChildrenNonStrict(patternArgument, StringLiteralExpression.class)) {
          addGroupNamesFromInjectedRegExp(pattern);
        }

        return true;
      }

      // Reads each RegExp file injected into the literal. A literal with no injections gives an
      // empty list in place of null.
      private void addGroupNamesFromInjectedRegExp(StringLiteralExpression pattern) {
        List<Pair<PsiElement, TextRange>> files =
          ObjectUtils.notNull(
            InjectedLanguageManager.getInstance(pattern.getProject()).getInjectedPsiFiles(pattern),
            Collections::emptyList
          );
        for (Pair<PsiElement, TextRange> pair : files) {
          PsiElement first = pair.getFirst();
          if (first instanceof RegExpFile) {
            // Groups are kept only if they capture, contain no parse errors and have a name.
            // Example: `/(?<year>\d+)-(\d+)/` adds "year", and the unnamed second group is
            // dropped.
            PsiTreeUtil.findChildrenOfType(first, RegExpGroup.class).stream()
              .filter(RegExpGroup::isCapturing)
              .filter(e -> PsiTreeUtil.findChildOfType(e, PsiErrorElement.class) == null)
              .map(RegExpGroup::getGroupName)
              .filter(Objects::nonNull)
              .forEach(res::add);
          }
        }
      }
    });

    return res;
  }
}
