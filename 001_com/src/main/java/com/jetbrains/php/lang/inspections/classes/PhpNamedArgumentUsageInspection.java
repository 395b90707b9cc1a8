/*
 * Reports named arguments that sit at the same position as the parameter they name, so their names
 * could be dropped, and offers a quick fix that strips them. The visitor checks each argument
 * list, starting after the last positional argument. It relies on helpers of
 * PhpArgumentWithoutNamedIdentifierInspection to map each argument onto the parameters of every
 * resolved callee. Scanning stops at the first argument that cannot be mapped unambiguously or
 * whose index differs, and a variadic parameter ends the scan with a check of all remaining
 * arguments. The fix deletes each name and its colon from the first argument up to the highlighted
 * one.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNamedArgumentUsageInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpParameterList(ParameterList list) {
        List<PsiElement> arguments = Arrays.asList(list.getParameters());

        int indexOfLastPositionalArgument = PhpArgumentWithoutNamedIdentifierInspection.getIndexOfLastPositionalArgument(arguments);
        // The last argument is positional, so there are no named arguments to check.
        if (indexOfLastPositionalArgument == arguments.size() - 1) return;

        List<List<Parameter>> parameters = PhpArgumentWithoutNamedIdentifierInspection.resolveParameters(list);
        if (parameters.isEmpty()) return;

        // Only a run of consecutive in-place arguments is reported. The loop returns at the first
        // mismatch, because PHP allows no positional argument after a named one, so the later
        // names must stay.
        for (int i = indexOfLastPositionalArgument + 1; i < arguments.size(); i++) {
          List<Parameter> mappedParameters =
            PhpArgumentWithoutNamedIdentifierInspection.getMappedParameters(parameters, arguments, i);
          Parameter param = PhpArgumentWithoutNamedIdentifierInspection.getApplicableParameter(mappedParameters);
          // No single parameter applies to this argument, so the scan stops.
          if (param == null) return;

          if (param.isVariadic()) {
            checkRemainVariadics(arguments, indexOfLastPositionalArgument, getParameters(param), i, param);
            return;
          }
          else if (!allParametersWithIndex(mappedParameters, i)) {
            return;
          }

          registerProblem(arguments, indexOfLastPositionalArgument, i);
        }
      }

      // True only when every candidate maps the argument and all mapped parameters sit at index i
      // in their own functions. Example: two callees that both map argument 2 to their third
      // parameter give the set {2}, which passes for i = 2; if one maps it to index 3, the set {2,
      // 3} fails.
      private static boolean allParametersWithIndex(
        List<Parameter> mappedParameters,
        int i
      ) {
        if (mappedParameters.contains(null)) {
          return false;
        }
        int[] indices = mappedParameters.stream().mapToInt(parameter -> getParameters(parameter).indexOf(parameter)).distinct().toArray();
        return indices.length == 1 && indices[0] == i;
      }

      private void checkRemainVariadics(List<PsiElement> arguments,
                                        int indexOfLastPositionalArgument,
                                        List<Parameter> parameters,
                                        int firstVariadicIndex,
                                        Parameter param) {
        // Reports every argument from the first variadic one only when each following argument
        // maps to that same variadic parameter; otherwise nothing is reported.
        if (IntStream.range(firstVariadicIndex + 1, arguments.size())
          .allMatch(i -> PhpParamsInspection.getMappedParam(arguments, parameters, i) == param)) {
          for (int i = firstVariadicIndex; i < arguments.size(); i++) {
            registerProblem(arguments, indexOfLastPositionalArgument, i);
          }
        }
      }

      private void registerProblem(List<PsiElement> arguments,
                                   int indexOfLastPositionalArgument,
                                   int argumentIndex) {
        // In batch mode only the last argument is reported, and its fix removes all names up to it
        // anyway.
        if (!isOnTheFly && argumentIndex != arguments.size() - 1) {
          return;
        }

        // Tells the fix whether it strips a single name or several, which changes its label.
        boolean firstNamedArgument = indexOfLastPositionalArgument + 1 == argumentIndex;
        PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arguments.get(argumentIndex));
        if (nameIdentifier == null) return;

        PsiElement parent = nameIdentifier.getParent();
        // The range covers the name and its colon and is made relative to the parent, which the
        // fix reads back as a ParameterList.
        holder.registerProblem(
          parent, PhpAnnotatorVisitor.getRangeWithColon(nameIdentifier).shiftLeft(parent.getTextRange().getStartOffset()),
          PhpBundle.message("inspection.message.named.argument.usage"), new PhpRemoveArgumentNamesQuickFix(firstNamedArgument)
        );
      }
    };
  }

  private static @NotNull List<Parameter> getParameters(@NotNull Parameter parameter) {
    // Returns an empty list when the parameter is outside a function, so indexOf gives -1 and the
    // index check fails.
    Function function = PhpPsiUtil.getParentOfClass(parameter, Function.class);
    return function != null ? Arrays.asList(function.getParameters()) : Collections.emptyList();
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  private static class PhpRemoveArgumentNamesQuickFix extends ModCommandQuickFix {
    private final boolean myFirstArgument;

    private PhpRemoveArgumentNamesQuickFix(boolean firstArgument) {
      myFirstArgument = firstArgument;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.argument.name");
    }

    @Override
    public @IntentionName @NotNull String getName() {
      return myFirstArgument ? getFamilyName() : PhpBundle.message("intention.name.remove.argument.names.from.all.arguments.up.to.current");
    }

    @Override
    public @NotNull ModCommand perform(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      ParameterList parent = (ParameterList)descriptor.getStartElement();
      // The highlighted range starts at the name identifier; if another token is found there, the
      // fix does nothing.
      PsiElement identifier = parent.findElementAt(descriptor.getTextRangeInElement().getStartOffset());
      if (!PhpPsiUtil.isOfType(identifier, PhpTokenTypes.IDENTIFIER)) {
        return ModCommand.nop();
      }

      // Strip argument names from the start up to and including the highlighted one
      return ModCommand.psiUpdate(parent, (writableParent, updater) -> {
        // The identity check below must compare against the copy in the writable tree, not the
        // original element.
        PsiElement writableIdentifier = updater.getWritable(identifier);
        boolean stop = false;
        for (PsiElement argument : writableParent.getParameters()) {
          PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(argument);
          if (nameIdentifier != null) {
            // The next non-whitespace sibling is taken as the colon, so the deleted range spans
            // the name, any whitespace and the colon.
            PsiElement colon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(nameIdentifier, true);
            if (nameIdentifier == writableIdentifier) {
              stop = true;
            }

            writableParent.deleteChildRange(nameIdentifier, colon);

            if (stop) return;
          }
        }
      });
    }
  }
}
