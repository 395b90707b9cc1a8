/*
 * Decides which language to inject into a PHP string literal and registers that injection;
 * subclasses supply the per-host language and a cache key. The language comes first from the host
 * itself through doGetInjectedLanguage, with regexp and PHP swapped for their PHP-specific
 * variants. If the host gives none, the literal (or the array literal around it) is traced to the
 * field or variable it initialises, and the language of a later usage of that field or variable is
 * taken. Field results are cached per class until the next PSI change. Before registration the
 * collected fragments go through patchInjectionResult of the registered PhpInjectorBase
 * extensions, which can split SQL fragments at substitution keys.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpClassConstantAccessInstructionImpl;
import com.jetbrains.php.codeInsight.regexp.PhpRegexpLanguage;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaTypeMappingsTable;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.intellij.lang.regexp.RegExpLanguage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInjectorBase implements MultiHostInjector {
  @Override
  public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement context) {
    PhpInjectionUtil.InjectionResult result = registerInjection(registrar, context);

    if (result.isInjected()) {
      // Called only when something was actually injected.
      processInjectedResult(result, context);
    }
  }

  @SuppressWarnings("unused")
  protected void processInjectedResult(PhpInjectionUtil.InjectionResult result, @NotNull PsiElement context) {
  }

  @Override
  public @NotNull List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    return PhpInjectionUtil.ELEMENTS_TO_INJECT_IN;
  }

  /**
   * @param context host element to look for injected language
   * @return language or null if there's no injection at this context
   */
  protected abstract @Nullable Language doGetInjectedLanguage(@NotNull PsiElement context);

  /**
   * @param context host element to look for language
   * @return pair of the usage element the language was taken from (or null) and the language
   */
  public @Nullable Pair<@Nullable PsiElement, @NotNull Language> getInjectedLanguage(@NotNull PsiElement context) {
    // Non-hosts and hosts that report themselves invalid get no language.
    if (!(context instanceof PsiLanguageInjectionHost) || !((PsiLanguageInjectionHost)context).isValidHost()) return null;

    Language injectedLanguage = getSubstitutedLanguage(context);
    // A language found on the host itself wins, and the pair's first element is null because no
    // usage supplied it.
    if (injectedLanguage != null) {
      return Pair.create(null, injectedLanguage);
    }
    Pair<PsiElement, Language> pair = getInjectedLanguageFromUsages(context);
    if (pair != null) {
      return pair;
    }

    return null;
  }

  private @Nullable Pair<PsiElement, Language> getInjectedLanguageFromUsages(@NotNull PsiElement context) {
    // The enclosing array literal is preferred, so an array such as ['k' => 'sql'] that is
    // assigned or used as a field default is followed to its usages like a plain string.
    PsiElement largestStringLiteral = getTopmostValueInjectionCapable(context);
    if (largestStringLiteral == null) return null;

    PsiElement parent = largestStringLiteral.getParent();
    // The identity check makes sure the value is the field's default itself and not some other
    // child of the field.
    if (parent instanceof FieldImpl && ((FieldImpl)parent).getDefaultValue() == largestStringLiteral) {
      Pair<PsiElement, Language> pair = getLanguageFromFieldUsages((Field)parent);
      if (pair != null) return pair;
    }
    else if (parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getValue() == largestStringLiteral) {
      // A plain variable is followed through control flow; a field reference is resolved to its
      // fields, but compound assignments such as .= are skipped.
      PhpPsiElement variable = ((AssignmentExpression)parent).getVariable();
      if (variable instanceof Variable) {
        Pair<PsiElement, Language> pair = getLanguageFromVariableUsages((Variable)variable);
        if (pair != null) return pair;
      }
      else if (variable instanceof FieldReference && !(parent instanceof SelfAssignmentExpression)) {
        // resolveLocal may give several candidates; the first field whose usages yield a language
        // is taken.
        return StreamEx.of(((FieldReference)variable).resolveLocal())
          .select(Field.class)
          .map(f -> getLanguageFromFieldUsages(f))
          .findFirst(Objects::nonNull)
          .orElse(null);
      }

      return null;
    }
    return null;
  }

  private @Nullable Pair<PsiElement, Language> getLanguageFromFieldUsages(@NotNull Field field) {
    PhpClass aClass = field.getContainingClass();
    if (aClass == null) return null;

    Map<Pair<String, Boolean>, Pair<PsiElement, Language>> map = getLanguageFieldSubstitutedLanguagesFromUsages(aClass);
    // Keys pair the name with isConstant, so a constant and a property with the same name map to
    // separate entries.
    return map.get(Pair.create(field.getName(), field.isConstant()));
  }

  private Map<Pair<String, Boolean>, Pair<PsiElement, Language>> getLanguageFieldSubstitutedLanguagesFromUsages(PhpClass aClass) {
    // The map for the whole class is built once and reused until the PSI modification count
    // changes.
    return CachedValuesManager
      .getCachedValue(aClass, getLanguageFromFieldUsageCacheKey(), () ->
        CachedValueProvider.Result.create(doGetLanguageFieldSubstitutedLanguagesFromUsages(aClass), PsiModificationTracker.MODIFICATION_COUNT));
  }

  protected abstract @NotNull Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>>
  getLanguageFromFieldUsageCacheKey();

  private @NotNull Map<Pair<String, Boolean>, Pair<PsiElement, Language>>
  doGetLanguageFieldSubstitutedLanguagesFromUsages(PhpClass aClass) {
    Map<Pair<String, Boolean>, Pair<PsiElement, Language>> res = new HashMap<>();
    Collection<Field> fields = Set.of(aClass.getOwnFields());

    // A cheap name filter so that only references whose name matches an own field are resolved.
    Set<String> fieldNames = ContainerUtil.map2Set(fields, field -> field.getName());
    for (Method method: aClass.getOwnMethods()) {
      for (PhpInstruction instruction: method.getControlFlow().getInstructions()) {
        PsiElement anchor = instruction.getAnchor();
        // Only class-constant accesses and field accesses through a variable are considered, and
        // only when their anchor is a member reference.
        if ((instruction instanceof PhpClassConstantAccessInstructionImpl || instruction instanceof PhpAccessFieldByVariableInstruction) &&
            anchor instanceof MemberReference) {

          MemberReference memberReference = (MemberReference)anchor;

          String name = memberReference.getName();
          // Constants are matched through any ClassConstantReference, while properties count only
          // when reached non-statically through $this; the containsKey checks stop the scan for a
          // name once its first usage with a language has been recorded, so that first usage wins.
          boolean mightBeResolvedToContainingField = StringUtil.isNotEmpty(name) &&
                                                     fieldNames.contains(name) &&
                                                     (memberReference instanceof ClassConstantReference &&
                                                      !res.containsKey(Pair.create(name, true))
                                                      ||
                                                      memberReference instanceof FieldReference &&
                                                      !memberReference.isStatic() &&
                                                      !res.containsKey(Pair.create(name, false))
                                                      &&
                                                      PhpLangUtil.isThisReference(memberReference.getClassReference()));
          if (mightBeResolvedToContainingField) {
            fillSubstitutedLanguage(res, fields, anchor, memberReference);
          }
        }
      }

    }
    return res;
  }

  private void fillSubstitutedLanguage(Map<Pair<String, Boolean>, Pair<PsiElement, Language>> res,
                                              Collection<Field> fields,
                                              PsiElement anchor,
                                              MemberReference memberReference) {
    // Resolution is limited to the class's own fields, so a same-named field elsewhere is ignored.
    PhpNamedElement resolvedField = ContainerUtil.find(memberReference.resolveLocal(), fields::contains);
    if (resolvedField instanceof Field) {
      // The language is asked for at the usage site, such as the $this->q passed to a query call.
      Language substitutedLanguage = getSubstitutedLanguage(anchor);
      if (substitutedLanguage != null) {
        // The entry is stored under the resolved field's name and kind, paired with the usage that
        // supplied the language.
        res.put(Pair.create(resolvedField.getName(), ((Field)resolvedField).isConstant()),
                                     Pair.create(anchor, substitutedLanguage));
      }
    }
  }

  private static @Nullable PsiElement getTopmostValueInjectionCapable(@NotNull PsiElement context) {
    // Starts from the largest string literal around the context.
    PsiElement literal = PhpInjectionUtil.getLargestStringLiteral(context);
    ArrayCreationExpression arr = getEnclosingArrayLiteralForValue(literal);

    return arr != null ? arr : literal;
  }

  private static @Nullable ArrayCreationExpression getEnclosingArrayLiteralForValue(PsiElement literal) {
    // For ['k' => 'v'] the value's parent is ARRAY_VALUE, then ArrayHashElement, then the
    // ArrayCreationExpression; for ['v'] the ARRAY_VALUE's parent is the array itself. Array keys
    // and literals outside arrays give null.
    PsiElement parent = literal != null ? literal.getParent() : null;
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.ARRAY_VALUE)) {
      parent = parent.getParent();
      if (parent instanceof ArrayHashElement) {
        parent = parent.getParent();
      }

      return ObjectUtils.tryCast(parent, ArrayCreationExpression.class);
    }

    return null;
  }

  private @Nullable Pair<PsiElement, Language> getLanguageFromVariableUsages(@NotNull Variable variable) {
    // The variable's own access instruction is where the forward walk over later instructions
    // starts.
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction != null) {
      // A set, so the same usage found along several control-flow paths is counted once.
      final Collection<Pair<PsiElement, Language>> languages = new HashSet<>();

      PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          if (processVariableAccess(instruction.getVariableName(), instruction.getAnchor())) {
            // Returning false from the processor is how the walk is told to stop.
            return false;
          }

          return super.processAccessVariableInstruction(instruction);
        }

        @Override
        public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
          // For an access such as $v['k'] the base variable name is compared, so element usages
          // also count.
          CharSequence variableName = PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction);
          if (processVariableAccess(variableName, instruction.getAnchor())) {
            return false;
          }

          return super.processArrayAccessInstruction(instruction);
        }

        // Returns true to stop walking: at a rewrite of the variable or at a usage with a known language
        private boolean processVariableAccess(@Nullable CharSequence name, @Nullable PhpPsiElement anchor) {
          if (anchor != null && PhpLangUtil.equalsVariableNames(name, variable.getName())) {
            Language substitutedLanguage = getSubstitutedLanguage(anchor);
            // A later write to the variable stops the walk without recording a language, since
            // usages after it see a different value.
            if (VariableImpl.isLocalWriteAccess(anchor)) {
              return true;
            }

            if (substitutedLanguage != null) {
              // The usage that gave the language is kept so callers know where it came from.
              languages.add(Pair.create(anchor, substitutedLanguage));
              return true;
            }
          }

          return false;
        }
      });

      // A language is returned only when exactly one distinct usage supplied it; none or several
      // conflicting ones give null.
      return ContainerUtil.getOnlyItem(languages);
    }

    return null;
  }

  /**
   * @param context host element to look for injected language
   * @return language or null if there's no injection at this context; regexp and PHP are replaced by their PHP-injectable variants
   */
  private @Nullable Language getSubstitutedLanguage(@NotNull PsiElement context) {
    Language language = doGetInjectedLanguage(context);

    // The regexp language is replaced by the PHP regexp variant.
    if (RegExpLanguage.INSTANCE.is(language)) {
      return PhpRegexpLanguage.INSTANCE;
    }

    if (PhpLanguage.INSTANCE.is(language)) {
      // PHP itself is replaced by the injectable PHP instance.
      return PhpLanguage.INJECTABLE_INSTANCE;
    }

    return language;
  }

  protected PhpInjectionUtil.InjectionResult registerInjection(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement context) {
    final Pair<PsiElement, Language> pair = getInjectedLanguage(context);
    if (pair == null) return PhpInjectionUtil.InjectionResult.EMPTY;

    // The injection is registered on the largest literal, not only on the context element.
    final PsiElement element = PhpInjectionUtil.getLargestStringLiteral(context);
    if (element == null) return PhpInjectionUtil.InjectionResult.EMPTY;

    // The usage element, null when the host named the language itself, is passed along to the
    // fragment collection.
    final PhpInjectionUtil.InjectionResult result = PhpInjectionUtil.collectInjections(element, pair.getSecond(), pair.getFirst());

    // Fragments are first offered to every registered PhpInjectorBase for patching, then
    // registered.
    return PhpInjectionUtil.registerStringLiteralInjection(element, context, registrar, pair.getSecond(), patchResult(context.getProject(), result));
  }

  protected @Nullable PhpInjectionUtil.InjectionResult patchInjectionResult(@NotNull PhpInjectionUtil.InjectionResult result) {
    // Only languages whose display name contains "SQL" are patched.
    if (result.getLanguage() != null && result.getLanguage().getDisplayName().contains("SQL")) {
      // Any fragment will do here; its host only serves to reach the project's meta type mappings.
      PhpInjectionUtil.PhpInjectionInfo firstInfo = result.getInjectionInfos().stream().findAny().orElse(null);
      if (firstInfo != null) {
        Map<String, PhpMetaTypeMappingsTable> mappings = PhpParameterBasedTypeProvider.getStaticMethodTypesMap(firstInfo.getHost().getProject());
        // The substitution table is looked up under this fixed key; no mappings or no table means
        // no patch.
        PhpMetaTypeMappingsTable map = mappings != null ? mappings.get("#g#F\\PHPSTORM_META\\sql_injection_subst") : null;

        if (map != null && !map.getKeys().isEmpty()) {
          for (String key: map.getKeys()) {
            List<PhpInjectionUtil.PhpInjectionInfo>
            fragmentsSubstitutions = result.getInjectionInfos().stream()
              .flatMap(info -> substitute(info, key, map.get(key).stream().findFirst().orElse(key)))
              .collect(Collectors.toList());
            // The result is rebuilt after each key, so the next key splits the already split
            // fragments.
            result = new PhpInjectionUtil.InjectionResult(result.isInjected(), fragmentsSubstitutions, result.containsUnparsableFragment(), result.getLanguage());
          }
          return result;
        }
      }
    }

    // Null means "not patched", which lets patchResult fall back to the next injector or to the
    // unchanged result.
    return null;
  }

  private static Stream<PhpInjectionUtil.PhpInjectionInfo> substitute(PhpInjectionUtil.PhpInjectionInfo info, String lookup, String subst) {
    Collection<PhpInjectionUtil.PhpInjectionInfo> substitutions = null;
    // The fragment's text is searched on its own, so the offsets found are relative and are
    // shifted by this start when ranges are built.
    int originalStartOffset = info.getRange().getStartOffset();
    @SuppressWarnings("DuplicatedCode") String text = info.getRange().substring(info.getHost().getText());

    // Example: fragment text "a:tb", key ":t", value "x". The key is at 1, giving fragment [0,1)
    // with suffix "x"; the scan resumes at 3, finds nothing, and the tail [3,4) keeps the original
    // suffix. The key text drops out of the host ranges and "x" is injected in its place.
    int prefixIndex = text.indexOf(lookup);
    if (prefixIndex != -1) {
      List<PhpInjectionUtil.PhpInjectionInfo> toReturn = new SmartList<>();
      int chunkStartOffset = 0;

      String externalPrefix = info.getPrefix();

      while (prefixIndex >= 0) {
        toReturn.add(new PhpInjectionUtil.PhpInjectionInfo(externalPrefix,
                                                           subst,
                                   info.getHost(),
                                   new TextRange(chunkStartOffset, prefixIndex)
                                     .shiftRight(originalStartOffset)));
        // Only the first piece keeps the fragment's original prefix.
        externalPrefix = "";
        chunkStartOffset = prefixIndex + lookup.length();
        prefixIndex  = text.indexOf(lookup, chunkStartOffset);
      }

      String concatenatedSuffix = info.getSuffix();

      // The last piece runs from just after the final key to the original end and carries the
      // original suffix.
      toReturn.add(new PhpInjectionUtil.PhpInjectionInfo("", concatenatedSuffix, info.getHost(), TextRange.create(chunkStartOffset + originalStartOffset, info.getRange().getEndOffset())));

      substitutions = toReturn;
    }

    // Fragments without the key pass through unchanged.
    return substitutions == null ? Stream.of(info) :  substitutions.stream();
  }

  @NotNull
  private static PhpInjectionUtil.InjectionResult patchResult(@NotNull Project project, @NotNull PhpInjectionUtil.InjectionResult result) {
    // Every registered multi-host injector is checked; the first PhpInjectorBase that returns a
    // patch wins, otherwise the result is used as is.
    return StreamEx.of(MultiHostInjector.MULTIHOST_INJECTOR_EP_NAME.getExtensions(project))
      .select(PhpInjectorBase.class)
      .map(injector -> injector.patchInjectionResult(result))
      .nonNull()
      .findFirst()
      .orElse(result);
  }

  /**
   * Looks for doc comment at this, previous or parent element
   */
  public static @Nullable PhpDocComment getDocComment(@NotNull PsiElement context) {
    // Only string literals are considered.
    if (!(context instanceof StringLiteralExpression)) return null;

    // A doc comment right before the literal is taken directly.
    PhpPsiElement prev = ((PhpPsiElement)context).getPrevPsiSibling();
    if (prev instanceof PhpDocComment) {
      return (PhpDocComment)prev;
    }

    PsiElement parent = context.getParent();
    // When the literal is the first element of a parameter list, statement, parameter default or
    // array value, the comment is looked for before that parent instead.
    if (prev == null &&
        (parent instanceof ParameterList ||
         parent instanceof Statement ||
         PhpPsiUtil.isOfType(parent, PhpElementTypes.PARAMETER_DEFAULT_VALUE, PhpElementTypes.ARRAY_VALUE))) {
      context = parent;
    } else if (PhpPsiUtil.isOfType(parent, PhpElementTypes.ARRAY_KEY)) {
      //noinspection DuplicatedCode
      parent = parent.getParent();
      if (PhpPsiUtil.isOfType(parent, PhpElementTypes.ARRAY_CREATION_EXPRESSION)) parent = parent.getParent();
      context = parent;
    }

    // Climbs out of concatenations, so a comment before 'a' . $b applies to the literal 'a'.
    while (context.getParent() instanceof BinaryExpression) {
      context = context.getParent();
    }

    // Final check: the comment must be the sibling just before the element reached.
    prev = ((PhpPsiElement)context).getPrevPsiSibling();
    return prev instanceof PhpDocComment ? (PhpDocComment)prev : null;
  }
}
