/*
 * Suggests parameter names for PHP named arguments while an argument is being typed in a call. It
 * handles an identifier that is either wrapped in a constant reference or sits directly in the
 * argument list. The provider does nothing if the project's language level lacks named arguments,
 * or if the caret follows a name or colon. It appends ": " unless a colon already follows the
 * identifier. For each resolved function it offers the parameter names that no other argument
 * already fills, whether by explicit name or by position. On the first invocation after a named
 * argument, other contributors are suppressed and a hint advertises pressing the shortcut again.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.CollectionFactory;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

public final class PhpNamedArgumentsCompletionContributor extends CompletionContributor implements DumbAware {
  public PhpNamedArgumentsCompletionContributor() {
    extend(CompletionType.BASIC, PlatformPatterns.psiElement(PhpTokenTypes.IDENTIFIER)
             .withParent(ConstantReference.class)
             .withSuperParent(2, ParameterList.class)
             .withSuperParent(3, ParameterListOwner.class),
           new PhpNamedArgumentsCompletionProvider());

    extend(CompletionType.BASIC, PlatformPatterns.psiElement(PhpTokenTypes.IDENTIFIER)
             .withParent(ParameterList.class)
             .withSuperParent(2, ParameterListOwner.class),
           new PhpNamedArgumentsCompletionProvider());
  }

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    // Wraps the result with PHP sorting before the registered providers add any variants.
    super.fillCompletionVariants(parameters, PhpCompletionSorting.addPhpSorting(parameters, result));
  }

  static class PhpNamedArgumentsCompletionProvider extends CompletionProvider<CompletionParameters> {
    @NotNull
    private static final TokenSet POSSIBLE_NAMED_ARGUMENT_PART =
      TokenSet.create(PhpTokenTypes.opCOLON, PhpTokenTypes.IDENTIFIER);

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition();
      if (!PhpLanguageFeature.NAMED_ARGUMENTS.isSupported(position.getProject())) {
        return;
      }
      // Skip positions that follow an argument name or its colon
      if (PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(position.getParent(), true), POSSIBLE_NAMED_ARGUMENT_PART)) {
        return;
      }
      // Both the original file and the completion copy are checked. If either shows a colon after
      // the identifier, as in `foo(na<caret>: 1)`, the variant is inserted as "name" rather than
      // "name: ".
      final boolean myAmendColon = !isIdentifierBeforeColon(parameters.getOriginalPosition()) && !isIdentifierBeforeColon(
        parameters.getPosition());

      // Uses the original element so that the call is found in the real file rather than in the
      // completion copy.
      final ParameterListOwner parameterListOwner = PhpPsiUtil.getParentOfClass(position.getOriginalElement(), ParameterListOwner.class);
      if (parameterListOwner == null) {
        return;
      }

      final Collection<Function> functions = PhpAnnotatorVisitor.resolveFunctions(parameterListOwner);
      final PsiElement[] arguments = parameterListOwner.getParameters();
      // The caret's own argument is excluded from the used names below, so a partly typed name
      // does not hide its own variant.
      final int currentIndex = PhpCodeInsightUtil.getParameterIndex(position.getParent());

      for (Function function : functions) {
        final Parameter[] functionParameters = function.getParameters();
        // Example: for `foo(1, b: 2, <caret>)` with parameters a, b, c, index 0 is positional and
        // counts as a, index 1 is named b, and index 2 is skipped. The used set is {a, b}, so only
        // c is offered.
        Set<String> usedArgumentNames = IntStream.range(0, arguments.length)
          .mapToObj(i -> i != currentIndex ? getArgumentName(arguments, functionParameters, i) : null)
          .filter(Objects::nonNull)
          .collect(Collectors.toCollection(() -> CollectionFactory.createCaseInsensitiveStringSet()));
        // When the call resolves to several functions, each one contributes its own unused
        // parameter names.
        for (Parameter parameter : functionParameters) {
          final String name = parameter.getName();
          if (!usedArgumentNames.contains(name)) {
            result.addElement(LookupElementBuilder.create(myAmendColon ? name + ": " : name));
          }
        }
      }

      // Applies only to the first basic completion invocation; a repeated invocation skips the
      // suppression and shows all variants.
      if (parameters.getInvocationCount() <= 1) {
        // PHP does not allow a positional argument after a named one. Once the preceding argument
        // is named, only names make sense here, so other contributors are stopped. The check on
        // currentIndex guards the access to index currentIndex - 1.
        if (currentIndex > 0 &&
            arguments.length > 0 &&
            ParameterListImpl.getNameIdentifier(arguments[currentIndex - 1]) != null) {
          result.stopHere();
          result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants",
                                                          PhpCompletionContributor.getCompletionActionShortcut()));
        }
      }
    }

    /**
     * True only when the position is an identifier whose next non-whitespace sibling is a colon.
     */
    private static boolean isIdentifierBeforeColon(PsiElement position) {
      return PhpPsiUtil.isOfType(position, PhpTokenTypes.IDENTIFIER) &&
             PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(position, true), PhpTokenTypes.opCOLON);
    }

    /**
     * Returns the explicit name of argument i. Otherwise it returns the parameter name at the same
     * position, or null for a positional argument beyond the declared parameters, which the caller
     * filters out.
     */
    private static String getArgumentName(PsiElement[] arguments, Parameter[] functionParameters, int i) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arguments[i]);
      return nameIdentifier != null ? nameIdentifier.getText() : i < functionParameters.length ? functionParameters[i].getName() : null;
    }
  }
}
