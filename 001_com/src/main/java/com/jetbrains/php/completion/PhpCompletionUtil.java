/*
 * Static helpers for PHP code completion, both in the editor and in plain text fields that take a
 * namespace or class name. Namespace and class candidates come from PhpIndex. They are filtered by
 * a prefix matcher and a predicate, then fed through a LimitedProcessor that stops once half the
 * registry completion-variant limit has been accepted. Text-field completion is set up by wrapping
 * a field in a PhpFullyQualifiedNameTextFieldCompletionProvider. A document listener then reopens
 * the popup whenever a namespace separator is typed at the end of the field. PhpClassKind lets one
 * enumeration routine, addClassEntries, serve classes, interfaces and traits, including their
 * aliases.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PsiNamePatternCondition;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.ui.EditorTextField;
import com.intellij.util.Processor;
import com.intellij.util.TextFieldCompletionProvider;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.classAlias.PhpClassAliasIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributesFQNsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassAliasFqnIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionUtil {
  /**
   * Rejects only this exact namespace string; the strings it sees are the presentable names
   * produced by processNamespacesPrefixes.
   */
  private static final Predicate<String> NOT_FROM_PHPSTORM_HELPERS_PREDICATE = s -> !"___PHPSTORM_HELPERS".equals(s);

  private PhpCompletionUtil() {
  }

  public static void showCompletion(@NotNull InsertionContext context) {
    showCompletion(context.getEditor());
  }

  public static void showCompletion(@NotNull Editor editor) {
    // The null condition passed to autoPopupMemberLookup puts no extra check on when the popup may
    // open.
    AutoPopupController.getInstance(editor.getProject()).autoPopupMemberLookup(editor, null);
  }

  public static void addSubNamespaces(@NotNull String namespaceName, @NotNull final CompletionResultSet result, PhpIndex index,
                                      @Nullable InsertHandler<LookupElement> insertHandler) {
    // The project may be null here only because onlyAttributes is false and the index is supplied,
    // so the project is never read further down.
    addSubNamespaces(null, namespaceName, result, insertHandler, false, index);
  }
  public static void addSubNamespaces(@Nullable Project project, @NotNull String namespaceName, @NotNull final CompletionResultSet result, 
                                      @Nullable InsertHandler<LookupElement> insertHandler,
                                      boolean onlyAttributes) {
    addSubNamespaces(project, namespaceName, result, insertHandler, onlyAttributes, null);
  }

  public static void addSubNamespaces(@Nullable Project project, @NotNull String namespaceName, @NotNull final CompletionResultSet result, 
                                      @Nullable InsertHandler<LookupElement> insertHandler,
                                      boolean onlyAttributes, @Nullable PhpIndex phpIndex) {
    // Each accepted namespace becomes one lookup element. The lookup object is the namespace with
    // the presentable parent trimmed from its start, and the typed and shown text is its short
    // name. When the short name differs from the full name, the full name is appended as grey tail
    // text.
    Consumer<String> adder = namespace -> {
      final String shortName = PhpLangUtil.toShortName(namespace);
      final String partialNamespaceName = StringUtil.trimStart(namespace, PhpLangUtil.toPresentableFQN(namespaceName));
      LookupElementBuilder element = LookupElementBuilder.create(partialNamespaceName, shortName).withPresentableText(shortName).withIcon(PhpIcons.NAMESPACE)
        .withInsertHandler(insertHandler);
      if (!PhpLangUtil.equalsClassNames(shortName, namespace)) {
        element = element.withTailText("(" + namespace + ")", true);
      }

      result.addElement(element);
    };
    // The predicate decides which namespaces reach the adder. The LimitedProcessor caps how many
    // are added and reports when to stop.
    Predicate<String> predicate = createNamespacePredicate(project, onlyAttributes);
    LimitedProcessor<String> processor = new LimitedProcessor<>(predicate, adder);

    PhpNamespacePrefixMatcher matcher = new PhpNamespacePrefixMatcher(result.getPrefixMatcher());
    // The overloads pass either a project or an index, and the index falls back to the project's
    // instance when none is supplied.
    if (phpIndex == null) phpIndex = PhpIndex.getInstance(project);

    // Child namespace FQNs are filtered and ordered by the namespace-aware matcher before any of
    // them is expanded into prefixes.
    final Collection<String> filtered = matcher.sortMatching(phpIndex.getAllChildNamespacesFqns(PhpLangUtil.toFQN(namespaceName)));
    for (String childNamespaceFqn : filtered) {
      ProgressIndicatorProvider.checkCanceled();
      // Names with no namespace declaration in the index are skipped, so they add nothing to the
      // limit.
      if (phpIndex.getNamespacesByName(childNamespaceFqn).isEmpty()) continue;

      // Starting the scan at the parent's FQN length means only the segments below the parent are
      // emitted. A false return means the limit was reached, so the loop ends early.
      if (!processNamespacesPrefixes(childNamespaceFqn, PhpLangUtil.toFQN(namespaceName).length(), processor)) {
        return;
      }
    }
  }

  /**
   * With onlyAttributes set, the attribute FQN keys are read from the file index once per call. A
   * namespace is kept only if at least one attribute FQN begins with its FQN form.
   */
  private static Predicate<String> createNamespacePredicate(@Nullable Project project, boolean onlyAttributes) {
    if (onlyAttributes) {
      Collection<String> attributesFQNs = FileBasedIndex.getInstance().getAllKeys(PhpAttributesFQNsIndex.KEY, project);

      return s -> NOT_FROM_PHPSTORM_HELPERS_PREDICATE.test(s) && ContainerUtil.exists(attributesFQNs, 
                     attrFQN -> StringUtil.startsWith(attrFQN, PhpLangUtil.toFQN(s)));
    }
    return NOT_FROM_PHPSTORM_HELPERS_PREDICATE;
  }

  /**
   * Emits every prefix of namespaceFqn that ends just before a separator at or after indexFrom,
   * then the full name, each in presentable form. For example, for "\A\B\C" with indexFrom 2, it
   * emits "\A", then "\A\B", then "\A\B\C". A separator at index 0 stops the loop at once, because
   * only positive indexes continue. The method returns false as soon as the processor asks to
   * stop.
   */
  private static boolean processNamespacesPrefixes(@NotNull String namespaceFqn, int indexFrom, @NotNull Processor<? super String> processor) {
    for (int separatorIndex = namespaceFqn.indexOf("\\", indexFrom); separatorIndex > 0; separatorIndex = namespaceFqn.indexOf(
      "\\", separatorIndex + 1)) {
      if (!processor.process(PhpLangUtil.toPresentableFQN(namespaceFqn.substring(0, separatorIndex)))) {
        return false;
      }
    }

    return processor.process(PhpLangUtil.toPresentableFQN(namespaceFqn));
  }

  @NotNull
  public static Collection<String> getAllChildNamespaceNames(@NotNull PhpIndex phpIndex, @NotNull String parent) {
    // Walks the namespace tree by repeatedly asking the index for the direct children of a queued
    // parent, until no queued parent has children. Each child name is appended straight onto its
    // parent string. Queued names therefore get a trailing separator, and the initial parent needs
    // one of its own to produce well-formed names. The PriorityQueue polls parents in string
    // order, so the walk is neither depth- nor breadth-first.
    Collection<String> values = new ArrayList<>();
    Queue<String> toProcess = new PriorityQueue<>();
    toProcess.add(parent);
    while (!toProcess.isEmpty()) {
      String next = toProcess.poll();
      Collection<String> children = phpIndex.getChildNamespacesByParentName(next);
      for (String child : children) {
        String childQualifiedName = next + child;
        toProcess.add(childQualifiedName + "\\");
        values.add(PhpLangUtil.toPresentableFQN(childQualifiedName));
      }
    }

    return values;
  }

  /**
   * Only values accepted by the predicate use up the budget; rejected values are dropped without
   * counting.
   */
  static final class LimitedProcessor<T> implements Processor<T> {

    /**
     * Starts at getLimit() and is decremented once per added value.
     */
    private int myLimit;
    @NotNull private final Predicate<? super T> predicate;
    @NotNull private final Consumer<? super T> adder;

    public LimitedProcessor(@NotNull Predicate<? super T> predicate, @NotNull Consumer<? super T> adder) {
      myLimit = getLimit();
      this.predicate = predicate;
      this.adder = adder;
    }

    @Override
    public boolean process(T value) {
      // Checking for cancellation on every value lets a long index walk stop promptly when the
      // completion is cancelled.
      ProgressIndicatorProvider.checkCanceled();
      if (predicate.test(value)) {
        adder.accept(value);
        myLimit--;
      }

      // Returns false once the budget reaches zero, which tells callers to stop. With getLimit()
      // at 250, the 250th accepted value is still added before false is returned. A limit of 0 or
      // less still admits the first accepted value.
      return myLimit > 0;
    }
  }

  /**
   * An empty namespaceName matches every element. With allowGlobal, elements in the global
   * namespace "\" also match. Otherwise the element's namespace string must equal namespaceName,
   * ignoring case, in exactly the same form.
   */
  public static <T extends PhpNamedElement> boolean hasNamespace(String namespaceName, boolean allowGlobal, T element) {
    if (StringUtil.isEmpty(namespaceName)) {
      return true;
    }
    final String ns = element.getNamespaceName();
    return (allowGlobal && ns.equals("\\")) || ns.equalsIgnoreCase(namespaceName);
  }

  public static boolean hasNamespace(@NotNull PhpNamedElement element, @NotNull String namespaceFQN) {
    final String classNamespace = element.getNamespaceName();
    // The element's namespace has one trailing separator trimmed before comparison. For example,
    // "\A\B\" is compared as "\A\B" against namespaceFQN.
    return PhpLangUtil.equalsClassNames(namespaceFQN, StringUtil.trimEnd(classNamespace, "\\"));
  }

  public static void installAutoCompletionAfterNamespaceSeparator(@NotNull final EditorTextField editorTextField, @NotNull Disposable disposable) {
    editorTextField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        // Fires only when the inserted fragment is exactly one separator and it ends the document.
        // The length is read after the change, so offset + 1 equals it only at the end, and typing
        // "\" in the middle of the text does not open the popup.
        if ("\\".contentEquals(event.getNewFragment()) && (event.getDocument().getTextLength() == event.getOffset() + 1)) {
          showCompletion(editorTextField.getEditor());
        }
      }
    }, disposable);
  }
  public static void installNamespaceCompletion(@NotNull final EditorTextField field,
                                                @Nullable String initialVariant,
                                                @NotNull Disposable disposable) {
    Project project = field.getProject();
    new PhpFullyQualifiedNameTextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String namespaceName, @NotNull String prefix, @NotNull CompletionResultSet result) {
        // The separator is appended so the parent is trimmed together with its trailing separator
        // from each child's lookup object. stopHere keeps other contributors from adding variants
        // to this field.
        PhpCompletionUtil.addSubNamespaces(project, namespaceName + "\\", result, PhpNamespaceWithoutEndSeparatorInsertHandler.INSTANCE, false);
        result.stopHere();
      }
    }.apply(field, StringUtil.notNullize(initialVariant));
    installAutoCompletionAfterNamespaceSeparator(field, disposable);
  }

  @Deprecated(forRemoval = true)
  public static void installClassCompletion(@NotNull final EditorTextField field,
                                               @Nullable String initialVariant,
                                               @NotNull Disposable disposable) {
    // A null condition makes createPredicate accept every class.
    installClassCompletion(field, initialVariant, disposable, null);
  }
  public static void installClassCompletion(@NotNull final EditorTextField field,
                                            @Nullable String initialVariant,
                                            @NotNull Disposable disposable,
                                            @Nullable Condition<? super PhpClass> condition,
                                            String ... additionalElements) {
    Project project = field.getProject();

    new PhpFullyQualifiedNameTextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String namespaceName, @NotNull String prefix, @NotNull CompletionResultSet result) {
        // In the global namespace, the condition filters the classes and any extra strings are
        // offered. Inside a named namespace, classes are limited to that namespace and the
        // condition is not applied.
        addClassCompletionVariants(namespaceName, prefix, result, project, condition, additionalElements);

        result.stopHere();
      }
    }.apply(field, StringUtil.notNullize(initialVariant));
    installAutoCompletionAfterNamespaceSeparator(field, disposable);
  }

  public static void installClassInterfaceCompletion(@NotNull final EditorTextField field,
                                                     @Nullable String initialVariant,
                                                     @NotNull Disposable disposable,
                                                     @Nullable Condition<? super PhpClass> condition,
                                                     String ... additionalElements) {
    Project project = field.getProject();

    new PhpFullyQualifiedNameTextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String namespaceName, @NotNull String prefix, @NotNull CompletionResultSet result) {
        addClassCompletionVariants(namespaceName, prefix, result, project, condition, additionalElements);

        PhpIndex phpIndex = PhpIndex.getInstance(project);
        CamelHumpMatcher matcher = new CamelHumpMatcher(prefix);
        if (PhpLangUtil.isGlobalNamespaceName(namespaceName)) {
          // Interfaces follow the same split as classes: condition-filtered with namespace shown
          // at global level, namespace-filtered and shown short otherwise.
          addInterfaces(phpIndex, createPredicate(condition), clazz -> addClassLookupElement(result, clazz, true), matcher);
          for (String element : additionalElements) {
            result.addElement(LookupElementBuilder.create(element));
          }
        }
        else {
          final String namespaceFqn = PhpLangUtil.toFQN(namespaceName);

          addInterfaces(phpIndex, clazz -> hasNamespace(clazz, namespaceFqn), clazz -> addClassLookupElement(result, clazz, false), matcher);
        }
        // Traits are offered only when the project's language level supports constants in traits.
        // They always use the condition, whatever namespace was typed.
        if (PhpLanguageFeature.CONSTANTS_IN_TRAITS.isSupported(project)) {
          addTraits(phpIndex, matcher, createPredicate(condition), clazz -> addClassLookupElement(result, clazz, true));
        }

        result.stopHere();
      }
    }.apply(field, StringUtil.notNullize(initialVariant));
    installAutoCompletionAfterNamespaceSeparator(field, disposable);
  }

  private static void addClassCompletionVariants(@NotNull String namespaceName,
                                                 @NotNull String prefix,
                                                 @NotNull CompletionResultSet result,
                                                 Project project,
                                                 @Nullable Condition<? super PhpClass> condition,
                                                 String[] additionalElements) {
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    final CamelHumpMatcher prefixMatcher = new CamelHumpMatcher(prefix);
    if (PhpLangUtil.isGlobalNamespaceName(namespaceName)) {
      // At global level, entries show their namespace and get the full-name insert handler, which
      // writes the namespace in front of the chosen short name.
      addClasses(phpIndex, prefixMatcher, createPredicate(condition), clazz -> addClassLookupElement(result, clazz, true));
      for (String element : additionalElements) {
        result.addElement(LookupElementBuilder.create(element));
      }
    }
    else {
      final String namespaceFqn = PhpLangUtil.toFQN(namespaceName);
      addClasses(phpIndex, prefixMatcher, clazz -> hasNamespace(clazz, namespaceFqn), clazz -> addClassLookupElement(result, clazz, false));
    }
    // Sub-namespaces are always offered in addition to classes, so the user can keep drilling
    // down.
    addSubNamespaces(namespaceName, result, project);
  }

  public static void addSubNamespaces(@NotNull String namespaceName, @NotNull final CompletionResultSet result, Project project) {
    // The appended separator makes the parent's presentable form include it when trimmed from
    // children. The appender handler types "\" after a namespace is chosen.
    addSubNamespaces(project, namespaceName + "\\", result,
      PhpNamespaceSeparatorAppenderInsertHandler.INSTANCE, false);
  }

  @Deprecated
  public static void addClasses(@NotNull String namePrefix, @NotNull CompletionResultSet result, @NotNull PhpIndex phpIndex,
                                @Nullable Condition<? super PhpClass> condition) {
    addClasses(phpIndex, new CamelHumpMatcher(namePrefix), createPredicate(condition), 
      clazz -> addClassLookupElement(result, clazz, true));
  }


  @NotNull
  private static Predicate<PhpClass> createPredicate(@Nullable Condition<? super PhpClass> condition) {
    // A null condition accepts everything.
    return aClass -> condition == null || condition.value(aClass);
  }

  private static void addClassLookupElement(@NotNull CompletionResultSet result, @NotNull PhpClass clazz, boolean showNamespace) {
    // Only entries shown with their namespace get an insert handler. Without one, the lookup
    // inserts just the short name, which fits fields whose namespace is already typed.
    result.addElement(new PhpClassLookupElement(clazz, showNamespace, showNamespace ? PhpClassFullNameInsertHandler.INSTANCE : null));
  }

  private static class PhpNamespaceSeparatorAppenderInsertHandler implements InsertHandler<LookupElement> {
    private static final InsertHandler<LookupElement> INSTANCE = new PhpNamespaceSeparatorAppenderInsertHandler();
    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      PhpInsertHandlerUtil.insertStringAtCaret(context, "\\");
    }
  }

  private static class PhpNamespaceWithoutEndSeparatorInsertHandler implements InsertHandler<LookupElement> {
    private static final InsertHandler<LookupElement> INSTANCE = new PhpNamespaceWithoutEndSeparatorInsertHandler();

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      // The lookup object is the partial namespace set as the first argument of
      // LookupElementBuilder.create in addSubNamespaces. Any other object type is ignored.
      Object qualifier = item.getObject();
      if (qualifier instanceof String) {
        PhpInsertHandlerUtil.insertQualifier(context, (String) qualifier);
      }
    }
  }
  private static class PhpClassFullNameInsertHandler implements InsertHandler<LookupElement> {
    private static final InsertHandler<LookupElement> INSTANCE = new PhpClassFullNameInsertHandler();

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      Object o = item.getObject();
      if (o instanceof PhpClass) {
        try {
          final String namespaceFQN = ((PhpClass) o).getNamespaceName();
          // The class's namespace, minus its leading separator, is inserted at the item's start
          // offset, in front of the short name. For namespace "\A\B\" and class Foo, the field
          // ends up with "A\B\Foo".
          final String namespaceName = StringUtil.trimStart(namespaceFQN, "\\");
          context.getDocument().insertString(context.getStartOffset(), namespaceName);
        }
        finally {
          // The commit runs in finally, so the PSI is brought back in line with the document even
          // if the insertion throws.
          PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
        }
      }
    }
  }

  /**
   * Bundles, per kind of PHP class, how to list its FQNs and alias names, how to fetch entries by
   * FQN or short name, and which aliases belong to the kind. This lets addClassEntries stay
   * kind-agnostic.
   */
  public enum PhpClassKind {
    CLASS {
      @Override
      Collection<String> getAllFqns(@NotNull PhpIndex index, PrefixMatcher prefixMatcher) {
        return index.getAllClassFqns(prefixMatcher);
      }

      @Override
      Collection<String> getAliasesNames(@NotNull PhpIndex index) {
        return index.getClassAliasesNames();
      }

      @Override
      Collection<PhpClass> getEntriesByFqn(PhpIndex index, String fqn) {
        return index.getClassesByFQN(fqn);
      }

      @Override
      Collection<PhpClass> getEntriesByName(PhpIndex index, String name) {
        return index.getClassesByName(name);
      }

      @Override
      boolean accepts(PhpClassAlias alias) {
        // Classes take the aliases that are neither interfaces nor traits, so each alias falls to
        // exactly one kind.
        return !alias.isInterface() && !alias.isTrait();
      }
    },
    INTERFACE {
      @Override
      Collection<String> getAllFqns(@NotNull PhpIndex index, PrefixMatcher prefixMatcher) {
        return index.getAllInterfacesFqns(prefixMatcher);
      }

      @Override
      Collection<String> getAliasesNames(@NotNull PhpIndex index) {
        return index.getInterfaceAliasesNames();
      }

      @Override
      Collection<PhpClass> getEntriesByFqn(PhpIndex index, String fqn) {
        return index.getInterfacesByFQN(fqn);
      }

      @Override
      Collection<PhpClass> getEntriesByName(PhpIndex index, String name) {
        return index.getInterfacesByName(name);
      }

      @Override
      boolean accepts(PhpClassAlias alias) {
        return alias.isInterface();
      }
    },
    TRAIT {
      @Override
      Collection<String> getAllFqns(@NotNull PhpIndex index, @Nullable PrefixMatcher prefixMatcher) {
        // The trait listing needs the PhpIndexImpl implementation, so this kind requires the given
        // index to be that class. The same cast applies to trait alias names below.
        return ((PhpIndexImpl)index).getAllTraitsFqns(prefixMatcher);
      }

      @Override
      Collection<String> getAliasesNames(@NotNull PhpIndex index) {
        return ((PhpIndexImpl)index).getTraitsAliasesNames();
      }

      @Override
      Collection<PhpClass> getEntriesByFqn(PhpIndex index, String fqn) {
        return index.getTraitsByFQN(fqn);
      }

      @Override
      Collection<PhpClass> getEntriesByName(PhpIndex index, String name) {
        return index.getTraitsByName(name);
      }

      @Override
      boolean accepts(PhpClassAlias alias) {
        return alias.isTrait();
      }
    };

    abstract Collection<String> getAllFqns(@NotNull PhpIndex index, @Nullable PrefixMatcher prefixMatcher);

    abstract Collection<String> getAliasesNames(@NotNull PhpIndex index);

    abstract Collection<PhpClass> getEntriesByFqn(PhpIndex index, String fqn);

    abstract Collection<PhpClass> getEntriesByName(PhpIndex index, String name);

    abstract boolean accepts(PhpClassAlias alias);
  }

  public abstract static class PhpFullyQualifiedNameTextFieldCompletionProvider extends TextFieldCompletionProvider implements DumbAware {

    @Override
    protected final void addCompletionVariants(@NotNull String text, int offset, @NotNull String prefix, @NotNull CompletionResultSet result) {
      // Only text before the caret counts. Its parent qualified name becomes namespaceName, and
      // getPrefix supplies the short-name prefix the matcher uses.
      final String namespaceName = PhpLangUtil.getParentQualifiedName(text.substring(0, offset));
      addCompletionVariants(namespaceName, prefix, result);
    }

    @NotNull
    @Override
    protected final String getPrefix(@NotNull String currentTextPrefix) {
      return PhpLangUtil.toShortName(currentTextPrefix);
    }

    protected abstract void addCompletionVariants(@NotNull String namespaceName, @NotNull String prefix, @NotNull CompletionResultSet result);
  }

  /**
   * Returns false when the limit was hit and enumeration stopped early, true otherwise.
   */
  public static boolean addClasses(@NotNull PhpIndex phpIndex, @NotNull PrefixMatcher prefixMatcher, @NotNull Predicate<? super PhpClass> predicate, @NotNull Consumer<? super PhpClass> adder) {
    return addClassEntries(phpIndex, PhpClassKind.CLASS, predicate, adder, prefixMatcher);
  }

  public static boolean addInterfaces(@NotNull PhpIndex phpIndex, @NotNull Predicate<? super PhpClass> predicate, @NotNull Consumer<? super PhpClass> adder, @NotNull PrefixMatcher prefixMatcher) {
    return addClassEntries(phpIndex, PhpClassKind.INTERFACE, predicate, adder, prefixMatcher);
  }

  public static boolean addClassEntries(@NotNull PhpIndex phpIndex, @NotNull PhpClassKind classKind, @NotNull Predicate<? super PhpClass> predicate, @NotNull Consumer<? super PhpClass> adder, @NotNull PrefixMatcher prefixMatcher) {
    return addClassEntries(phpIndex, classKind, prefixMatcher, new LimitedProcessor<>(predicate, adder));
  }

  /**
   * An FQN-aware matcher lets the index filter by full name and fetch entries by FQN. Any other
   * matcher gets every FQN of the kind, reduced to distinct short names, then matched and sorted
   * by short name and fetched by name. The same processor, and so the same limit, is shared by the
   * direct entries and the aliases that follow.
   */
  public static boolean addClassEntries(@NotNull PhpIndex phpIndex, @NotNull PhpClassKind classKind, @NotNull PrefixMatcher prefixMatcher, LimitedProcessor<PhpClass> processor) {
    if (prefixMatcher instanceof PhpFqnPrefixMatcher) {
      Collection<String> fqns = classKind.getAllFqns(phpIndex, prefixMatcher);
      final Collection<String> matchedSortFqns = prefixMatcher.sortMatching(fqns);
      for (String fqn : matchedSortFqns) {
        // ContainerUtil.process returns false as soon as the processor does, which here means the
        // limit was reached.
        if (!ContainerUtil.process(classKind.getEntriesByFqn(phpIndex, fqn), processor)) {
          return false;
        }
      }
    }
    else {
      // Duplicates are removed because one short name can occur in several namespaces, and
      // getEntriesByName already returns all of them.
      Collection<String> names = classKind.getAllFqns(phpIndex, null).stream()
        .map(PhpLangUtil::toShortName)
        .distinct()
        .collect(Collectors.toList());
      final Collection<String> matchingSorted = prefixMatcher.sortMatching(names);
      for (String name : matchingSorted) {
        if (!ContainerUtil.process(classKind.getEntriesByName(phpIndex, name), processor)) {
          return false;
        }
      }
    }

    if (prefixMatcher instanceof PhpFqnPrefixMatcher) {
      // Alias FQN keys are gathered through the matcher-backed uniques processor over the index's
      // search scope, then sorted by the matcher before being resolved.
      PhpIndexImpl.CollectFilteredUniquesProcessor uniquesProcessor = new PhpIndexImpl.CollectFilteredUniquesProcessor(prefixMatcher);
      FileBasedIndex.getInstance().processAllKeys(PhpClassAliasFqnIndex.KEY, uniquesProcessor, phpIndex.getSearchScope(), null);
      for (String aliasFQN : prefixMatcher.sortMatching(uniquesProcessor.getResults())) {
        // collectAliasesByFQN returns true when it stopped, the reverse of the processor's
        // convention.
        if (collectAliasesByFQN(phpIndex, classKind, processor, aliasFQN)) {
          return false;
        }
      }
    }
    else { //short names
      for (String name : classKind.getAliasesNames(phpIndex)) {
        // In this branch, every alias name of the kind is passed to getEntriesByName. The
        // processor's return value is not checked here, and the method returns true afterwards.
        classKind.getEntriesByName(phpIndex, name).forEach(processor::process);
      }
    }
    
    return true;
  }

  private static boolean collectAliasesByFQN(@NotNull PhpIndex phpIndex, @NotNull PhpClassKind classKind, LimitedProcessor<PhpClass> processor, String aliasFQN) {
    // The FQN is lowercased before splitting. Aliases are looked up by the short-name part, then
    // narrowed to the namespace part. A search scope with no project yields no aliases at all.
    String fqn = StringUtil.toLowerCase(aliasFQN);
    Project project = phpIndex.getSearchScope().getProject();
    Collection<PhpClassAlias> aliasesByName = project != null ? PhpClassAliasIndex.getInstance(project).getAllAliasesByName(PhpLangUtil.toShortName(fqn)) : Collections.emptyList();
    for (PhpClassAlias alias : phpIndex.filterByNamespace(aliasesByName, PhpIndexImpl.getNamespace(fqn))
      ) {
      // Aliases of another kind are skipped without touching the limit. A false from the processor
      // means the limit was reached, which is reported as true.
      if (classKind.accepts(alias) && !processor.process(alias)) {
        return true;
      }
    }
    return false;
  }

  
  public static boolean addTraits(@NotNull PhpIndex phpIndex, @NotNull PrefixMatcher prefixMatcher, @NotNull Predicate<? super PhpClass> predicate, @NotNull Consumer<? super PhpClass> adder) {
    return addClassEntries(phpIndex, PhpClassKind.TRAIT, predicate, adder, prefixMatcher);
  }

  @NotNull
  public static PsiNamePatternCondition<PsiElement> getDocTagNamedPattern(String @NotNull ... names) {
    // Matches elements whose doc-tag name is one of the given names. Non-tag elements yield a null
    // property value.
    return new PsiNamePatternCondition<PsiElement>("withName", StandardPatterns.string().oneOf(names)) {
      @Override
      public String getPropertyValue(@NotNull Object o) {
        return o instanceof PhpDocTag ? ((PhpDocTag) o).getName() : null;
      }
    };
  }

  @NotNull
  public static ClassUsageContext getUsageContext(ClassReference reference) {
    // Each flag is set from the reference's direct parent alone, and the checks are independent of
    // one another.
    ClassUsageContext context = new ClassUsageContext(false);

    PsiElement parent = reference.getParent();
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.INSTANCEOF_EXPRESSION)) {
      context.setInInstanceof(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.EXTENDS_LIST)) {
      context.setInExtends(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.IMPLEMENTS_LIST)) {
      context.setInImplements(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.NEW_EXPRESSION)) {
      context.setInNew(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpStubElementTypes.ATTRIBUTE)) {
      context.setInAttribute(true);
    }
    if (parent instanceof PhpParameterType) {
      context.setInParameterType(true);
    }
    if (parent instanceof PhpFieldType) {
      context.setInFieldType(true);
    }
    if (parent instanceof PhpReturnType) {
      context.setInReturnType(true);
    }
    // A use statement counts as a class use only when the element two levels above it is a class.
    // This distinguishes a use inside a class body from a file-level use statement, and it needs
    // the parent to have both ancestors.
    if (PhpPsiUtil.isOfType(parent, PhpStubElementTypes.USE) && PhpPsiUtil.isOfType(parent.getParent().getParent(), PhpStubElementTypes.CLASS)) {
      context.setInClassUse(true);
    }
    return context;
  }

  @NotNull
  public static Collection<PhpClass> getAllClasses(@Nullable PrefixMatcher matcher, @NotNull PhpIndex phpIndex) {
    // Collecting into a Set drops classes that appear under more than one FQN lookup.
    return phpIndex.getAllClassFqns(matcher).stream().
      flatMap(fqn -> phpIndex.getClassesByFQN(fqn).stream())
      .collect(Collectors.toSet());
  }
  
  public static int getLimit() {
    // Integer halving of the registry value, for example 500 gives 250 and 1 gives 0. This value
    // seeds every LimitedProcessor.
    return Registry.intValue("ide.completion.variant.limit") / 2;
  }

  public static void moveCaretRelativelyWithScroll(Editor editor, int columnShift) {
    // columnShift is applied to the caret's document offset, not to a visual column, and a
    // negative value moves the caret back. The RELATIVE scroll then keeps the new caret position
    // in view.
    editor.getCaretModel().moveToOffset(editor.getCaretModel().getOffset() + columnShift);
    editor.getScrollingModel().scrollToCaret(ScrollType.RELATIVE);
  }

}
