package com.jetbrains.php.completion;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.completion.insert.PhpNamedElementInStringLiteralInsertHandler;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpUndefinedMethodInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.util.PhpStringUtil;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {

  private static class PhpExpectedFunctionArgumentsCompletionProvider extends CompletionProvider<CompletionParameters> {
    private static boolean matchesExpectedArgumentSet(Set expectedArgumentsSet, PhpExpectedFunctionArgument argument) {
      final String argumentSet = StringUtil.notNullize(argument.getArgumentSet());
      return expectedArgumentsSet.contains(argumentSet);
    }

    private static boolean isAncestorOf(PsiElement position, PsiElement arg) {
      return PsiTreeUtil.isAncestor(arg, position, false);
    }
  }

  private static class PhpClassNameByFileNameCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement sibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(position, true);
      // Offers the file name as the type name only right after a class, interface, trait or enum
      // keyword, and only if it is a valid class name.
      if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.kwCLASS, PhpTokenTypes.kwINTERFACE, PhpTokenTypes.kwTRAIT, PhpTokenTypes.kwENUM)) {
        final PsiFile file = position.getContainingFile();
        // E.g. a file "UserRepo.php" suggests "UserRepo".
        final String name = PhpNameUtil.getNameWithoutExtension(file.getName());
        if (PhpNameUtil.isValidClassName(name)) {
          result.addElement(LookupElementBuilder.create(name));
        }
      }
    }
  }

  public static class PhpStringLiteralClassesCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {

      // Runs on extended completion everywhere, otherwise only when the caret sits on a class
      // callback reference inside a string.
      if (parameters.isExtendedCompletion() || isClassReferenceInString(parameters)) {
        addCompletions(parameters, result);
      }
    }

    private static boolean isClassReferenceInString(@NotNull CompletionParameters parameters) {
      final PsiReference reference = parameters.getPosition().getContainingFile().findReferenceAt(parameters.getOffset());
      return reference instanceof PhpCallbackReferenceBase.PhpClassCallbackReference;
    }

    public static void addCompletions(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      // Heredoc bodies get no class-name completion.
      if (PhpPsiUtil.isOfType(parent, PhpElementTypes.HEREDOC)) {
        return;
      }

      result = patchPrefixMatcher(result, position);

      // The prefix is unescaped using single-quote rules only when the enclosing token is a
      // single-quoted literal; otherwise double-quote rules apply.
      String prefixWithoutEscaping = getPrefixWithoutEscaping(parent, result.getPrefixMatcher());
      String namespace = getNamespace(prefixWithoutEscaping);

      PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());

      addMatchedSubNamespaces(result.getPrefixMatcher(), namespace, result, phpIndex);

      // Classes are matched on the short name only, e.g. prefix "\A\B\Fo" matches against "Fo"
      // while candidates are restricted to namespace "\A\B\".
      addMatchedPhpClasses(result.getPrefixMatcher(), namespace, result, phpIndex, PhpLangUtil.toShortName(prefixWithoutEscaping));
    }

    @NotNull
    public static CompletionResultSet patchPrefixMatcher(@NotNull CompletionResultSet result, PsiElement position) {
      final String prefix = result.getPrefixMatcher().getPrefix();
      // The caret element may start with a backslash that the computed prefix dropped; restoring
      // it keeps lookup strings and matching consistent with what the user typed, e.g. text "\Foo"
      // with prefix "Foo" becomes "\Foo".
      if (position.getText().startsWith("\\") && !prefix.startsWith("\\")) {
        result = result.withPrefixMatcher("\\" + prefix);
      }
      return result;
    }

    @NotNull
    public static String getNamespace(String prefixWithoutEscaping) {
      String namespace = PhpLangUtil.toFQN(PhpLangUtil.getParentQualifiedName(prefixWithoutEscaping));
      // Ensures a non-empty namespace ends in exactly one separator; an empty result stays empty
      // so callers can treat it as no namespace.
      if (!namespace.endsWith("\\") && !StringUtil.isEmpty(namespace)) {
        namespace += "\\";
      }
      return namespace;
    }

    protected static String getPrefixWithoutEscaping(PsiElement parent, PrefixMatcher prefixMatcher) {
      boolean singleLiteral = PhpPsiUtil.isOfType(parent, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);
      return PhpStringUtil.unescapeText(prefixMatcher.getPrefix(), singleLiteral);
    }

    public static void addMatchedSubNamespaces(@NotNull PrefixMatcher prefixMatcher,
                                               @NotNull String namespace,
                                               @NotNull CompletionResultSet result,
                                               @NotNull PhpIndex phpIndex) {
      Collection<String> phpNamespaces = PhpCompletionUtil.getAllChildNamespaceNames(phpIndex, namespace);
      for (String childNamespace : phpNamespaces) {
        childNamespace = PhpLangUtil.toFQN(childNamespace);
        // Helper namespaces under "\___PHPSTORM_HELPERS" are never offered.
        if (childNamespace.startsWith("\\___PHPSTORM_HELPERS")) {
          continue;
        }

        for (PhpNamespace phpNamespace : phpIndex.getNamespacesByName(childNamespace)) {
          final PhpLookupElement element = new PhpLookupElement(phpNamespace);
          element.handler = PhpNamedElementInStringLiteralInsertHandler.getInstance();
          element.lookupString = adjustNamespaceToPrefix(phpNamespace.getFQN(), prefixMatcher.getPrefix());
          result.addElement(element);
        }
      }
    }

    private static void addMatchedPhpClasses(@NotNull PrefixMatcher prefixMatcher,
                                             @NotNull String namespace,
                                             @NotNull CompletionResultSet result,
                                             @NotNull PhpIndex phpIndex,
                                             @NotNull String classPrefix) {
      boolean globalNamespace = PhpLangUtil.isGlobalNamespaceFQN(namespace);
      // The class matcher is cloned with the short name, but the lookup string is built from the
      // full prefix in addElement, so both matchers are needed.
      PrefixMatcher matcher = prefixMatcher.cloneWithPrefix(classPrefix);
      Predicate<PhpClass> predicate = aClass -> filterElement(namespace, globalNamespace, aClass);
      Consumer<PhpClass> adder = aClass -> addElement(prefixMatcher, namespace, result, globalNamespace, aClass);
      PhpCompletionUtil.addClasses(phpIndex, matcher, predicate, adder);
      PhpCompletionUtil.addInterfaces(phpIndex, predicate, adder, matcher);
      // Traits are matched with the full prefix matcher rather than the short-name one used for
      // classes and interfaces.
      PhpCompletionUtil.addTraits(phpIndex, prefixMatcher, predicate, adder);
    }

    public static boolean filterElement(@NotNull String namespace, boolean globalNamespace, PhpNamedElement element) {
      if (!globalNamespace && !PhpCompletionUtil.hasNamespace(namespace, false, element)) {
        return false;
      }
      // Elements whose FQN starts with "\___PHPSTORM_HELPERS" are excluded even when the namespace
      // filter passes.
      return !element.getFQN().startsWith("\\___PHPSTORM_HELPERS");
    }

    public static void addElement(@NotNull PrefixMatcher prefixMatcher,
                                  @NotNull String namespace,
                                  @NotNull CompletionResultSet result,
                                  boolean globalNamespace,
                                  PhpNamedElement namedElement) {
      PhpLookupElement element = new PhpLookupElement(namedElement);
      element.handler = PhpNamedElementInStringLiteralInsertHandler.getInstance();
      // In the global namespace the element keeps its default lookup string; elsewhere the
      // namespace adjusted to the prefix style is prepended to the short name.
      if (!globalNamespace) {
        element.lookupString = adjustNamespaceToPrefix(namespace, prefixMatcher.getPrefix()) + namedElement.getName();
      }
      result.addElement(element);
    }

    @NotNull
    public static String adjustNamespaceToPrefix(@NotNull String namespace, @NotNull String prefix) {
      namespace = prefix.startsWith("\\") ? namespace : PhpLangUtil.toPresentableFQN(namespace);
      if (!StringUtil.isEmpty(namespace)) {
        namespace += "\\";
      }
      // A doubled backslash in the prefix means the user is writing escaped separators inside the
      // string, so every separator in the namespace is doubled too, e.g. "\A\B\" becomes
      // "\\A\\B\\".
      if (prefix.contains("\\\\")) {
        namespace = StringUtil.replace(namespace, "\\", "\\\\");
      }
      return namespace;
    }
  }

  /**
   * Records the method name seen inside a method_exists check while the reaching-definition
   * analysis runs; the last call to createResult wins.
   */
  private static final class PhpMethodExistsNameFinder extends PhpUndefinedMethodInspection.PhpMethodExistsReachingDFAnalyzer {

    private String myFoundMethodName;

    private PhpMethodExistsNameFinder(@NotNull PhpExpression classReference) {
      super(classReference, null);
    }

    @Override
    protected @Nullable PhpReachingDefinitionDFAnalyzer.Result createResult(String methodNameInsideMethodExists, boolean isMethodExists) {
      // Stored before delegating so the name is available regardless of what the superclass
      // returns.
      myFoundMethodName = methodNameInsideMethodExists;
      return super.createResult(methodNameInsideMethodExists, isMethodExists);
    }
  }

  private static class PhpVersionsCompletionProvider extends CompletionProvider<CompletionParameters> {
    private static final int MAX_MINOR_PHP_VERSION = 50;

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // Produces every "major.minor" pair from each language level's presentable name with minors
      // 0 to 49, e.g. "8.1.0" style strings built as name plus "." plus minor.
      Arrays.stream(PhpLanguageLevel.values())
        .flatMap(v -> IntStream.range(0, MAX_MINOR_PHP_VERSION).mapToObj(minor -> v.getPresentableName() + "." + minor))
        .map(LookupElementBuilder::create)
        .forEach(result::addElement);
    }
  }
}
