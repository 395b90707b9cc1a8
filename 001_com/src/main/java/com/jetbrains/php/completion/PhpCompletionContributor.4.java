package com.jetbrains.php.completion;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.NameSuggestionProvider;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionArgumentLookupElement;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.PhpLangUtil.equalsClassNames;
import static com.jetbrains.php.lang.PhpLangUtil.toFQN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.IDENTIFIER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.NAMESPACE_RESOLUTION;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwNAMESPACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opSEMICOLON;
import static com.jetbrains.php.lang.parser.PhpElementTypes.PARAMETER_DEFAULT_VALUE;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware  {
  private static final Condition<PsiElement> CHILD_OF_FOREACH = element -> element.getParent() instanceof ForeachStatement;

  private static final Comparator<String> POSSIBLE_KEYWORD_COMPARATOR = Comparator.comparing(e -> !PhpLangUtil.isBuiltInConstant(e));

  private static class CollectFilteredUniquesProcessor extends CommonProcessors.CollectUniquesProcessor<String> {
    @NotNull private final PrefixMatcher myPrefixMatcher;

    CollectFilteredUniquesProcessor(@NotNull PrefixMatcher prefixMatcher) {
      myPrefixMatcher = prefixMatcher;
    }

    @Override
    public boolean process(String s) {
      // Keys that don't match the prefix are dropped before the uniqueness set, so the set holds
      // only candidates; returning true keeps the index scan going.
      if (myPrefixMatcher.prefixMatches(s)) {
        return super.process(s);
      }
      return true;
    }
  }

  static boolean isGlobal(PsiElement position) {
    Variable variable = (Variable) PhpPsiUtil.getParentByCondition(position, false, Variable.INSTANCEOF, GroupStatement.INSTANCEOF);
    // A variable inside a global statement counts unless it uses the brace form, as in global
    // ${...}.
    if (variable != null && variable.getParent() instanceof Global && PhpPsiUtil.findNextSiblingOfAnyType(variable.getFirstChild(), chLBRACE, chRBRACE) == null) {
      return true;
    }
    Statement statement = (Statement) PhpPsiUtil.getParentByCondition(position, false, Statement.INSTANCEOF, GroupStatement.INSTANCEOF);
    if (statement != null) {
      PsiElement sibling = statement.getPrevSibling();
      // Covers a caret right after a global statement that has no semicolon, which the parser
      // gives as a separate statement following it.
      if (sibling instanceof Global && !isOfType(sibling.getLastChild(), opSEMICOLON) ) {
        return true;
      }
    }
    return false;
  }

  /**
   *  Current position is inside list(...)
   *  list($var1, [$var2 | list()])...
   *  Skip if right of list()
   *  list(...), $var...
   */
  private static boolean isList(PsiElement position) {
    MultiassignmentExpression list = (MultiassignmentExpression) PhpPsiUtil.getParentByCondition(position, MultiassignmentExpression.INSTANCEOF, GroupStatement.INSTANCEOF);
    // Excludes the right-hand side of the multi-assignment, so only the list targets count.
    return list != null && !PsiTreeUtil.isAncestor(list.getValue_2(), position, true);
  }

  private static Collection<String> suggestNames(@NotNull PsiElement element, @Nullable PsiElement context) {
    Set<String> result = new HashSet<>();
    NameSuggestionProvider.suggestNames(element, context, result);
    return result;
  }

  static boolean isNamespace(PsiElement prev) {
    // Either a namespace reference, or a bare backslash that comes right after the namespace
    // keyword, as in namespace\foo.
    return prev instanceof PhpNamespaceReference || PhpPsiUtil.isOfType(prev, NAMESPACE_RESOLUTION) && PhpPsiUtil.isOfType(prev.getPrevSibling(), kwNAMESPACE);
  }

  @Nullable
  private static String getNamespace(PsiElement prev, PsiElement parent) {
    if (prev instanceof PhpNamespaceReference) {
      return ((PhpNamespaceReference)  prev).getFullName();
    }
    else if (parent instanceof PhpReference) {
      return ((PhpReference) parent).getNamespaceName();
    }
    return null;
  }

  /**
   * use function foo\namespace\f
   * use function f
   */
  private static void addFunctionVariants(@NotNull Project project,
                                          PsiElement grandParent,
                                          @Nullable String namespaceName,
                                          @NotNull CompletionResultSetWrapper result,
                                          CompletionParameters parameters, boolean filterSpecialReferences) {
    if (grandParent instanceof PhpUse && !PhpUseImpl.isOfFunction((PhpUse) grandParent)) {
      return;
    }

    if (inAttribute(grandParent)) {
      return;
    }

    PhpIndex phpIndex = PhpIndex.getInstance(project);
    int limit = PhpCompletionUtil.getLimit();
    // In a parameter default value, a field or an enum case, "array" is the only function-like
    // name offered, so the index is not scanned.
    Collection<String> fqn = isDefaultValue(grandParent)
                             ? Collections.singleton("array")
                             : getAllFunctionFQNs(project, result);
    PhpNamespace namespace = PhpPsiUtil.getParentOfClass(parameters.getPosition(), PhpNamespace.class);
    // This trims the trailing backslash, giving "\PHPSTORM_META", the form compared against the
    // namespace FQN.
    String metaNamespace = StringUtil.trimEnd("\\PHPSTORM_META\\", '\\');
    boolean insideMetaNamespace = namespace != null && PhpLangUtil.equalsNamespaceNames(namespace.getFQN(), metaNamespace);
    for (String functionName : fqn) {
      if (namespaceName != null) {
        //namespace\function_name
        final List<PhpLookupElement> functions = ContainerUtil.map(phpIndex.getFunctionsByFQN(namespaceName + functionName), function -> {
          return PhpVariantsUtil.getLookupItem(function, null);
        });
        result.addAllElements(functions);
        limit -= functions.size();
      }
      else if (!filterSpecialReferences || !PhpReferenceInsertHandler.SPECIAL_REFERENCES.contains(functionName)) {
        final List<PhpLookupElement> functions = phpIndex
          .getFunctionsByName(functionName)
          .stream()
          .filter(e -> insideMetaNamespace || !equalsClassNames(e.getNamespaceName(), "\\PHPSTORM_META\\"))
          .map(function -> PhpVariantsUtil.getLookupItem(function, null))
          .collect(Collectors.toList());
        result.addAllElements(functions);
        limit -= functions.size();
      }
      // The limit is checked only after a whole name's functions have been added, so the result
      // can go past the limit by up to one name's worth of overloads.
      if (limit <= 0) {
        handleOverflow(result.getResult());
        break;
      }
    }
    // Static members of every class are added only on repeated invocation, because this scans all
    // classes in the project.
    if (parameters.getInvocationCount() > 1) {
      addAllClassesStaticMembers(result, parameters, phpIndex, false);
    }
  }

  private static Collection<String> getAllFunctionFQNs(@NotNull Project project, @NotNull CompletionResultSetWrapper result) {
    CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(result.getPrefixMatcher());
    FileBasedIndex.getInstance().processAllKeys(PhpFunctionNameIndex.KEY, processor, project);
    return result.getPrefixMatcher().sortMatching(processor.getResults());
  }

  public static boolean isDefaultValue(PsiElement grandParent) {
    return PhpPsiUtil.getParentByCondition(grandParent, false, element -> insideDefaultValue(element), Statement.INSTANCEOF) != null;
  }

  /**
   * Parameter default values, fields and enum cases
   *
   * @param p parent element
   * @return whether p holds such a value
   */
  private static boolean insideDefaultValue(PsiElement p) {
    return isOfType(p, PARAMETER_DEFAULT_VALUE) || p instanceof Field || p instanceof PhpEnumCase;
  }

  private static void addConstantVariants(@NotNull Project project,
                                          @Nullable String namespaceName,
                                          @NotNull CompletionResultSetWrapper result, CompletionParameters parameters, boolean filterSpecialReferences) {
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    int limit = PhpCompletionUtil.getLimit();
    CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(result.getPrefixMatcher());
    FileBasedIndex.getInstance().processAllKeys(PhpConstantNameIndex.KEY, processor, project);
    // Built-in constants sort first, since the key is false for them and false orders before true.
    // sortMatching then reorders by match quality. Because the sort is stable, built-ins stay
    // ahead among equal matches.
    List<String> resultWithKeywordsFirst = ContainerUtil.sorted(processor.getResults(), POSSIBLE_KEYWORD_COMPARATOR);
    for (String constantName : result.getPrefixMatcher().sortMatching(resultWithKeywordsFirst)) {
      if (namespaceName != null) {
        for (LookupElement element : PhpVariantsUtil.getLookupItems(phpIndex.getConstantsByFQN(namespaceName + constantName), true, null)) {
          result.addElement(element);
          // Unlike the function variant, constants count down per element and stop at once, so at
          // most the limit is added before overflow handling.
          if (--limit <= 0) {
            handleOverflow(result.getResult());
            return;
          }
        }
      }
      else {
        if (filterSpecialReferences && PhpReferenceInsertHandler.SPECIAL_REFERENCES.contains(constantName)) {
          continue;
        }

        for (LookupElement element : PhpVariantsUtil.getLookupItems(phpIndex.getConstantsByName(constantName), true, null)) {
          result.addElement(element);
          if (--limit <= 0) {
            handleOverflow(result.getResult());
            return;
          }
        }
      }
    }
    // Same rule as for functions: static fields and constants of all classes and interfaces are
    // added only on the second and later invocations.
    if (parameters.getInvocationCount() > 1) {
      addAllClassesStaticMembers(result, parameters, phpIndex, true);
    }
  }

  private static void addAllClassesStaticMembers(@NotNull CompletionResultSetWrapper result,
                                                 CompletionParameters parameters,
                                                 PhpIndex phpIndex,
                                                 boolean fields) {
    UsageContext usageContext = getContext(parameters);
    for (PhpClass aClass : ContainerUtil
      .flatten(ContainerUtil.map(phpIndex.getAllClassFqns(null), fqn -> phpIndex.getClassesByFQN(fqn)))) {
      final Collection<? extends PhpClassMember> members =
        Arrays.asList(fields ? aClass.getOwnFields() : aClass.getOwnMethods());
      for (PhpClassMember classMember : members) {
        if (accessibleStaticMember(usageContext, classMember, members)) {
          result.addElement(new PhpClassStaticMemberLookupElement(classMember));
        }
      }
    }
    // Interfaces are scanned only for fields, meaning constants, since interface methods are never
    // static members that can be completed here.
    if (fields) {
      for (PhpClass anInterface : ContainerUtil
        .flatten(ContainerUtil.map(phpIndex.getAllInterfacesFqns(null), fqn2 -> phpIndex.getInterfacesByFQN(fqn2)))) {
        final Collection<Field> ownFields =
          Arrays.asList(anInterface.getOwnFields());
        for (Field field : ownFields) {
          if (accessibleStaticMember(usageContext, field, ownFields)) {
            result.addElement(new PhpClassStaticMemberLookupElement(field));
          }
        }
      }
    }
  }

  public static boolean accessibleStaticMember(UsageContext usageContext, PhpClassMember classMember, Collection<? extends PhpNamedElement> allElements) {
    // Only static members qualify. Among fields only constants qualify, so static properties are
    // left out and static methods are kept.
    return classMember.getModifier().isStatic() &&
           (!(classMember instanceof Field) || ((Field)classMember).isConstant()) &&
           PhpVariantsUtil.shouldAdd(classMember, usageContext, allElements, false);
  }

  @Nullable
  private static String getNamespaceNameForGroupUse(@NotNull PsiElement position) {
    PhpUseList useList = PhpUseImpl.getUseList(position);
    if (useList != null) {
      PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
      if (namespaceReference != null) {
        return toFQN(namespaceReference.getFullName());
      }
    }
    return null;
  }

  static boolean isForeachKeyOrValue(@NotNull PsiElement position) {
    PsiElement parent = PhpPsiUtil.getParentByCondition(position, CHILD_OF_FOREACH, ForeachStatement.INSTANCEOF);
    if (parent != null && isInsideParentheses(parent)) {
      PsiElement array = ((ForeachStatement)parent.getParent()).getArray();
      // True only when the caret is in the key or value part, not inside the iterated array
      // expression.
      return null == PhpPsiUtil.getParentByCondition(position, element -> element == array, ForeachStatement.INSTANCEOF);
    }
    return false;
  }

  static boolean isInsideParentheses(PsiElement parent) {
    // The nearest earlier parenthesis decides: an opening one means the element sits inside
    // foreach(...).
    PsiElement sibling = PhpPsiUtil.findPrevSiblingOfAnyType(parent, chLPAREN, chRPAREN);
    return isOfType(sibling, chLPAREN);
  }

  static boolean isIssetOrUnset(PsiElement position) {
    // Climbs from a bare identifier through its constant reference, so that isset(foo) and
    // unset(foo) are both recognised.
    if (isOfType(position, IDENTIFIER)) {
      position = position.getParent();
    }
    if (position instanceof ConstantReference) {
      position = position.getParent();
    }
    return position instanceof PhpIsset || position instanceof PhpUnset;
  }

  static boolean isClosureUse(@NotNull PsiElement position) {
    PhpUseList useList = PhpUseImpl.getUseList(position);
    // A use list inside a function before any statement is a closure's use clause, not a namespace
    // import.
    return PhpPsiUtil.getParentByCondition(useList, Function.INSTANCEOF, Statement.INSTANCEOF) != null;
  }

  private static void visitScopeHolderBranches(PsiElement position, @NotNull final Processor<PsiElement> processor) {
    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(position);
    if (scopeHolder != null) {
      // Finds the ancestor whose grandparent is the scope holder, meaning a statement directly
      // inside the holder's group, so the radial walk starts from the statement that holds the
      // caret.
      PsiElement parent = PhpPsiUtil.getParentByCondition(position, e -> {
        PsiElement p = e.getParent();
        return p != null && p.getParent() == scopeHolder;
      });
      if (parent != null) {
        final Iterator<PsiElement> iterator = new PhpRadialSiblingIterator(parent);
        final int[] count = new int[1];
        // Both the sibling loop and the recursive visitor share this counter, so at most about 500
        // elements are visited across all branches of the scope holder.
        while (iterator.hasNext() && count[0] < 500) {
          iterator.next().accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
              count[0]++;
              // Children are visited only when the processor returns true, so a processor can
              // prune a subtree by returning false.
              if (processor.process(element)) {
                // Once the cap is reached the walk stops inside the current branch, and the outer
                // loop then ends too because count has reached 500.
                if (count[0] < 500) {
                  super.visitElement(element);
                }
                else {
                  stopWalking();
                }
              }
            }
          });
        }
      }
    }
  }

  private static boolean isAlreadyCovered(@NotNull PsiElement element, @NotNull PhpExpectedFunctionArgument argument) {
    PsiElement parent = element.getParent();
    if (parent instanceof PhpMatchExpression) {
      final Collection<? extends PsiElement> allConditions = PhpMatchExpressionImpl.getAllConditions((PhpMatchExpression)parent);
      // A match arm already naming the expected value hides that suggestion. Switch cases without
      // a condition, such as default, are skipped.
      return ContainerUtil.exists(allConditions, condition -> argument.matches(condition));
    }
    else if (parent instanceof PhpSwitch) {
      return StreamEx.of(((PhpSwitch)parent).getAllCases())
                     .map(ControlStatement::getCondition)
                     .nonNull()
                     .anyMatch(argument::matches);
    }

    return false;
  }

  @NotNull
  public static UsageContext getContext(@NotNull CompletionParameters parameters) {
    PhpClass phpClass = PhpPsiUtil.getParentOfClass(parameters.getPosition(), PhpClass.class);
    // The context starts in the static state, which fits completing members through Class::.
    final UsageContext usageContext = new UsageContext(PhpModifier.State.STATIC);
    fillContextByPosition(usageContext, parameters.getPosition(), phpClass);
    return usageContext;
  }

  public static void addExpectedValues(@NotNull CompletionResultSet result,
                                       PsiElement parentElement,
                                       Stream<PhpExpectedFunctionArgument> arguments) {
    expectedValues(parentElement, arguments).forEach(result::addElement);
  }

  public static StreamEx<LookupElement> expectedValues(PsiElement parentElement,
                                                       Stream<? extends PhpExpectedFunctionArgument> arguments) {
    return
      StreamEx.of(arguments)
              .filter(argument -> PhpExpectedFunctionArgumentLookupElement.accept(argument, parentElement))
              .map(argument -> PhpExpectedFunctionArgumentLookupElement.create(parentElement.getProject(), parentElement, argument))
              .filter(Objects::nonNull)
              .distinct(LookupElement::getLookupString);
  }

  @NotNull
  static String getCompletionActionShortcut() {
    String shortcut = KeymapUtil.getFirstKeyboardShortcutText(IdeActions.ACTION_CODE_COMPLETION);
    return shortcut;
  }
}
