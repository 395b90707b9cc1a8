package com.jetbrains.php.completion;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {

  private static class TypeHintSuggestionsProvider extends CompletionProvider<CompletionParameters> {

    public static final char NAMESPACE_SEPARATOR = '\\';
    public static final char VARIABLE_PREFIX = '$';

    protected void addCompletions(
        @NotNull final CompletionParameters parameters,
        @NotNull final ProcessingContext processingContext,
        @NotNull final CompletionResultSet resultSet
    ) {
      final PsiElement position = parameters.getPosition();
      final PhpTypeDeclarationOwner declarationOwner = PhpPsiUtil.getParentOfClass(position, PhpTypeDeclarationOwner.class);
      if (declarationOwner != null) {
        final Collection<String> names = suggestNames(declarationOwner, position);
        final String positionText = position.getText();
        for (String name : names) {
          final String lookupName;
          // Names containing a namespace separator are dropped, because they cannot serve as a
          // variable name. A name whose "$"-prefixed form equals the text already at the caret is
          // also skipped, so the user is not offered exactly what they typed. The lookup name is
          // assigned inside the condition and is only computed when the first check passes.
          if ((!StringUtil.containsChar(name, NAMESPACE_SEPARATOR)) && !(positionText.equals(lookupName = VARIABLE_PREFIX + name))) {
            resultSet.addElement(LookupElementBuilder.create(lookupName));
          }
        }
      }
    }
  }

  private static class PhpFieldNamesForConstructorParametersCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext processingContext,
                                  @NotNull CompletionResultSet resultSet) {
      final ParameterList parameterList = PhpPsiUtil.getParentOfClass(parameters.getPosition(), ParameterList.class);
      final PhpClass phpClass = PhpPsiUtil.getParentOfClass(parameterList, PhpClass.class);
      if (parameterList != null && phpClass != null) {
        // Collects the names of parameters already declared in this list, so fields that already
        // have a matching parameter are not offered again.
        final Set<String> usedParameterNames = StreamEx.of(parameterList.getParameters())
                                                       .select(Parameter.class)
                                                       .map(Parameter::getName)
                                                       .toSet();
        // Offers each own non-constant field of the enclosing class as a "$"-prefixed parameter
        // name, with a field icon.
        StreamEx
          .of(phpClass.getOwnFields())
          .filter(field -> !field.isConstant())
          .map(field -> field.getName())
          .filter(fieldName -> !usedParameterNames.contains(fieldName))
          .map(fieldName -> {
            return LookupElementBuilder
              .create('$' + fieldName)
              .withIcon(PhpIcons.FIELD);
          })
          .forEach(resultSet::addElement);
      }
    }
  }

  /**
   * Provides completion for function names at function references (other than member references)
   * and at PhpDoc references.
   */
  private static class PhpFuncRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();

      // Only plain function references (not member references such as method calls) and PhpDoc
      // references are handled here.
      if (!(((parent instanceof FunctionReference) && !(parent instanceof MemberReference)) || (parent instanceof PhpDocRef))) {
        return;
      }

      PsiElement prev = position.getPrevSibling();
      // A name after "->" is a member access, so function names must not be offered there.
      if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.ARROW)) {
        return;
      }

      // Compute expected namespace for function completion items: either the namespace of an enclosing
      // group use, or the namespace written explicitly before the name.
      String namespaceName = getNamespaceNameForGroupUse(position);

      // Namespace written before the name
      if (namespaceName == null && isNamespace(prev)) {
        String fqn = getNamespace(prev, parent);
        // The written namespace is normalized to fully qualified form before it is used as a
        // filter. A null result leaves the namespace unset, so functions are not restricted by
        // namespace.
        namespaceName = fqn != null ? PhpLangUtil.toFQN(fqn) : null;
      }

      // The last argument marks completion inside a use statement, where function items are
      // inserted differently.
      addFunctionVariants(position.getProject(), null, namespaceName, PhpCompletionSorting.wrapResult(parameters, context, result), parameters,
                          parent.getParent() instanceof PhpUse);
    }
  }

  private static class PhpQualifiedFunctionAndConstantCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      final PsiElement parent = position.getParent();
      final PsiElement pparent = parent.getParent();
      if (isNamespace(position.getPrevSibling())) {
        // Propose completion for the following cases:
        // namespace subnamespace\something\...
        // use namespace\Something\...
        if (parent instanceof PhpReference) {
          final String namespaceName = ((PhpReference)parent).getNamespaceName();
          // Only explicit, non-global fully qualified namespaces are completed here.
          // Global-namespace names are left to the other providers.
          if (PhpLangUtil.isFqn(namespaceName) && !PhpLangUtil.isGlobalNamespaceFQN(namespaceName)) {
            CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);

            // namespace mysubnamespace\CONST
            // use namespace\CONST
            if (!(pparent instanceof PhpUse) || PhpUseImpl.isOfConst((PhpUse)pparent)) {
              addConstantVariants(position.getProject(), namespaceName, wrappedResult, parameters, false);
            }

            // namespace mysubnamespace\function
            addFunctionVariants(position.getProject(), pparent, namespaceName, wrappedResult, parameters, false);
          }
        }
      }
    }
  }

  /**
   * Collects unique strings, but only those accepted by the prefix matcher. Returning true for
   * rejected strings keeps the traversal going instead of stopping it.
   */
  private static class CollectFilteredUniquesProcessor extends CommonProcessors.CollectUniquesProcessor<String> {
    @NotNull
    private final PrefixMatcher myPrefixMatcher;

    CollectFilteredUniquesProcessor(@NotNull PrefixMatcher prefixMatcher) {
      myPrefixMatcher = prefixMatcher;
    }

    @Override
    public boolean process(String s) {
      if (myPrefixMatcher.prefixMatches(s)) {
        return super.process(s);
      }
      return true;
    }
  }

  /**
   * Completion for foreach(...as $key => $value) or if value references a list, foreach (...as list(...))
   * In this case proposes
   * <ul>
   * <li>proposes variable names when typing $val, $ke etc.
   * <li>proposes list when typing l, li etc.
   * </ul>
   */
  private static class PhpForeachKeyAndValueCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      if (isForeachKeyOrValue(position)) {
        // A "$" prefix means a variable name is being typed. Otherwise the user may be typing
        // "list", so the list construct is offered from the index.
        if (result.getPrefixMatcher().getPrefix().startsWith("$")) {
          // We're inside foreach (...as [offset]); add suggestions
          final PsiElement parent = position.getParent();
          final Collection<String> names = suggestNames(parent, position);

          // Complete variable names for foreach syntax
          for (String name : names) {
            result.addElement(LookupElementBuilder.create('$' + name));
          }
        } else {
          PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());
          Collection<Function> functions = phpIndex.getFunctionsByName("list");
          result.addAllElements(PhpVariantsUtil.getLookupItems(functions, false, null));
        }
      }
    }
  }

  private static class PhpCastCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      addCastTypes(result);
    }
  }

  private static class PhpSmartFunctionParametersCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      if (!(position.getParent() instanceof ConstantReference)) {
        return;
      }

      // No suggestion is made while a live template is active, so its editing is not disrupted.
      if (TemplateManager.getInstance(position.getProject()).getActiveTemplate(parameters.getEditor()) != null) {
        return;
      }

      final ParameterList parameterList = (ParameterList)PhpPsiUtil.getParentByCondition(
        position, ParameterList.INSTANCEOF, Statement.INSTANCEOF);
      if (parameterList != null) {
        final PsiElement[] referenceParameters = parameterList.getParameters();
        // We suggest completion in the following cases:
        // - function sub([completion
        // - function sub([completion, other parameters...
        if (referenceParameters.length != 0 && (referenceParameters.length != 1 || referenceParameters[0] != position.getParent())) {
          return;
        }

        final Parameter parameter = PhpWorkaroundUtil.getFunctionParameter(position);
        // The search stops at a statement boundary, so only the function that directly owns the
        // parameter is used.
        final Function function = (Function)PhpPsiUtil.getParentByCondition(parameter, Function.INSTANCEOF, Statement.INSTANCEOF);
        if (function != null) {
          result.addElement(new PhpSmartFunctionParametersLookupElement(function));
        }
      }
    }
  }

  private static class PhpUndeclaredVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      // Undeclared-variable suggestions are skipped in use lists, after a namespace keyword and in
      // foreach key/value slots. Other providers handle those places.
      if (PhpUseImpl.getUseList(position) != null ||
          isNamespace(position.getPrevSibling()) ||
          isForeachKeyOrValue(position)) {
        return;
      }

      final Function function = PhpPsiUtil.getParentOfClass(position, Function.class);
      // Parameters of the enclosing function are excluded, because they are already declared
      // variables. Outside any function, nothing is excluded.
      final Set<String> parameterNames = function != null
                                         ? Arrays.stream(function.getParameters())
                                           .map(Parameter::getName)
                                           .collect(Collectors.toSet())
                                         : Collections.emptySet();
      // Results may be patched first, then wrapped so the project's completion sorting applies.
      final CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, patchResultIfNeeded(result));
      visitScopeHolderBranches(position, element -> {
        // The element at the caret itself is not suggested. Returning false after a variable is
        // added stops descent into that element.
        if ((element instanceof Variable) && !(position.getParent() == element) && !parameterNames.contains(((Variable)element).getName())) {
          wrappedResult.addElement(PhpVariantsUtil.getLookupItem((Variable)element, null));
          return false;
        }
        return true;
      });
    }
  }

  /**
   * Yields siblings alternately from the right and the left of the start element, outward, so the
   * nearest elements come first. The start element itself is returned first, then its previous
   * sibling, then the next one to the right, and so on. When one side runs out, the other side
   * continues alone.
   */
  private static final class PhpRadialSiblingIterator implements Iterator<PsiElement> {

    private PsiElement left;
    private PsiElement right;
    private boolean isLeftNext;

    private PhpRadialSiblingIterator(final @NotNull PsiElement parent) {
      // The right cursor starts at the element itself, so it is yielded before anything on the
      // left.
      this.left = parent.getPrevSibling();
      this.right = parent;
    }

    @Override
    public boolean hasNext() {
      return ((this.left != null) || (this.right != null));
    }

    @Override
    public PsiElement next() {
      final PsiElement result;
      // The left side is taken when it is its turn, or when the right side is exhausted. This
      // keeps the iteration going after one direction ends.
      if ((this.left != null) && (this.isLeftNext || (this.right == null))) {
        this.isLeftNext = false;
        result = this.left;
        // Whitespace siblings are skipped, so alternation counts only meaningful elements.
        this.left = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(this.left, true);
        return result;
      }
      else if (this.right != null) {
        this.isLeftNext = true;
        result = this.right;
        this.right = PhpPsiUtil.getNextSiblingIgnoreWhitespace(this.right, true);
        return result;
      }
      else {
        // Reached only when both sides are null, which means hasNext() would have returned false.
        throw new IllegalStateException("hasNext() has not been called");
      }
    }
  }

  private static class PhpExpectedReturnValuesInStatementWithArgumentCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      // The nearest enclosing switch or return is found, and its argument determines the expected
      // values. Both are treated as statements with an argument.
      final StatementWithArgument phpSwitch = (StatementWithArgument)PhpPsiUtil.getParentByCondition(position,
                                                                                                     Conditions.or(PhpSwitch.INSTANCEOF,
                                                                                                                   PhpReturn.INSTANCEOF));

      // Outside a switch or return there is no expected value to suggest.
      if (phpSwitch == null) return;

      PhpExpectedReturnValuesCompletionProvider.addExpectedValuesForElement(phpSwitch.getArgument(), position, result, false);
    }
  }
}
