/*
 * Offers code completion inside composer.json. The constructor registers basic-completion
 * providers against PSI patterns, and each provider supplies one kind of suggestion: PHP
 * namespaces, classes and static methods for scripts and autoload entries; package names and
 * version constraints for dependency entries; license and stability values; script event names and
 * script references; and a packagist.org key under repositories. Three providers share the same
 * plain "string literal in composer.json" pattern, so all of them run there and each one narrows
 * the position with its own section checks. Version completion rewrites the result set's prefix in
 * several steps before adding items. Versions come from the Packagist package cache, and from
 * custom repositories through a pooled-thread task whose results are kept in a shared soft cache
 * keyed by package name.
 */
package com.jetbrains.php.composer.json;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.impl.LiveTemplateWeigher;
import com.intellij.codeInsight.lookup.AutoCompletionPolicy;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.json.codeinsight.JsonStringPropertyInsertHandler;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonPsiUtil;
import com.intellij.json.psi.JsonReferenceExpression;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PatternCondition;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.ui.IconManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.addDependency.ComposerPackage;
import com.jetbrains.php.composer.addDependency.ComposerPackagesUtil;
import com.jetbrains.php.composer.json.cache.ComposerPackagesCache;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurableForm;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.util.PhpStringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

import static com.intellij.patterns.PlatformPatterns.psiElement;

/**
 * DumbAware lets the platform run this contributor while indexes are still being built, so none of
 * the providers may assume the index is ready.
 */
public final class PhpComposerJsonCompletionContributor extends CompletionContributor implements DumbAware {

  /**
   * Offered as a package name, and compared case-insensitively against a dependency key to decide
   * whether PHP language levels are the version candidates.
   */
  @NonNls private static final String PHP = "php";

  /**
   * Prefix of extension package names. The package list builds "ext-" plus the lowercased
   * extension name, and version completion offers only "*" for such keys.
   */
  @NonNls private static final String EXT = "ext-";

  /**
   * Shared by most registrations below; it only delegates to
   * PhpComposerJsonUtils.insideComposerJson for the element.
   */
  private static final PatternCondition<PsiElement> INSIDE_COMPOSER_JSON = new PatternCondition<>("inside composer.json") {
    @Override
    public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
      return PhpComposerJsonUtils.insideComposerJson(element);
    }
  };

  /**
   * True only for a JsonProperty whose name is exactly "repositories"; any other element,
   * including null, gives false.
   */
  private static boolean isRepositoriesSection(PsiElement object) {
    return object instanceof JsonProperty && "repositories".equals(((JsonProperty)object).getName());
  }
  
  /**
   * Accepts a literal used as a key, or one not held by a property, that sits in an object
   * directly under "repositories" or in an object inside an array under it. For example
   * {"repositories": {"pack|"}} walks literal → property → object → "repositories" property, and
   * {"repositories": [{"pack|"}]} adds the array step before reaching it.
   */
  private static final PatternCondition<JsonStringLiteral> PROPERTY_KEY_INSIDE_REPOSITORIES_SECTION =
    new PatternCondition<>("Property key inside repositories section") {
    @Override
    public boolean accepts(@NotNull JsonStringLiteral element, ProcessingContext context) {
      PsiElement parent = element.getParent();
      // A literal that is the value of a property is rejected, so only key positions go on to the
      // object checks.
      if (parent instanceof JsonProperty && !JsonPsiUtil.isPropertyKey(element)) {
        return false;
      }
      JsonObject propertyObject = ObjectUtils.tryCast(parent.getParent(), JsonObject.class);
      if (propertyObject == null) {
        return false;
      }
      PsiElement objectParent = propertyObject.getParent();
      return isRepositoriesSection(objectParent) || 
             objectParent instanceof JsonArray && isRepositoriesSection(objectParent.getParent());
    }
  };

  public PhpComposerJsonCompletionContributor() {
    // The classes provider, the quoted packages provider and the versions provider below all match
    // every string literal in composer.json. Each of them decides inside addCompletions whether
    // its section applies, so adding a new section check there is how their scope gets narrowed.
    extend(CompletionType.BASIC, psiElement().withParent(JsonStringLiteral.class).with(INSIDE_COMPOSER_JSON),
           new PhpStringLiteralClassesCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(psiElement(JsonStringLiteral.class).with(PROPERTY_KEY_INSIDE_REPOSITORIES_SECTION))
             .with(INSIDE_COMPOSER_JSON), new PhpPackagistOrgDisabledRepositoryCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(JsonStringLiteral.class).with(INSIDE_COMPOSER_JSON), 
           new PhpComposerPackagesProvider(true));
    // Covers bare words typed without quotes, which the JSON PSI models as reference expressions;
    // passing false makes the packages provider wrap each name in quotes.
    extend(CompletionType.BASIC, psiElement().withParent(JsonReferenceExpression.class).with(INSIDE_COMPOSER_JSON),
           new PhpComposerPackagesProvider(false));
    extend(CompletionType.BASIC, psiElement().withParent(JsonStringLiteral.class).with(INSIDE_COMPOSER_JSON), 
           new PhpComposerPackageVersionsProvider());

    // The parent.getParent() test accepts a literal inside an array value as well, for example
    // "license": ["MIT"], where the literal's parent is the array that is the property value.
    extend(CompletionType.BASIC, psiElement().withParent(JsonStringLiteral.class)
             .with(new PatternCondition<>("inside composer.json") {
               @Override
               public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
                 final PsiElement parent = element.getParent();
                 return PhpComposerJsonUtils.insideLicenseSection(element) &&
                        (JsonPsiUtil.isPropertyValue(parent) || JsonPsiUtil.isPropertyValue(parent.getParent()));
               }
             }), new PhpLicenseProvider());

    // Same structure as the license registration: it accepts a property value or an element of an
    // array value inside the stability section.
    extend(CompletionType.BASIC, psiElement().withParent(JsonStringLiteral.class)
             .with(new PatternCondition<>("inside composer.json") {
               @Override
               public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
                 final PsiElement parent = element.getParent();
                 return PhpComposerJsonUtils.insideStabilitySection(element) &&
                        (JsonPsiUtil.isPropertyValue(parent) || JsonPsiUtil.isPropertyValue(parent.getParent()));
               }
             }), new PhpStabilityProvider());

    // Keys inside the scripts section get event names, while the registration below gives script
    // references for values in that same section.
    extend(CompletionType.BASIC, psiElement().withParent(JsonStringLiteral.class)
      .with(new PatternCondition<>("inside composer.json") {
        @Override
        public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
          return PhpComposerJsonUtils.insideScriptsSection(element) &&
            PhpComposerJsonUtils.insidePropertyKey(element);
        }
      }), new PhpComposerEventNamesCompletionProvider());

    extend(CompletionType.BASIC, psiElement().withParent(JsonStringLiteral.class)
      .with(new PatternCondition<>("inside composer.json") {
        @Override
        public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
          return PhpComposerJsonUtils.insideScriptsSection(element) &&
                 !PhpComposerJsonUtils.insidePropertyKey(element);
        }
      }), new PhpScriptsReferencesCompletionProvider());
  }

  /**
   * Suggests namespaces for autoload keys, and namespaces plus classes with their static methods
   * for script values, writing results in JSON-escaped form.
   */
  private static class PhpStringLiteralClassesCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * Joins a class and a static method in script callbacks, as in Class::method.
     */
    private static final String SEPARATOR = "::";

    private static final String SCRIPTS_SECTION = "scripts";

    /**
     * Top-level property names whose namespace keys receive namespace completion with a
     * top-level-first ordering.
     */
    @NonNls
    private static final Set<String> AUTOLOAD_SECTIONS = ContainerUtil.newHashSet("autoload", "autoload-dev");

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      // Takes the nearest enclosing property, then the property enclosing that one. In "scripts":
      // {"post-install-cmd": "Foo|"} this gives "scripts". In "autoload": {"psr-4": {"App\\|":
      // "src/"}} it gives "psr-4", whose own parent property, found on the next line, is
      // "autoload".
      final JsonProperty scripts = PhpPsiUtil.getParentOfClass(PsiTreeUtil.getParentOfType(position, JsonProperty.class), JsonProperty.class);
      // Derived from scripts, so a non-null autoload also guarantees a non-null scripts, which the
      // scripts.getName() call below depends on.
      final JsonProperty autoload = PhpPsiUtil.getParentOfClass(scripts, JsonProperty.class);
      if (scripts != null && scripts.getName().equals(SCRIPTS_SECTION) ||
          autoload != null && AUTOLOAD_SECTIONS.contains(autoload.getName()) && PhpComposerJsonUtils.insidePropertyKey(position)) {
        // A prefix already ending in "::" means the class has been typed, so only the method
        // entries are wanted and the bare class entry is suppressed.
        final boolean showClass = !result.getPrefixMatcher().getPrefix().endsWith(SEPARATOR);
        result = PhpCompletionContributor.PhpStringLiteralClassesCompletionProvider.patchPrefixMatcher(result, position);
        // Namespace lookup runs on the unescaped form of the prefix, while the matcher itself
        // keeps the text as typed.
        final String prefixWithoutEscaping = PhpStringUtil.unescapeText(result.getPrefixMatcher().getPrefix(), false);
        final String namespace = PhpCompletionContributor.PhpStringLiteralClassesCompletionProvider.getNamespace(prefixWithoutEscaping);
        final PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());

        // In autoload sections items are ranked by the number of backslashes in their lookup
        // string, and a smaller weight sorts first, so "App" comes before "App\\Models".
        if (autoload != null && AUTOLOAD_SECTIONS.contains(autoload.getName())) {
          CompletionSorter sorter = CompletionSorter
            .emptySorter()
            .weigh(new LiveTemplateWeigher())
            .weigh(new LookupElementWeigher("prefer top-level namespaces") {
              @Override
              @NotNull
              public Integer weigh(@NotNull LookupElement element) {
                return StringUtil.countChars(element.getLookupString(), '\\');
              }
            });
          result = result.withRelevanceSorter(sorter);
        }

        // Namespaces are offered everywhere this provider reaches except script keys. Partial,
        // undeclared parent namespaces are shown only in autoload sections.
        if (!PhpComposerJsonUtils.insideScriptsSection(position) || !PhpComposerJsonUtils.insidePropertyKey(position)) {
          addMatchedSubNamespaces(result.getPrefixMatcher(), namespace, result, phpIndex,
                                  autoload != null && AUTOLOAD_SECTIONS.contains(autoload.getName()));
        }
        // Classes are offered only for script values, never for keys or autoload entries.
        if (scripts.getName().equals(SCRIPTS_SECTION) && !PhpComposerJsonUtils.insidePropertyKey(position)) {
          addMatchedPhpClasses(result.getPrefixMatcher(), namespace, result, phpIndex, 
                               PhpLangUtil.toShortName(prefixWithoutEscaping), showClass);
        }
      }
    }

    /**
     * Lists the child namespaces of the namespace typed so far. It skips helper namespaces and
     * namespaces declared in files under the PHP runtime library roots, and rewrites each lookup
     * string to match the form of the typed prefix.
     */
    public static void addMatchedSubNamespaces(@NotNull PrefixMatcher prefixMatcher,
                                               @NotNull String namespace,
                                               @NotNull CompletionResultSet result,
                                               @NotNull PhpIndex phpIndex,
                                               boolean showPartial) {
      for (String namespaceName : PhpCompletionUtil.getAllChildNamespaceNames(phpIndex, namespace)) {
        namespaceName = PhpLangUtil.toFQN(namespaceName);
        if (namespaceName.startsWith("\\___PHPSTORM_HELPERS")) {
          continue;
        }
        Collection<PhpNamespace> namespaces = phpIndex.getNamespacesByName(namespaceName);
        for (PhpNamespace phpNamespace : namespaces) {
          if (ContainerUtil.exists(PhpRuntimeLibraryRootsProvider.getLibraryRoots(phpNamespace.getProject()),
                                   libraryRoot -> VfsUtilCore.isAncestor(libraryRoot, phpNamespace.getContainingFile().getVirtualFile(), false))) {
            continue;
          }

          final PhpLookupElement element = new PhpLookupElement(phpNamespace);
          element.lookupString = PhpCompletionContributor.PhpStringLiteralClassesCompletionProvider
            .adjustNamespaceToPrefix(phpNamespace.getFQN(), prefixMatcher.getPrefix());
          element.handler = NAMESPACE_HANDLER;
          result.addElement(element);

          // Walks up from each namespace's parent toward the global namespace and adds every
          // ancestor that has no declaration of its own. For example, with only \A\B\C declared,
          // it offers \A\B and then \A as separate entries.
          if (showPartial) {
            String prefix = phpNamespace.getParentNamespaceName();
            while (!PhpLangUtil.isGlobalNamespaceFQN(prefix)) {
              // The parent name is normalized to an FQN without a trailing backslash, so the index
              // lookup and the next getParentNamespaceFQN step both see the same form.
              prefix = StringUtil.trimTrailing(prefix, '\\');
              prefix = PhpLangUtil.toFQN(prefix);
              if (phpIndex.getNamespacesByName(prefix).isEmpty()) {
                final String prefixToAdd = PhpCompletionContributor.PhpStringLiteralClassesCompletionProvider
                  .adjustNamespaceToPrefix(prefix, prefixMatcher.getPrefix());
                result.addElement(LookupElementBuilder.create(prefixToAdd)
                                    .withLookupString(prefixToAdd)
                                    .withIcon(PhpIcons.NAMESPACE)
                                    .withInsertHandler(NAMESPACE_HANDLER)
                                    .withAutoCompletionPolicy(AutoCompletionPolicy.NEVER_AUTOCOMPLETE));
              }
              prefix = PhpLangUtil.getParentNamespaceFQN(prefix);
            }
          }
        }
      }
    }

    /**
     * Lookup strings may carry doubled backslashes, so they are first collapsed to single ones and
     * then escaped once, which keeps the result escaped exactly once. The replacement starts just
     * after the opening quote of the literal at the start offset and runs to the tail, so the
     * whole typed content is overwritten, not only the prefix.
     */
    private static final InsertHandler<LookupElement> NAMESPACE_HANDLER = (context, item) -> {
      String resultString = item.getLookupString().replace("\\\\", "\\");
      resultString = PhpStringUtil.escapeText(resultString, false);
      PsiElement elementAtOffset = PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset());
      context.getDocument().replaceString(elementAtOffset.getTextOffset() + 1, context.getTailOffset(), resultString);
      context.getEditor().getCaretModel().moveToOffset(context.getTailOffset());
    };

    /**
     * Drops anything from "::" onward from the class prefix, so "Foo::ba" still matches class Foo.
     * A class passes when it lies in the typed namespace or when the prefix has no backslash at
     * all, and helper classes are always excluded.
     */
    private static void addMatchedPhpClasses(@NotNull PrefixMatcher prefixMatcher, @NotNull String namespace,
                                             @NotNull CompletionResultSet result, @NotNull PhpIndex phpIndex, 
                                             @NotNull String classPrefix,
                                             boolean showClass) {
      classPrefix = classPrefix.contains(SEPARATOR) ? StringUtil.notNullize(StringUtil.substringBefore(classPrefix, SEPARATOR)) : classPrefix;
      PhpCompletionUtil.addClasses(phpIndex, prefixMatcher.cloneWithPrefix(classPrefix),
                                   aClass -> {
                                     final boolean addNewClass =
                                       PhpCompletionUtil.hasNamespace(namespace, true, aClass) ||
                                       !prefixMatcher.getPrefix().contains("\\");
                                     final boolean notInHelpers = !aClass.getFQN().startsWith("\\___PHPSTORM_HELPERS");
                                     return addNewClass && notInHelpers;
                                   },
                                   aClass -> addElement(prefixMatcher, namespace, result, aClass, showClass));
    }

    /**
     * Offers a class only when it has at least one static, non-magic method, because script
     * callbacks call static methods. Classes from runtime library files add nothing. The class
     * entry depends on showClass, while one entry per static method, with the lookup string
     * Class::method, is always added.
     */
    public static void addElement(@NotNull PrefixMatcher prefixMatcher, @NotNull String namespace, @NotNull CompletionResultSet result,
                                  PhpNamedElement namedElement, boolean showClass) {
      // The cast requires the original element to be a PhpClass; addMatchedPhpClasses passes
      // classes from the index here.
      final List<Method> staticMethods = ContainerUtil.filter(((PhpClass)namedElement.getOriginalElement()).getMethods(),
                                                              method -> method.isStatic() && !PhpLangUtil.isMagicMethod(method.getNameCS()));
      if (!staticMethods.isEmpty()) {
        if (ContainerUtil.exists(PhpRuntimeLibraryRootsProvider.getLibraryRoots(namedElement.getProject()),
                                 libraryRoot -> VfsUtilCore.isAncestor(libraryRoot, namedElement.getOriginalElement().getContainingFile().getVirtualFile(), false))) {
          return;
        }
        final PhpLookupElement element = new PhpLookupElement(namedElement);
        element.lookupString =
          PhpCompletionContributor.PhpStringLiteralClassesCompletionProvider.adjustNamespaceToPrefix(namedElement.getNamespaceName(), prefixMatcher.getPrefix()) +
          namedElement.getName();
        element.handler = ComposerJsonClassInsertHandler.INSTANCE;
        if (showClass) {
          result.addElement(element);
        }

        for (Method method : staticMethods) {
          final PhpLookupElement lookupElement = new PhpLookupElement(method) {
            @Override
            public void renderElement(@NotNull LookupElementPresentation presentation) {
              // Each method entry borrows the class entry's tail text and shows Class::method as
              // its item text, not the bare method name.
              super.renderElement(presentation);
              tailText = element.tailText;
              presentation.setItemText(namedElement.getName() + SEPARATOR + method.getName());
            }
          };
          lookupElement.lookupString = element.lookupString + SEPARATOR + method.getName();
          lookupElement.handler = ComposerJsonClassInsertHandler.INSTANCE;
          result.addElement(lookupElement);
        }
      }
    }

    /**
     * Shared by class and method entries. It writes the element's FQN, keeping the leading
     * backslash only when the lookup string has one, doubles each backslash for JSON and turns
     * each "." in the FQN into "::" so a method is written as Class::method.
     */
    private final static class ComposerJsonClassInsertHandler implements InsertHandler<PhpLookupElement> {

      private static final ComposerJsonClassInsertHandler INSTANCE = new ComposerJsonClassInsertHandler();

      @Override
      public void handleInsert(@NotNull InsertionContext context, @NotNull PhpLookupElement item) {

        PhpNamedElement element = item.getNamedElement();
        if (element != null) {
          String resultString = item.lookupString.startsWith("\\") ? element.getFQN() : PhpLangUtil.toPresentableFQN(element.getFQN());
          resultString = resultString.replace("\\", "\\\\");
          resultString = resultString.replace(".", "::");
          PsiElement elementAtOffset = PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset());
          // As in NAMESPACE_HANDLER, it replaces everything from just inside the opening quote up
          // to the tail offset.
          context.getDocument().replaceString(elementAtOffset.getTextOffset() + 1, context.getTailOffset(), resultString);
          context.getEditor().getCaretModel().moveToOffset(context.getTailOffset());
        }
      }
    }
  }

  /**
   * Suggests package names for keys in the packages sections. The same class serves quoted
   * literals and bare reference expressions.
   */
  public static class PhpComposerPackagesProvider extends CompletionProvider<CompletionParameters> {
    private final boolean myInsideStringLiteral;

    public PhpComposerPackagesProvider(boolean insideStringLiteral) {
      myInsideStringLiteral = insideStringLiteral;  
    }

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement psiElement = parameters.getPosition();
      final PsiElement parent = psiElement.getParent();
      // Property values are left to the versions provider; only keys receive package names.
      if (JsonPsiUtil.isPropertyValue(parent)) {
        return;
      }
      if (PhpComposerJsonUtils.insidePackagesSection(parameters.getOriginalPosition())) {
        // The candidates are the cached Packagist names, then "ext-" plus the lowercased name of
        // each known extension, then "php". The list is built again on each call.
        final List<String> packages = new ArrayList<>(ComposerPackagesCache.getPackageNames());
        packages.addAll(ContainerUtil.map(PhpProjectConfigurableForm.getExtensionToCategory().keySet(), 
                                          extension -> EXT + StringUtil.toLowerCase(extension)));
        packages.add(PHP);
        packages.stream()
          .map(packageName -> !myInsideStringLiteral ? "\"" + packageName + "\"" : packageName)
          .forEach(packageName -> result.addElement(LookupElementBuilder.create(new ComposerPackage(packageName), packageName)
                                                      .withInsertHandler(new JsonStringPropertyInsertHandler(
                                                        StringUtil.unquoteString(packageName)))
                                                      .withAutoCompletionPolicy(AutoCompletionPolicy.NEVER_AUTOCOMPLETE)));
      }
    }
  }

  /**
   * Suggests version constraints for values in dependency sections, using operators, wildcards,
   * fixed constraints, PHP language levels and fetched package versions.
   */
  public static class PhpComposerPackageVersionsProvider extends CompletionProvider<CompletionParameters> {

    /**
     * Versions from custom repositories, keyed by package name. Soft values may be dropped under
     * memory pressure; this class only reads entries and puts new ones.
     */
    private static final Map<String, List<String>> ourVersionCache = CollectionFactory.createConcurrentSoftMap();
    
    public static final String STAR = "*";
    /**
     * Matches a trailing "-dev", optionally preceded by a one-character-plus-"x" segment such as
     * ".x", which normalizeVersion turns into ".99".
     */
    private static final Pattern DEV_SUFFIX = Pattern.compile("(.x)?-dev$");
    /**
     * Constraint operators that are both offered as items and stripped from the prefix before
     * version matching. Set.of gives no fixed iteration order, so the order in which sign items
     * are added varies.
     */
    private static Set<String> BEFORE_SIGNS = Set.of("~", "^", ">=");

    /**
     * The order of steps matters. Range splitting runs first so that only the last constraint is
     * matched. Sign and wildcard items are added while the operator is still in the prefix, since
     * both steps check for it. The operator is removed only afterwards. For "^1.2" the sign and
     * wildcard steps add nothing, the prefix becomes "1.2", and "1.2.3" can then match.
     */
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement psiElement = parameters.getOriginalPosition();
      // Keys are handled by the packages provider; this provider only serves values.
      if (psiElement != null && JsonPsiUtil.isPropertyKey(psiElement.getParent())) {
        return;
      }
      final JsonProperty packageEntry = PhpPsiUtil.getParentOfClass(psiElement, JsonProperty.class);
      if (packageEntry == null || !PhpComposerJsonUtils.insidePackagesSection(psiElement)) {
        return;
      }
      
      result = adjustPrefixIfRange(result);
      result = addSorter(result);
      addBeforeSigns(result);
      addWildCardVersions(result);
      result = adjustPrefixIfSignificantRelease(result);
      addPackageVersions(result, psiElement, packageEntry);
    }

    private static void addPackageVersions(@NotNull CompletionResultSet result,
                                           PsiElement psiElement,
                                           JsonProperty packageEntry) {
      final List<String> versions = new ArrayList<>();
      if (packageEntry.getName().startsWith(EXT) && !packageEntry.getName().contains("/")) {
        versions.add(STAR);
      }
      else {
        final List<String> versionConstrains = Arrays.asList("@stable", "@dev");
        versions.addAll(versionConstrains);

        if (packageEntry.getName().equalsIgnoreCase(PHP)) {
          versions.addAll(ContainerUtil.map(PhpLanguageLevel.values(), level -> level.getPresentableName()));
        } else {
          fetchPackageVersions(packageEntry.getName(), psiElement.getProject(), psiElement.getContainingFile().getVirtualFile(), result);
        }
      }
      addResults(versions, result);
    }

    /**
     * Adds a wildcard form of a purely numeric prefix: "1.2" gives "1.2.*" and "1.2." gives
     * "1.2.*". It adds nothing for an empty prefix, a prefix holding "*" or letters, or one
     * starting with an operator.
     */
    private static void addWildCardVersions(@NotNull CompletionResultSet result) {
      final String prefix = result.getPrefixMatcher().getPrefix();
      if (prefix.isEmpty() ||
          prefix.contains(STAR) ||
          StringUtil.containsAlphaCharacters(prefix) ||
          ContainerUtil.exists(BEFORE_SIGNS, sign -> prefix.startsWith(sign))) {
        return;
      }
      addResults(Collections.singletonList(prefix.endsWith(".") ? prefix + STAR : prefix + ".*"), result);
    }

    @NotNull
    private static CompletionResultSet addSorter(@NotNull CompletionResultSet result) {
      // Reads the version from the lookup object when that is a String, which addResults sets to
      // the normalized version. It combines up to the first three dot-separated parts in base 100,
      // the last counted part weighing 1. For "1.2.3" that is 3 + 2·100 + 1·10000 = 10203. The
      // value is negated so newer versions sort first, and non-numeric parts count as 0.
      LookupElementWeigher newVersionFirst = new LookupElementWeigher("prefer new versions") { //NON-NLS
        @Override
        public Integer weigh(@NotNull LookupElement element) {
          String version = element.getObject() instanceof String ? (String)element.getObject() : element.getLookupString();
          List<String> parts = StringUtil.split(version, ".");
          int result = 0;
          int power = 1;
          for (int i = Math.min(parts.size() - 1, 2); i >= 0; i--) {
            result += StringUtil.parseInt(parts.get(i), 0) * power;
            power *= 100;
          }
          return -result;
        }
      };
      CompletionSorter sorter = CompletionSorter
        .emptySorter()
        .weigh(new LiveTemplateWeigher())
        .weigh(newVersionFirst);
      return result.withRelevanceSorter(sorter);
    }

    /**
     * Offers "~", "^" and ">=" in front of the current prefix unless the prefix already has an
     * operator, a "*" or letters. The lookup string drops a trailing dot, so for "1." the object
     * is "^1." and the inserted text is "^1".
     */
    private static void addBeforeSigns(@NotNull CompletionResultSet result) {
      final String prefix = result.getPrefixMatcher().getPrefix();
      if (ContainerUtil.exists(BEFORE_SIGNS, sign -> prefix.startsWith(sign)) ||
          prefix.contains(STAR) || 
          StringUtil.containsAlphaCharacters(prefix)) {
        return;
      }
      result.addAllElements(ContainerUtil.map(BEFORE_SIGNS, sign ->
        LookupElementBuilder.create(sign + prefix, sign + StringUtil.trimEnd(prefix, "."))
          .withInsertHandler(new InsertHandler<>() {
            @Override
            public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
              // With an empty prefix only the operator gets inserted, so the popup is reopened
              // right away to go on to a version.
              if (prefix.isEmpty()) {
                AutoPopupController.getInstance(context.getProject()).autoPopupMemberLookup(context.getEditor(), null);
              }
            }
          })
          .withAutoCompletionPolicy(AutoCompletionPolicy.ALWAYS_AUTOCOMPLETE)));
    }

    /**
     * Keeps only the text after the last occurrence of each splitter, applying the splitters one
     * after another. For "^1.0 || ^2." the space gives "^2." and the remaining splitters leave it
     * as it is. For ">=1.0,<2" the comma gives "<2".
     */
    @NotNull
    private static CompletionResultSet adjustPrefixIfRange(@NotNull CompletionResultSet result) {
      List<String> versionSplitters = Arrays.asList(" ", ",", "|", "-");
      //support pipe or
      for (String splitter : versionSplitters) {
        final String currentPrefix = result.getPrefixMatcher().getPrefix();
        if (currentPrefix.contains(splitter)) {
          final String newPrefix = StringUtil.substringAfterLast(currentPrefix, splitter);
          if (newPrefix != null) {
            result = result.withPrefixMatcher(newPrefix);
          }
        }
      }
      return result;
    }

    @NotNull
    private static CompletionResultSet adjustPrefixIfSignificantRelease(@NotNull CompletionResultSet result) {
      // Removes the first operator found in the prefix, so "~1.4" is matched as "1.4".
      final String prefix = result.getPrefixMatcher().getPrefix();
      String startPrefix = ContainerUtil.find(BEFORE_SIGNS, sign -> prefix.startsWith(sign));
      if (startPrefix != null) {
        result = result.withPrefixMatcher(StringUtil.trimStart(prefix, startPrefix));
      }
      return result;
    }

    /**
     * Each item's lookup object is the normalized version, which the sorter reads, and its lookup
     * string is the original version, which is shown and inserted. For example "v2.x-dev" is kept
     * as the text but sorts as "2.99".
     */
    private static void addResults(List<String> versions, @NotNull CompletionResultSet result) {
      final List<String> normalizedVersions = ContainerUtil.map(versions, version -> normalizeVersion(version));
      result.addAllElements(StreamEx.zip(versions, normalizedVersions,
                                         (ver, normVer) -> LookupElementBuilder.create(normVer, ver)
                                           .withAutoCompletionPolicy(AutoCompletionPolicy.NEVER_AUTOCOMPLETE)));
    }

    /**
     * Returns versions only for names present in the Packagist name cache. The fetch runs with
     * cancellation checks against the current or an empty indicator, and any exception is logged
     * and produces an empty list.
     */
    @NotNull
    @Unmodifiable
    public static List<String> fetchPackageVersions(@NotNull final String packageName) {
      try {
        return ApplicationUtil.runWithCheckCanceled(() -> {
            if (ComposerPackagesCache.getPackageNames().contains(packageName)) {
              return ComposerPackagesUtil.getPackagistPackage(packageName).getVersions();
            }
            return Collections.emptyList();
          }, EmptyProgressIndicator.notNullize(ProgressManager.getInstance().getProgressIndicator()));
      } catch (Exception e) {
        LOG.warn(e);
        return Collections.emptyList();
      }
    }

    /**
     * Without read access, versions are fetched in one synchronous getVersions call. With read
     * access, Packagist versions are added first and custom repository versions after them.
     */
    public static void fetchPackageVersions(@NotNull final String packageName,
                                            @Nullable Project project,
                                            @Nullable VirtualFile config,
                                            CompletionResultSet result) {
      final ProgressIndicator indicator = EmptyProgressIndicator.notNullize(ProgressManager.getInstance().getProgressIndicator());
      if (!ApplicationManager.getApplication().isReadAccessAllowed()) {
        addResults(getVersions(packageName, project, indicator), result);
        return;
      }
      addPackagistVersions(packageName, result, indicator);
      addCustomVersions(packageName, project, config, result, ComposerConfigUtils.customRepos(config), indicator);
    }

    @NotNull
    public static String normalizeVersion(@NotNull String v) {
      // "v2.1.x-dev" loses its "v" and becomes "2.1.99", and "1.0-dev" becomes "1.0.99", so
      // development branches sort just above their released line. Strings without a leading "v" or
      // a matching suffix are returned unchanged.
      return DEV_SUFFIX.matcher(StringUtil.trimStart(v, "v")).replaceFirst(".99");
    }

    /**
     * A cache hit returns at once. Otherwise the lookup runs on a pooled thread, which gives an
     * empty list when the project or config is missing or no custom repositories are configured.
     * An empty list is cached too, so the same package is not looked up again while the entry
     * lasts.
     */
    private static void addCustomVersions(@NotNull String packageName,
                                          @Nullable Project project,
                                          @Nullable VirtualFile config,
                                          CompletionResultSet result,
                                          boolean customRepos,
                                          ProgressIndicator indicator) {
      final List<String> cached = ourVersionCache.get(packageName);
      if (cached != null) {
        addResults(cached, result);
        return;
      }
      try {
        Future<List<String>> future = ApplicationManager.getApplication().executeOnPooledThread(() -> {
          if (project == null || config == null || !customRepos) return Collections.emptyList();
          return getVersions(packageName, project, indicator);
        });
        // Polls the task every 100 ms. A timeout is swallowed, and checkCanceled then lets
        // completion cancellation end the wait. ProcessCanceledException is rethrown first so the
        // catch-all below it cannot absorb it.
        while (true) {
          try {
            final List<String> versions = future.get(100, TimeUnit.MILLISECONDS);
            ourVersionCache.put(packageName, versions);
            if (versions != null) {
              addResults(versions, result);
              return;
            }
          }
          catch (ProcessCanceledException e) {
            throw e;
          }
          catch (Exception ignored) {
          }
          ProgressManager.checkCanceled();
        }
      }
      catch (Exception ignored) {
      }
    }

    /**
     * Same lookup as the public single-argument fetchPackageVersions, but any failure adds nothing
     * and is not logged.
     */
    private static void addPackagistVersions(@NotNull String packageName, CompletionResultSet result, ProgressIndicator indicator) {
      //add from packagist
      try {
        addResults(ApplicationUtil.runWithCheckCanceled(() -> {
          if (ComposerPackagesCache.getPackageNames().contains(packageName)) {
            return ComposerPackagesUtil.getPackagistPackage(packageName).getVersions();
          }
          return Collections.emptyList();
        }, indicator), result);
      }
      catch (Exception ignored) {
      }
    }

    /**
     * Looks the package up using the cached valid composer.json and the given indicator. A missing
     * package and an IOException both give an empty list.
     */
    private static List<String> getVersions(@NotNull String packageName, @Nullable Project project, ProgressIndicator indicator) {
      try {
        ComposerPackage aPackage = ComposerPackagesUtil.getComposerPackage(packageName, project, ComposerPackagesCache.getValidComposerJson(), indicator);
        return aPackage != null ? aPackage.getVersions() : Collections.emptyList();
      }
      catch (IOException ignored) {
      }
      return Collections.emptyList();
    }
  }

  /**
   * Offers a fixed list of license identifiers for license values. ALWAYS_AUTOCOMPLETE inserts a
   * single remaining match without showing the popup.
   */
  public static class PhpLicenseProvider extends CompletionProvider<CompletionParameters> {

    @NonNls
    private static final List<String> LICENSES =
      new SmartList<>("MIT", "BSD-3-Clause", "JSON", "GPL-2.0-only", "GPL-2.0-or-later", "OSL-3.0", "AFL-3.0", "OpenSSL",
                      "Apache-2.0", "curl", "DOC", "LGPL-2.0-only", "LGPL-2.0-or-later", "LGPL-2.1-only", "LGPL-2.1-or-later",
                      "BSD-2-Clause", "GPL-3.0-only", "GPL-3.0-or-later", "Zlib", "ICU", "LGPL-3.0-only", "LGPL-3.0-or-later",
                      "MPL-1.0", "MPL-1.1", "ISC", "proprietary");

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      LICENSES.forEach(version -> {
        result.addElement(
          LookupElementBuilder.create(version).withAutoCompletionPolicy(AutoCompletionPolicy.ALWAYS_AUTOCOMPLETE));
      });
    }
  }

  /**
   * Offers the fixed stability names for values in the stability section.
   */
  public static class PhpStabilityProvider extends CompletionProvider<CompletionParameters> {
    @NonNls
    private static final List<String> STABILITIES = new SmartList<>("dev", "alpha", "beta", "RC", "stable");

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      STABILITIES.forEach(version -> result.addElement(
        LookupElementBuilder.create(version).withAutoCompletionPolicy(AutoCompletionPolicy.ALWAYS_AUTOCOMPLETE)));
    }
  }

  /**
   * Package-private so that the scripts references provider can leave these names out of its "@"
   * items.
   */
  static class PhpComposerEventNamesCompletionProvider extends CompletionProvider<CompletionParameters> {
    @NonNls
    static final List<String> EVENTS_NAMES = new SmartList<>(
      "pre-archive-cmd", "post-archive-cmd", "pre-dependencies-solving", "post-dependencies-solving", "init", "command",
      "pre-file-download", "pre-command-run");

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      EVENTS_NAMES.forEach(version -> result.addElement(LookupElementBuilder
                                                          .create(version)
                                                          .withIcon(IconManager.getInstance().getPlatformIcon(
                                                            com.intellij.ui.PlatformIcons.Property))
                                                          .withInsertHandler(new JsonStringPropertyInsertHandler(version))
                                                          .withAutoCompletionPolicy(AutoCompletionPolicy.ALWAYS_AUTOCOMPLETE)));
    }
  }

  private static class PhpScriptsReferencesCompletionProvider extends CompletionProvider<CompletionParameters> {
    @NonNls
    static final List<String> BASE_REFS = new SmartList<>("@php", "@composer", "@putenv");

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
      JsonProperty property = PhpPsiUtil.getParentOfClass(parameters.getOriginalPosition(), JsonProperty.class);
      BASE_REFS.forEach(ref -> result.addElement(
        LookupElementBuilder.create(ref)
                            .withAutoCompletionPolicy(AutoCompletionPolicy.ALWAYS_AUTOCOMPLETE)));

      JsonPsiUtil.getOtherSiblingPropertyNames(property)
        .forEach(name -> {
          if (!PhpComposerEventNamesCompletionProvider.EVENTS_NAMES.contains(name)) {
            result.addElement(
              LookupElementBuilder.create("@" + name)
                                  .withAutoCompletionPolicy(AutoCompletionPolicy.ALWAYS_AUTOCOMPLETE));
          }
        });
    }
  }

  /**
   * Offers "packagist.org" as a key inside repositories; its insert handler rewrites the whole
   * entry as "packagist.org":false.
   */
  private static class PhpPackagistOrgDisabledRepositoryCompletionProvider extends CompletionProvider<CompletionParameters> {
    private static final String PACKAGIST_DISABLED_PROPERTY_TEXT = "\"packagist.org\":false";

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      result.addElement(LookupElementBuilder.create("packagist.org")
                          .withInsertHandler(PhpPackagistDisabledInsertHandler.INSTANCE));
    }

    private static class PhpPackagistDisabledInsertHandler implements InsertHandler<LookupElement> {

      private static final PhpPackagistDisabledInsertHandler INSTANCE = new PhpPackagistDisabledInsertHandler();

      @Override
      public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
        final PsiElement element = context.getFile().findElementAt(context.getStartOffset());
        final JsonStringLiteral literal = PhpPsiUtil.getParentOfClass(element, false, JsonStringLiteral.class);
        if (literal == null) {
          return;
        }
        final JsonProperty property = ObjectUtils.tryCast(literal.getParent(), JsonProperty.class);
        if (property == null) {
          return;
        }
        // Acts only while the property still has no value. The new property's end is computed from
        // its start plus the inserted text length, because the old range no longer matches the
        // document after the replacement.
        if (property.getValue() == null) {
          final TextRange propertyTextRange = property.getTextRange();
          context.getDocument().replaceString(propertyTextRange.getStartOffset(), propertyTextRange.getEndOffset(), PACKAGIST_DISABLED_PROPERTY_TEXT);
          final int endOffsetNewProperty = propertyTextRange.getStartOffset() + PACKAGIST_DISABLED_PROPERTY_TEXT.length();
          context.getEditor().getCaretModel().moveToOffset(endOffsetNewProperty);
          //Need to invoke reformatting of just inserted element replacing range explicitly to reformat new element
          PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
          CodeStyleManager.getInstance(context.getProject()).reformatText(context.getFile(), propertyTextRange.getStartOffset(), endOffsetNewProperty);
        }
      }
    }
  }

  /**
   * Used by the single-argument fetchPackageVersions to log fetch failures.
   */
  private static final Logger LOG = Logger.getInstance(PhpComposerJsonCompletionContributor.class);

}
