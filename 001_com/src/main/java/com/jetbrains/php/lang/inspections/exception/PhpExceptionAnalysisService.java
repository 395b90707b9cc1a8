/*
 * Computes which PHP exception types a function, method, namespace body or whole file can throw,
 * and where in the text each one arises. LocalControlFlowProcessor walks a scope's control flow
 * backwards from its exit point and records a Signature for each throw, call, constructor call,
 * include, eval and closure use. It interns exception names and kind-prefixed signature strings as
 * int codes into a SignatureList. Per-file lists are built by PROVIDER, persisted through
 * EXTERNALIZER in a PsiFileGist and cached per file, while closures are analysed on demand.
 * collectThrownExceptions then resolves each code through PhpIndex, recursing into callees up to
 * the configured call-tree depth under GUARD, and drops exceptions matched by recorded catch
 * clauses or cleared by a SignatureKind rule.
 */
package com.jetbrains.php.lang.inspections.exception;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ArrayFactory;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.NullableFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.gist.GistManager;
import com.intellij.util.gist.PsiFileGist;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstructorCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpEvalInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpIncludeInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInterruptibleInstructionImpl;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.config.PhpAnalysisConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpSimpleFunctionDefinedDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnitMockBuilderTP;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionsWithNotCatchedDynamicPassedCallsIndex;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExceptionAnalysisService {
  private static final Logger LOG = Logger.getInstance(PhpExceptionAnalysisService.class);
  /**
   * Key of the per-file cached value that wraps the GIST data, so that repeated loadSignatures
   * calls for scopes of the same file share one read of the gist until the file changes.
   */
  private static final Key<ParameterizedCachedValue<Map<String, SignatureList>, PsiFile>> GIST_KEY =
    Key.create("PhpExceptionAnalysisService.GIST_KEY");
  /**
   * Serialises the per-file map from scope key to SignatureList. It writes the entry count, then
   * for each entry the key, the interned exception strings and each signature's thrown range,
   * exception codes, catch RangeCodes, data string and constant-constructor flag. read must
   * consume the fields in exactly the order save writes them, or every later field is misread.
   */
  private static final DataExternalizer<Map<String, SignatureList>> EXTERNALIZER = new DataExternalizer<>() {
    @Override
    public void save(@NotNull DataOutput out, Map<String, SignatureList> value) throws IOException {
      out.writeInt(value.size());
      for (Map.Entry<String, SignatureList> entry : value.entrySet()) {
        out.writeUTF(entry.getKey());
        SignatureList signatureList = entry.getValue();
        // The array position of each string is the code that signatures refer to, so writing the
        // strings in array order keeps every stored code valid after reading.
        String[] exceptions = signatureList.exceptions;
        out.writeInt(exceptions.length);
        for (String exception : exceptions) {
          try {
            // writeUTF throws UTFDataFormatException when the modified UTF-8 form is longer than
            // 65535 bytes; the catch below writes an empty string instead, so the element count
            // already written still matches the number of elements that follow.
            out.writeUTF(exception);
          }
          catch (UTFDataFormatException e) {
            // The signature is too long to be written, an empty one is stored instead.
            out.writeUTF("");
            LOG.error("Signature is too long to analyze", e,
                      new Attachment("signature.txt", exception));
          }
        }
        Signature[] signatures = signatureList.signatures;
        out.writeInt(signatures.length);
        for (Signature signature : signatures) {
          // A TextRange is stored as two ints, start offset then end offset, and readTextRange
          // reads them back in that order.
          writeTextRange(out, signature.thrownRange);
          int[] thrownExceptions = signature.thrownExceptions;
          out.writeInt(thrownExceptions.length);
          for (int thrownException : thrownExceptions) {
            out.writeInt(thrownException);
          }
          RangeCode[] coughExceptions = signature.coughExceptions;
          out.writeInt(coughExceptions.length);
          for (RangeCode coughException : coughExceptions) {
            writeTextRange(out, coughException.range);
            out.writeInt(coughException.code);
          }
          // myData may be null; null is written as an empty string, and read turns it back into
          // null with StringUtil.nullize, so an empty data string and no data come back the same.
          out.writeUTF(StringUtil.notNullize(signature.myData));
          out.writeBoolean(signature.myThrownInConstructorWithConstantParameters);
        }
      }
    }

    private static void writeTextRange(@NotNull final DataOutput out, @NotNull final TextRange thrownRange)
      throws IOException {
      out.writeInt(thrownRange.getStartOffset());
      out.writeInt(thrownRange.getEndOffset());
    }

    @Override
    public Map<String, SignatureList> read(@NotNull DataInput in) throws IOException {
      // ImmutableMap.Builder.build fails on duplicate keys; the entries come from a Map, so their
      // keys are distinct.
      ImmutableMap.Builder<String, SignatureList> builder = ImmutableMap.builder();
      int valueSiz = in.readInt();
      for (int i = 0; i < valueSiz; i++) {
        String key = in.readUTF();
        int exceptionsLength = in.readInt();
        // Strings are read back in written order, so exceptions[j] again holds the name whose code
        // is j.
        String[] exceptions = ArrayUtil.newStringArray(exceptionsLength);
        for (int j = 0; j < exceptionsLength; j++) {
          String exception = in.readUTF();
          exceptions[j] = exception;
        }
        int signaturesSize = in.readInt();
        // For a size of zero, ARRAY_FACTORY hands back the shared empty array instead of
        // allocating.
        Signature[] signatures = Signature.ARRAY_FACTORY.create(signaturesSize);
        for (int j = 0; j < signaturesSize; j++) {
          TextRange thrownRange = readTextRange(in);
          int thrownExceptionsLength = in.readInt();
          int[] thrownExceptions = ArrayUtil.newIntArray(thrownExceptionsLength);
          for (int k = 0; k < thrownExceptionsLength; k++) {
            thrownExceptions[k] = in.readInt();
          }
          int coughExceptionsSize = in.readInt();
          RangeCode[] coughExceptions = RangeCode.ARRAY_FACTORY.create(coughExceptionsSize);
          for (int k = 0; k < coughExceptionsSize; k++) {
            coughExceptions[k] = new RangeCode(readTextRange(in), in.readInt());
          }
          String checkedReflectionCallData = StringUtil.nullize(in.readUTF());
          boolean isThrownInConstructorWithConstantParameters = in.readBoolean();
          // The ambiguous flag is not part of the stored layout, so each signature rebuilt here
          // carries false for it.
          signatures[j] = new Signature(thrownRange, thrownExceptions, coughExceptions, checkedReflectionCallData, false,
                                        isThrownInConstructorWithConstantParameters);
        }
        builder.put(key, new SignatureList(exceptions, signatures));
      }
      return builder.build();
    }

    @NotNull
    private static TextRange readTextRange(@NotNull final DataInput in) throws IOException {
      return TextRange.create(in.readInt(), in.readInt());
    }
  };
  /**
   * Builds the gist value for one file. The file-level code is stored under the file name,
   * top-level namespaces and functions under their FQN, and the own methods of top-level classes
   * under the method FQN; loadSignatures looks scopes up with the same keys. A file that is not a
   * PhpFile yields an empty map.
   */
  private static final NullableFunction<PsiFile, Map<String, SignatureList>> PROVIDER =
    (NullableFunction<PsiFile, Map<String, SignatureList>>)file -> {
      final Map<String, SignatureList> map = new HashMap<>();
      if (file instanceof PhpFile) {
        map.put(file.getName(), LocalControlFlowProcessor.calculateSignatures((PhpFile)file));
        for (PhpNamedElement e : ((PhpFile)file).getTopLevelDefs().values()) {
          if (e instanceof PhpNamespace || e instanceof Function) {
            map.put(e.getFQN(), LocalControlFlowProcessor.calculateSignatures((PhpScopeHolder)e));
          }
          else if (e instanceof PhpClass) {
            for (Method method : ((PhpClass)e).getOwnMethods()) {
              // PhpDocMethod entries are left out, matching getThrownExceptions, which returns an
              // empty set for them.
              if (!(method instanceof PhpDocMethod)) {
                map.put(method.getFQN(), LocalControlFlowProcessor.calculateSignatures(method));
              }
            }
          }
        }
      }
      return map;
    };
  /**
   * The number passed with the gist name is its version; a change to EXTERNALIZER's layout or to
   * PROVIDER's output needs a different number, so data stored in the old form is not read with
   * the new layout.
   */
  private static final PsiFileGist<Map<String, SignatureList>> GIST =
    GistManager.getInstance().newPsiFileGist("PhpExceptionAnalysisService.GIST", 15,
                                             EXTERNALIZER, PROVIDER);
  /**
   * Tracks the scopes currently being analysed; getThrownExceptions returns an empty set for a
   * scope already on this stack, which cuts off self and mutual recursion between functions.
   */
  private static final RecursionGuard<PhpScopeHolder> GUARD = RecursionManager.createGuard("PhpExceptionAnalysisService.GUARD");
  /**
   * Cache keys for each recursion level, filled in the static block for levels 0 to 3. The level
   * is part of the key because a result computed closer to the depth limit holds DEPTH_EXCEEDED
   * markers that a shallower result for the same scope would not.
   */
  private static final Int2ObjectMap<Key<CachedValue<Set<PhpThrownExceptionItem>>>> KEY_MAP;

  /**
   * Marker name reported for a call that is not analysed because the level has reached the
   * call-tree depth; a caller only acts on it when the call sits in a catch whose variable is
   * rethrown.
   */
  private static final String DEPTH_EXCEEDED = "#DEPTH_EXCEEDED#";
  private static final String REFLECTION_CLASS_FQN = "\\ReflectionClass";

  /**
   * Collects (range, exception name) pairs for the scope at level 0, without caching. thrownRange
   * limits which throw sites are considered, and coughRange limits which catch clauses count.
   * Unresolved or ambiguous sites arrive with a null name, because the adapter from
   * PhpThrownExceptionItemCollector.create drops the ambiguity flag.
   */
  @NotNull
  public static Set<Pair<TextRange, String>> getThrownExceptionsWithRanges(@NotNull PhpScopeHolder scope,
                                                                           @Nullable TextRange thrownRange,
                                                                           @Nullable TextRange coughRange,
                                                                           boolean strictThrownRangeComparison) {
    Set<Pair<TextRange, String>> exceptions = new HashSet<>();
    PhpThrownExceptionItemCollector exceptionCollector =
      PhpThrownExceptionItemCollector.create((range, exceptionName) -> exceptions.add(Pair.create(range, exceptionName)));
    collectThrownExceptions(exceptionCollector, scope, 0, thrownRange, coughRange, strictThrownRangeComparison);
    return exceptions;
  }

  /**
   * Public entry point at level 0; when both ranges are null, the result comes from the per-scope
   * cache.
   */
  @NotNull
  public static Set<PhpThrownExceptionItem> getThrownExceptions(@NotNull PhpScopeHolder scope,
                                                                @Nullable TextRange thrownRange,
                                                                @Nullable TextRange coughRange,
                                                                boolean strictThrownRangeComparison) {
    return getThrownExceptions(scope, 0, thrownRange, coughRange, strictThrownRangeComparison);
  }

  @NotNull
  private static Set<PhpThrownExceptionItem> getThrownExceptions(@NotNull PhpScopeHolder scopeHolder,
                                                                 int level,
                                                                 @Nullable TextRange thrownRange,
                                                                 @Nullable TextRange coughRange,
                                                                 boolean strictThrownRangeComparison) {
    // Doc-declared methods have no control flow to analyse, and a scope already on the guard stack
    // would only recurse into itself.
    if (scopeHolder instanceof PhpDocMethod || GUARD.currentStack().contains(scopeHolder)) {
      return Collections.emptySet();
    }
    // Only range-free queries are cached, since the cache key is the scope and level alone and
    // cannot tell different range filters apart.
    if (thrownRange == null && coughRange == null) {
      return CachedValuesManager.getManager(scopeHolder.getProject()).getCachedValue(
        scopeHolder,
        KEY_MAP.get(level),
        () -> {
          final Set<PhpThrownExceptionItem> exceptions = getPreventingRecursion(scopeHolder, level, null, null, false);
          // The cached set is invalidated by any PSI change and by a change of the analysis-depth
          // setting, since both can change what is reachable within the depth.
          return CachedValueProvider.Result
            .create(exceptions,
                    PsiModificationTracker.MODIFICATION_COUNT,
                    PhpAnalysisConfiguration.getInstance(scopeHolder.getProject()).getTreeAnalysisDepthModificationTracker());
        },
        false);
    }
    return getPreventingRecursion(scopeHolder, level, thrownRange, coughRange, strictThrownRangeComparison);
  }

  @NotNull
  private static Set<PhpThrownExceptionItem> getPreventingRecursion(@NotNull PhpScopeHolder scope,
                                                                    int level,
                                                                    @Nullable TextRange thrownRange,
                                                                    @Nullable TextRange coughRange,
                                                                    boolean strictThrownRangeComparison) {
    // The false argument tells the guard not to memoize; caching is handled by getThrownExceptions
    // for the range-free case only.
    return GUARD.doPreventingRecursion(scope, false, () -> {
      final Set<PhpThrownExceptionItem> exceptions = new HashSet<>();
      final PhpThrownExceptionItemCollector exceptionCollector = new PhpThrownExceptionItemCollector() {
        @Override
        public void accept(TextRange range,
                           String exception,
                           boolean ambiguous,
                           boolean thrownInConstructorWithConstantParameters) {
          // An ambiguous site carries no usable name, so it is stored with PhpType.EMPTY and the
          // ambiguous flag set.
          exceptions.add(ambiguous ? new PhpThrownExceptionItem(PhpType.EMPTY, range, true, thrownInConstructorWithConstantParameters)
                                   : new PhpThrownExceptionItem(exception, range, false, thrownInConstructorWithConstantParameters));
        }
      };
      collectThrownExceptions(exceptionCollector, scope, level, thrownRange, coughRange, strictThrownRangeComparison);
      // An empty result is replaced by the shared immutable empty set, so callers must not add to
      // the returned set.
      return !exceptions.isEmpty() ? exceptions : Collections.emptySet();
    });
  }

  private static void collectThrownExceptions(PhpThrownExceptionItemCollector exceptionCollector,
                                              @NotNull PhpScopeHolder scope,
                                              int level,
                                              @Nullable TextRange thrownRange,
                                              @Nullable TextRange coughRange,
                                              boolean strictThrownRangeComparison) {
    // The call-tree depth bounds the recursion: calls at a level equal to or above it are not
    // followed.
    final int depth = PhpAnalysisConfiguration.getInstance(scope.getProject()).getCallTreeAnalysisDepth();
    final SignatureList list = loadSignatures(scope);
    final Project project = scope.getProject();
    final PhpIndex index = PhpIndex.getInstance(project);
    for (Signature signature : list.signatures) {
      // With no thrownRange every signature is processed. Strict mode needs the exact same range,
      // and otherwise containment is enough. For example, a query range 10..50 admits a site at
      // 20..30 in non-strict mode but not in strict mode.
      if (thrownRange == null ||
          (strictThrownRangeComparison && thrownRange.equals(signature.thrownRange)) ||
          (!strictThrownRangeComparison && thrownRange.contains(signature.thrownRange))) {
        // Stays false when no code produced a candidate, in which case the site is reported below
        // as ambiguous.
        boolean resolved = false;
        for (int thrownExceptionCode : signature.thrownExceptions) {
          String thrownException = list.exceptions[thrownExceptionCode];
          // A constructor reference counts as resolved even if no class is found, so an unknown
          // constructor does not by itself make the site ambiguous.
          if (StringUtil.endsWith(thrownException, ".__construct")) {
            resolved = true;
          }
          // Codes come in two shapes: plain type names, and references built as a two-character
          // kind, the '?' separator and a signature. For example "#T?sig" gives kind "#T" and
          // reference "sig", while a name such as "\Foo" has no '?' at index 2 and is used
          // directly.
          if (thrownException.length() < 5 || thrownException.charAt(2) != LocalControlFlowProcessor.SEPARATOR) {
            resolved = true;
            addIfNotCaught(exceptionCollector, thrownException, signature, project, coughRange, list);
          }
          else {
            final String kind = thrownException.substring(0, 2);
            final String reference = thrownException.substring(3);
            // A rethrow signature's data starts with the RETHROWN_EXCEPTION prefix and lists the
            // catch variable's own codes after it.
            final boolean isRethrownException = LocalControlFlowProcessor.SignatureKind.getKindFromData(signature.myData) ==
                                                LocalControlFlowProcessor.SignatureKind.RETHROWN_EXCEPTION;
            // Past the depth limit, calls are not resolved; a marker is emitted instead. Rethrows
            // are exempt because their candidates can come from the catch clause without resolving
            // anything.
            if (level >= depth && LocalControlFlowProcessor.CALL.equals(kind) && !isRethrownException) {
              addIfNotCaught(exceptionCollector, DEPTH_EXCEEDED, signature, project, coughRange, list);
            }
            else {
              // The reference may hold several alternatives separated by '|', each looked up
              // separately.
              Collection<? extends PhpNamedElement> elements = getBySignature(reference, index);
              // When the rethrown variable cannot be resolved, or the depth is exhausted, the
              // types named in the catch clause are used as the candidates.
              if (isRethrownException && (level >= depth || elements.isEmpty())) {
                elements = LocalControlFlowProcessor.SignatureKind.exceptionsFromCatchClause(list, signature.myData)
                  .flatMap(s -> index.getAnyByFQN(s).stream())
                  .toList();
              }
              for (PhpNamedElement e : elements) {
                resolved = true;
                if (e instanceof PhpClass) {
                  addIfNotCaught(exceptionCollector, e.getFQN(), signature, project, coughRange, list);
                }
                if (e instanceof Function) {
                  // For a thrown function value, the reference string itself is turned into a
                  // global type rather than analysing the function.
                  if (LocalControlFlowProcessor.THROW.equals(kind)) {
                    for (String type : new PhpType().add(reference).global(project).getTypes()) {
                      addIfNotCaught(exceptionCollector, type, signature, project, coughRange, list);
                    }
                  }
                  else if (LocalControlFlowProcessor.CALL.equals(kind)) {
                    // Documented @throws tags, including inherited ones, take precedence; the
                    // callee's body is analysed only when there are none.
                    List<PhpDocTag> tags = PhpDocUtil.collectTagsConsideringInheritance(((Function)e), "@throws");
                    Collection<String> docExceptions =
                      StreamEx.of(tags).map(PhpTypedElement::getType).flatCollection(PhpType::getTypes).toSet();
                    if (!docExceptions.isEmpty()) {
                      for (String type : docExceptions) {
                        for (String globalType : global(type, e)) {
                          addIfNotCaught(exceptionCollector, globalType, signature, project, coughRange, list);
                        }
                      }
                    }
                    else {
                      final PhpScopeHolder newScope = (PhpScopeHolder)e;
                      // Ranges are null in the recursive call, so the callee's result goes through
                      // the per-level cache.
                      for (PhpThrownExceptionItem item : getThrownExceptions(newScope, level + 1, null, null, strictThrownRangeComparison)) {
                        for (String type : item.getException().getTypes()) {
                          // A callee's DEPTH_EXCEEDED marker is never reported under its own name;
                          // it is either replaced by the catch types below or dropped.
                          if (type.equals(DEPTH_EXCEEDED)) {
                            // Non-analyzed catch argument: `catch(\Throwable $e) {throw $e;}`
                            if (isRethrownException) {
                              LocalControlFlowProcessor.SignatureKind.exceptionsFromCatchClause(list, signature.myData)
                                .forEach(fqn -> addIfNotCaught(exceptionCollector, fqn, signature, project, coughRange, list));
                            }
                          }
                          else {
                            addIfNotCaught(exceptionCollector, type, signature, project, coughRange, list);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // Reached when no code resolved to anything, or when the signature came from include, eval
        // or call_user_func.
        if (!resolved || signature.isAmbiguous()) {
          final RangeCode[] exceptions = signature.coughExceptions;
          if (thrownRange == null || exceptions.length == 0) {
            // A null name with ambiguous set to true tells the collector that the site may throw
            // something unknown.
            exceptionCollector.accept(signature.thrownRange, null, true,
                                      signature.myThrownInConstructorWithConstantParameters);
          }
          if (thrownRange != null) {
            for (RangeCode exception : exceptions) {
              if (coughRange != null && thrownRange.equals(coughRange)) {
                exceptionCollector.accept(signature.thrownRange, list.exceptions[exception.code], false,
                                          signature.myThrownInConstructorWithConstantParameters);
              }
            }
          }
        }
      }
    }
  }

  @NotNull
  private static Collection<? extends PhpNamedElement> getBySignature(@NotNull String reference, @NotNull PhpIndex index) {
    // Splits on '|' and returns the union of the lookups; for example "a|b" yields everything
    // found for "a" plus everything found for "b". A '|' at index 0 is not treated as a separator.
    if (reference.indexOf('|') > 0) {
      Collection<PhpNamedElement> result = new HashSet<>();
      for (String collector : reference.split("\\|")) {
        result.addAll(index.getBySignature(collector));
      }
      return result;
    }
    return index.getBySignature(reference);
  }

  @NotNull
  private static Set<String> global(@NotNull String type, @NotNull PsiElement context) {
    // Resolves a @throws type name relative to the element that declares the tag, so names from
    // that function's doc comment are completed in its own context.
    return new PhpType().add(type).globalLocationAware(context).getTypes();
  }

  /**
   * Final filter before reporting. A SignatureKind taken from the signature data may first replace
   * the name or veto it by returning null. The exception is then dropped if any recorded catch
   * clause inside coughRange (all of them when coughRange is null) satisfies PhpType.findSuper
   * against it.
   */
  private static void addIfNotCaught(@NotNull PhpThrownExceptionItemCollector exceptionCollector,
                                     @NotNull String exception,
                                     @NotNull Signature signature,
                                     @NotNull Project project,
                                     @Nullable TextRange coughRange,
                                     @NotNull SignatureList list) {
    String correctedException = exception;
    if (signature.myData != null) {
      LocalControlFlowProcessor.SignatureKind kind = LocalControlFlowProcessor.SignatureKind.getKindFromData(signature.myData);
      if (kind != null) {
        // Kinds such as the reflection checks return null when the guarded call cannot fail, and
        // the exception is then not reported at all.
        correctedException = kind.completeException(project, signature, list, exception);
        if (correctedException == null) {
          return;
        }
      }
    }
    final PhpIndex index = PhpIndex.getInstance(project);
    for (final RangeCode rangeCode : signature.coughExceptions) {
      if ((coughRange == null || coughRange.contains(rangeCode.range)) &&
          PhpType.findSuper(list.exceptions[rangeCode.code], correctedException, index)) {
        return;
      }
    }
    exceptionCollector.accept(signature.thrownRange, correctedException, false,
                              signature.myThrownInConstructorWithConstantParameters);
  }

  /**
   * Closures have no entry in the per-file map, so their signatures are computed afresh on each
   * call.
   */
  private static SignatureList loadSignatures(@NotNull PhpScopeHolder scope) {
    if (scope instanceof Function && ((Function)scope).isClosure()) {
      return LocalControlFlowProcessor.calculateSignatures(scope);
    }
    final CachedValuesManager manager = CachedValuesManager.getManager(scope.getProject());
    final PsiFile file = scope.getContainingFile();
    // The gist data is wrapped in a cached value that depends on the file, so a modified file is
    // read from the gist again.
    final Map<String, SignatureList> data = manager.getParameterizedCachedValue(
      file,
      GIST_KEY,
      a -> CachedValueProvider.Result.create(GIST.getFileData(a), a),
      false,
      file);
    // The lookup key mirrors PROVIDER: the FQN for named elements, otherwise the scope name, which
    // is the file name for a file scope; a missing entry yields an empty list.
    return data.getOrDefault(scope instanceof PhpNamedElement ? ((PhpNamedElement)scope).getFQN() : scope.getName(), SignatureList.EMPTY);
  }

  /**
   * Result item whose first element is the exception type and whose second is the text range of
   * the throwing site. Ambiguous items carry an empty type.
   */
  public static class PhpThrownExceptionItem extends Pair<PhpType, TextRange> {

    private final boolean myAmbiguous;
    private final boolean myThrownInConstructorWithConstantParameters;

    public PhpThrownExceptionItem(@NotNull String exceptionFQN, @NotNull TextRange range) {
      this(new PhpType().add(exceptionFQN), range, false);
    }

    public PhpThrownExceptionItem(@NotNull PhpType exceptionType, @NotNull TextRange range, boolean ambiguous) {
      this(exceptionType, range, ambiguous, false);
    }

    public PhpThrownExceptionItem(@NotNull PhpType exceptionType, @NotNull TextRange range, boolean ambiguous,
                                  boolean thrownInConstructorWithConstantParameters) {
      super(exceptionType, range);
      this.myAmbiguous = ambiguous;
      this.myThrownInConstructorWithConstantParameters = thrownInConstructorWithConstantParameters;
    }

    public PhpThrownExceptionItem(@NotNull String exceptionFQN, @NotNull TextRange range, boolean ambiguous,
                                  boolean thrownInConstructorWithConstantParameters) {
      this(new PhpType().add(exceptionFQN), range, ambiguous, thrownInConstructorWithConstantParameters);
    }

    @NotNull
    public PhpType getException() {
      return first;
    }

    @NotNull
    public TextRange getThrownRange() {
      return second;
    }

    public boolean isAmbiguous() {
      return myAmbiguous;
    }

    public boolean isThrownInConstructorWithConstantParameters() {
      return myThrownInConstructorWithConstantParameters;
    }
  }

  /**
   * Sink for reported exceptions. The two-argument BiConsumer form forwards to the four-argument
   * form with both flags false.
   */
  private abstract static class PhpThrownExceptionItemCollector implements BiConsumer<TextRange, String> {
    @Override
    public void accept(TextRange thrownRange, String exception) {
      accept(thrownRange, exception, false, false);
    }

    public abstract void accept(TextRange thrownRange, String exception, boolean ambiguous,
                                boolean thrownInConstructorWithConstantParameters);

    /**
     * Adapts a two-argument consumer; the ambiguity and constant-constructor flags are discarded,
     * so an ambiguous site reaches the consumer as a null name.
     */
    public static PhpThrownExceptionItemCollector create(BiConsumer<TextRange, String> consumer) {
      return new PhpThrownExceptionItemCollector() {
        @Override
        public void accept(TextRange thrownRange,
                           String exception,
                           boolean ambiguous,
                           boolean thrownInConstructorWithConstantParameters) {
          consumer.accept(thrownRange, exception);
        }
      };
    }
  }

  /**
   * Instruction visitor that builds one scope's SignatureList. Each handler appends a Signature
   * holding the text range of the site, int codes of what may be thrown and the catch clauses
   * around it. Rethrows of catch variables are set aside and turned into signatures only after the
   * walk, once every other site is known.
   */
  protected static final class LocalControlFlowProcessor extends PhpInstructionProcessor {
    /**
     * THROW and CALL mark codes that still need resolving, joined to the signature by SEPARATOR,
     * as in "#T?" + sig or "#C?" + sig.
     */
    private static final String THROW = "#T";
    private static final String CALL = "#C";
    private static final char SEPARATOR = '?';
    private static final String RETHROWN_EXCEPTIONS_SEPARATOR = ",";
    private static final int[] EMPTY_EXCEPTION = new int[0];
    /**
     * Interning table from exception string to code; closures analysed inside this scope receive
     * the same map, so their codes stay valid in this scope's SignatureList.
     */
    private final Object2IntMap<String> exceptions;
    private final List<Signature> signatures = new ArrayList<>();
    /**
     * Throws of catch variables held back until the walk ends, since their content depends on all
     * signatures inside the try.
     */
    private final Collection<PhpRethrownException> myRethrownExceptions = new ArrayList<>();

    private LocalControlFlowProcessor(Object2IntMap<String> exceptions) {
      this.exceptions = exceptions;
    }

    @NotNull
    private static SignatureList calculateSignatures(@NotNull PhpScopeHolder scope) {
      return calculateSignatures(scope, new Object2IntOpenHashMap<>());
    }

    @NotNull
    private static SignatureList calculateSignatures(@NotNull PhpScopeHolder scope,
                                                     Object2IntMap<String> exceptions) {
      final LocalControlFlowProcessor processor = new LocalControlFlowProcessor(exceptions);
      // Walks backwards from the exit point, so each instruction that can reach the exit is
      // offered to this processor.
      PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(scope.getControlFlow().getExitPoint(), false, processor);

      // Rethrow signatures are built into a separate collection and appended afterwards, so they
      // are computed only from ordinary signatures and the list is not changed while it is being
      // iterated.
      processor.signatures.addAll(getRethrownExceptionsSignatures(processor));

      return new SignatureList(toArray(processor.exceptions),
                               ContainerUtil.toArray(processor.signatures, Signature.ARRAY_FACTORY));
    }

    @NotNull
    private static Collection<Signature> getRethrownExceptionsSignatures(LocalControlFlowProcessor processor) {
      Collection<Signature> rethrownExceptionsSignatures = new ArrayList<>();
      for (PhpRethrownException rethrownException : processor.myRethrownExceptions) {
        IntSet rethrownExceptions = getRethrownExceptions(processor, rethrownException);
        Signature originalSignature = rethrownException.mySignature;
        if (!rethrownExceptions.isEmpty()) {
          rethrownExceptionsSignatures.add(new Signature(originalSignature.thrownRange,
                                                         rethrownExceptions.toIntArray(),
                                                         originalSignature.coughExceptions,
                                                         SignatureKind.RETHROWN_EXCEPTION
                                                           .sign(StringUtil.join(originalSignature.thrownExceptions,
                                                                                 RETHROWN_EXCEPTIONS_SEPARATOR))));
        }
        else {
          rethrownExceptionsSignatures.add(originalSignature);
        }
      }
      return rethrownExceptionsSignatures;
    }

    @NotNull
    private static IntSet getRethrownExceptions(LocalControlFlowProcessor processor,
                                                PhpRethrownException rethrownException) {
      // Union of the codes of all signatures whose range lies within the try statement's text
      // range.
      IntSet rethrownExceptions = new IntOpenHashSet();
      for (Signature signature : processor.signatures) {
        if (rethrownException.myTryRange.contains(signature.thrownRange)) {
          rethrownExceptions.addAll(IntArrayList.wrap(signature.thrownExceptions));
        }
      }
      return rethrownExceptions;
    }

    /**
     * Inverts the interning table: codes are assigned densely from 0 by getCode, so every index is
     * filled. For example, {"\A"=0, "#C?x"=1} becomes ["\A", "#C?x"].
     */
    private static String @NotNull [] toArray(@NotNull Object2IntMap<String> exceptions) {
      final String[] array = ArrayUtil.newStringArray(exceptions.size());
      for (Object2IntMap.Entry<String> e : exceptions.object2IntEntrySet()) {
        array[e.getIntValue()] = e.getKey();
      }
      return array;
    }

    @Override
    public boolean processThrowInstruction(PhpThrowInstruction instruction) {
      final TextRange thrownRange = instruction.getThrowExpression().getTextRange();
      PhpExpression argument = (PhpExpression)instruction.getArgument();
      // A throw of a new expression is handled here, and processConstructorCallInstruction skips
      // it, so the site is recorded once.
      if (argument instanceof NewExpression) {
        final ClassReference thrownException = ((NewExpression)argument).getClassReference();
        if (thrownException != null) {
          final PhpPsiElement firstChild = thrownException.getFirstPsiChild();
          IntSet thrownExceptionsCodes = getThrownExceptionCodes(firstChild, thrownException.resolveLocalType().getTypes());
          addSignatureRethrownAware(instruction, thrownRange, firstChild, thrownExceptionsCodes);
        }
      }
      else if (argument instanceof FunctionReference || argument instanceof Variable) {
        final Set<String> types = ((PhpReference)argument)
          .resolveLocalType()
          .getTypes()
          .stream()
          .filter(Predicates.not(PhpType::isNull))
          .collect(Collectors.toSet());
        if (types.isEmpty()) {
          // Without local types, each signature part becomes a "#T?" reference to be resolved
          // later through the index.
          final Collection<String> exceptions = ((PhpReference)argument).getSignatureParts();
          int[] thrownExceptions = new int[exceptions.size()];
          int i = 0;
          for (String exception : exceptions) {
            thrownExceptions[i++] = getCode(THROW + SEPARATOR + exception);
          }
          signatures.add(new Signature(thrownRange, thrownExceptions, getCoughExceptions(instruction.getCatchTargets())));
        }
        else {
          IntSet thrownExceptions = getThrownExceptionCodes(argument, types);
          if (!thrownExceptions.isEmpty()) {
            addSignatureRethrownAware(instruction, thrownRange, argument, thrownExceptions);
          }
        }
      }
      else if (argument != null) {
        final Set<String> types = argument.getType().getTypes();
        if (!types.isEmpty()) {
          final IntSet thrownExceptions = new IntOpenHashSet();
          for (String exception : types) {
            if (PhpType.isUnresolved(exception)) {
              thrownExceptions.add(getCode(THROW + SEPARATOR + exception));
            }
            else {
              thrownExceptions.add(getCode(exception));
            }
          }
          signatures.add(new Signature(thrownRange, thrownExceptions.toIntArray(), getCoughExceptions(instruction.getCatchTargets())));
        }
      }
      return true;
    }

    /**
     * Interns each type, prefixing unresolved ones with "#T?". For a catch variable with several
     * types, "\Exception" is skipped, so only the more specific types remain.
     */
    public @NotNull IntSet getThrownExceptionCodes(PsiElement argument, Set<String> types) {
      IntSet thrownExceptions = new IntOpenHashSet();
      for (String exception : types) {
        if (argument instanceof Variable && types.size() > 1 && "\\Exception".equals(exception) &&
            ((Variable)argument).resolveLocal().stream().anyMatch(v -> v.getParent() instanceof Catch)) {
          continue;
        }
        if (PhpType.isUnresolved(exception)) {
          thrownExceptions.add(getCode(THROW + SEPARATOR + exception));
        }
        else {
          thrownExceptions.add(getCode(exception));
        }
      }
      return thrownExceptions;
    }

    /**
     * Builds the signature for a throw and either stores it directly or, when the argument is a
     * catch variable, holds it back for rethrow processing.
     */
    public void addSignatureRethrownAware(PhpThrowInstruction instruction, TextRange thrownRange, PsiElement argument,
                                          IntSet thrownExceptions) {
      Signature signature =
        new Signature(thrownRange, thrownExceptions.toIntArray(), getCoughExceptions(instruction.getCatchTargets()));
      PhpRethrownException rethrownException = getRethrownException(argument, signature);
      if (rethrownException != null) {
        myRethrownExceptions.add(rethrownException);
      }
      else {
        signatures.add(signature);
      }
    }

    /**
     * Treated as a rethrow only when every local definition of the variable is a catch parameter;
     * the try statement of the first definition supplies the range whose signatures are collected.
     */
    private static PhpRethrownException getRethrownException(PsiElement throwExceptionArgument,
                                                             Signature originalSignature) {
      if (throwExceptionArgument instanceof Variable) {
        Collection<? extends PhpNamedElement> resolvedElements = ((Variable)throwExceptionArgument).resolveLocal();
        if (!resolvedElements.isEmpty() && resolvedElements.stream().allMatch(v -> v.getParent() instanceof Catch)) {
          Try aTry = ObjectUtils.tryCast(resolvedElements.iterator().next().getParent().getParent(), Try.class);
          if (aTry != null) {
            return new PhpRethrownException(originalSignature, aTry.getTextRange());
          }
        }
      }
      return null;
    }

    private static final class PhpRethrownException extends Exception {
      private final Signature mySignature;
      private final TextRange myTryRange;

      private PhpRethrownException(Signature originalSignature, TextRange tryRange) {
        mySignature = originalSignature;
        myTryRange = tryRange;
      }
    }

    @Override
    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
      if (!instruction.getAccess().isWrite()) {
        return true;
      }
      final PsiElement value = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
      final Function closure = PhpPsiUtil.isOfType(value, PhpElementTypes.CLOSURE) ?
                               (Function)PhpPsiUtil.getChildByCondition(value, Function.INSTANCEOF) : null;
      if (closure == null) {
        return true;
      }
      // The shared interning map keeps the closure's codes meaningful in this scope's
      // SignatureList.
      Signature[] closureSignatures = calculateSignatures(closure, exceptions).signatures;
      if (closureSignatures.length == 0) {
        return true;
      }
      processSuccessorUsagesOfVariable(instruction, closureSignatures, signatures);
      return super.processAccessVariableInstruction(instruction);
    }

    /**
     * Walks forward from the assignment, adding the closure's signatures at each use of the
     * variable, with the catch clauses of the use site.
     */
    public void processSuccessorUsagesOfVariable(PhpAccessVariableInstruction instruction,
                                                 Signature[] closureSignatures,
                                                 List<Signature> originalSignatures) {
      final CharSequence variableName = instruction.getVariableName();
      PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
          FunctionReference functionReference = instruction.getFunctionReference();
          RangeCode[] coughExceptionsOnUsageCallSite = getCoughExceptions(instruction.getCatchTargets());
          // A call without a name node is a dynamic call such as $f(); it is handled here and not
          // passed on.
          if (functionReference.getNameNode() == null) {
            processDynamicCall(functionReference, coughExceptionsOnUsageCallSite);
            return true;
          }
          processPassedFunctionAcceptingClosure(functionReference, coughExceptionsOnUsageCallSite);
          return super.processPhpCallInstruction(instruction);
        }

        public void processDynamicCall(FunctionReference functionReference, RangeCode[] coughExceptions) {
          Variable variable = ObjectUtils.tryCast(functionReference.getFirstPsiChild(), Variable.class);
          if (variable != null && PhpLangUtil.equalsVariableNames(variable.getName(), variableName)) {
            for (Signature signature : closureSignatures) {
              // The closure's own catch clauses are replaced by those around the call site.
              originalSignatures.add(new Signature(signature.thrownRange, signature.thrownExceptions, coughExceptions, signature.myData));
            }
          }
        }

        public void processPassedFunctionAcceptingClosure(FunctionReference functionReference, RangeCode[] coughExceptions) {
          // The variable must appear directly as an argument; for example foo($a, $cb) with
          // variable $cb gives index 1.
          int paramIndex = findParameterIndexWithName(functionReference, variableName);
          if (paramIndex >= 0) {
            for (Signature signature : closureSignatures) {
              originalSignatures.add(
                createFunctionAcceptingClosureSignature(coughExceptions, functionReference.getSignature(), paramIndex, signature));
            }
          }
        }

        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          if (!PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableName)) return true;
          // A read lets the walk continue, and a write to the same variable ends that path, since
          // later uses refer to a different value.
          return !instruction.getAccess().isWrite();
        }
      });
    }

    /**
     * Returns the position of the first argument that is exactly the named variable, or -1.
     */
    private static int findParameterIndexWithName(FunctionReference functionReference, CharSequence variableName) {
      PsiElement[] parameters = functionReference.getParameters();
      for (int i = 0; i < parameters.length; i++) {
        if (parameters[i] instanceof Variable && PhpLangUtil.equalsVariableNames(((Variable)parameters[i]).getName(), variableName)) {
          return i;
        }
      }
      return -1;
    }

    @Override
    public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
      final FunctionReference functionReference = instruction.getFunctionReference();
      // call_user_func gives no statically known target, so it is recorded as an ambiguous site.
      if (PhpLangUtil.equalsFunctionNames(functionReference.getName(), "call_user_func")) {
        addAmbiguousInstruction(instruction, instruction.getCatchTargets());
        return true;
      }

      final TextRange thrownRange = functionReference.getTextRange();
      final Collection<String> exceptions = functionReference.getSignatureParts();
      final int size = exceptions.size();
      final List<String> customException = getCustomExceptions(functionReference);
      // Layout: the first size slots hold the call references and the rest the extra names. For
      // example, with 2 parts and "\JsonException" the array has length 3, and slot 2 holds the
      // \JsonException code.
      final int[] thrownExceptions = new int[size + customException.size()];
      int i = 0;
      for (String exception : exceptions) {
        thrownExceptions[i++] = getCode(CALL + SEPARATOR + exception);
      }
      for (i = size; i < thrownExceptions.length; i++) {
        thrownExceptions[i] = getCode(customException.get(i - size));
      }
      final RangeCode[] coughExceptions = getCoughExceptions(instruction.getCatchTargets());

      // Null unless the call is a reflection lookup whose failure has been ruled out or can be
      // checked later.
      String checkedReflectionData = getClassSignatureIfCheckedReflectionCall(instruction, functionReference);
      signatures.add(new Signature(thrownRange, thrownExceptions, coughExceptions, checkedReflectionData));

      signaturesFromClosureArguments(functionReference, functionReference.getSignature(), coughExceptions)
        .forEach(signatures::add);

      return true;
    }

    @Override
    public boolean processIncludeInstruction(PhpIncludeInstruction instruction) {
      // An include can run arbitrary code, so it is recorded as an ambiguous site.
      addAmbiguousInstruction((PhpIncludeInstructionImpl)instruction);
      return super.processIncludeInstruction(instruction);
    }

    @Override
    public boolean processInstruction(PhpInstruction instruction) {
      // Eval instructions are only recognised by class, so they are picked up in the generic
      // handler.
      if (instruction instanceof PhpEvalInstructionImpl) {
        addAmbiguousInstruction((PhpEvalInstructionImpl)instruction);
      }
      return super.processInstruction(instruction);
    }

    private void addAmbiguousInstruction(PhpInterruptibleInstructionImpl instruction) {
      addAmbiguousInstruction(instruction, instruction.getCatchTargets());
    }

    /**
     * An ambiguous site has no exception codes and its ambiguous flag set; collectThrownExceptions
     * reports it with no name. Nothing is recorded when the instruction has no anchor element.
     */
    private void addAmbiguousInstruction(PhpInstruction instruction, @NotNull List<PhpHostInstruction> targets) {
      final PsiElement anchor = instruction.getAnchor();
      if (anchor != null) {
        final Signature signature = new Signature(anchor.getTextRange(), EMPTY_EXCEPTION, getCoughExceptions(targets), null, true);
        signatures.add(signature);
      }
    }

    @NotNull
    private StreamEx<Signature> signaturesFromClosureArguments(FunctionReference functionReference,
                                                               String functionSignature,
                                                               RangeCode[] coughExceptions) {
      return StreamEx.of(functionReference.getParameters())
        .filter(parameter -> parameter instanceof PhpExpression &&
                             PhpPsiUtil.isOfType(parameter, PhpElementTypes.CLOSURE))
        .flatMap(parameter -> signaturesFromPassedClosures(parameter, coughExceptions, functionSignature));
    }

    private Stream<Signature> signaturesFromPassedClosures(PsiElement parameter, RangeCode[] coughExceptions,
                                                           String functionSignature) {
      final Function closure = ObjectUtils.tryCast(((PhpExpression)parameter).getFirstPsiChild(), Function.class);
      if (closure == null) {
        return Stream.empty();
      }
      // A negative index means the argument position could not be determined, and the closure is
      // then skipped.
      int index = PhpCodeInsightUtil.getParameterIndex(parameter);
      if (index < 0) {
        return Stream.empty();
      }
      return Arrays.stream(calculateSignatures(closure, exceptions).signatures)
        .map(signature -> createFunctionAcceptingClosureSignature(coughExceptions, functionSignature, index, signature));
    }

    @NotNull
    private static Signature createFunctionAcceptingClosureSignature(RangeCode[] coughExceptions,
                                                                     String functionSignature,
                                                                     int parameterIndex,
                                                                     Signature originalSignature) {
      return new Signature(originalSignature.thrownRange,
                           originalSignature.thrownExceptions,
                           ArrayUtil.mergeArrays(originalSignature.coughExceptions, coughExceptions),
                           SignatureKind.FUNCTION_ACCEPTING_CLOSURE.sign(functionSignature + "." + parameterIndex));
    }

    @Nullable
    private static String getClassSignatureIfCheckedReflectionCall(PhpCallInstruction instruction, FunctionReference functionReference) {
      if (functionReference instanceof MethodReference) {
        PhpExpression classReference = ((MethodReference)functionReference).getClassReference();
        String name = functionReference.getName();
        if (classReference instanceof Variable &&
            (PhpLangUtil.equalsMethodNames(name, "getMethod") || PhpLangUtil.equalsMethodNames(name, "getProperty"))) {
          if (isCheckerReflectionCall(instruction, functionReference, (Variable)classReference)) {
            return SignatureKind.CHECKED_REFLECTION_CALL.sign(((PhpReference)classReference).getSignature());
          }
          final StringLiteralExpression memberNamePSI = ObjectUtils.tryCast(functionReference.getParameter(0), StringLiteralExpression.class);
          final String memberName = memberNamePSI != null ? memberNamePSI.getContents() : null;
          if (memberName != null) {
            // Class types come from the first constructor argument of each `$var = new ...`
            // definition and are joined with "@@".
            final String classTypes = StreamEx.of(((Variable)classReference).resolveLocal())
              .map(PsiElement::getParent)
              .select(AssignmentExpression.class)
              .map(AssignmentExpression::getValue)
              .select(NewExpression.class)
              .map(ctor -> ctor.getParameter(0))
              .select(PhpTypedElement.class)
              .flatMap(LocalControlFlowProcessor::classFqns)
              .joining(SignatureKind.SEPARATOR);
            if (!classTypes.isEmpty()) {
              String classReferenceSignature = SignatureKind.CHECKED_REFLECTION_CALL.sign(((PhpReference)classReference).getSignature());
              // Layout is member name, '.', class types, then CHECKED_REFLECTION_CALL data. For
              // example, member "run" with types "\Foo" gives "run.\Foo@R" plus the variable
              // signature, which realClassContainsEntry splits at the first '.' and at "@R".
              String signature = memberName + "." + classTypes + classReferenceSignature;
              if (PhpLangUtil.equalsMethodNames(name, "getMethod")) {
                return SignatureKind.REFLECTION_GET_METHOD_FROM_REAL_CLASS.sign(signature);
              }
              return SignatureKind.REFLECTION_GET_PROPERTY_FROM_REAL_CLASS.sign(signature);
            }
          }
        }
        else if (classReference instanceof Variable && PhpLangUtil.equalsMethodNames(name, "getDefaultValue")) {
          if (isOptionalCheckReachable(instruction, (Variable)classReference)) {
            return SignatureKind.CHECKED_PARAMETER_REFLECTION_CALL.sign(((Variable)classReference).getSignature());
          }
        }
      }
      return null;
    }

    private static boolean isOptionalCheckReachable(PhpCallInstruction instruction, Variable reference) {
      // Without argument info for the variable, the check cannot be tracked, so the call counts as
      // unchecked.
      PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(reference, false);
      if (info == null) return false;

      return PhpExceptionAnalysisService.processReachabilityWithArgumentInfos(instruction,
                                                                              Collections.singletonList(info),
                                                                              new PhpReflectorExistenceDFAnalyzer(
                                                                                "isDefaultValueAvailable") {
                                                                                // The analyzer only matches method calls named
                                                                                // isDefaultValueAvailable and identifies them by
                                                                                // their receiver, so the check must be made on the
                                                                                // same variable.
                                                                                @Override
                                                                                protected boolean isSuitableFunctionReference(
                                                                                  @NotNull FunctionReference condition) {
                                                                                  return condition instanceof MethodReference;
                                                                                }

                                                                                @Override
                                                                                @Nullable
                                                                                protected String getParameterStringRepresentation(
                                                                                  @NotNull FunctionReference functionReference) {
                                                                                  return toString(((MethodReference)functionReference)
                                                                                                    .getClassReference());
                                                                                }
                                                                              });
    }

    /**
     * A PHPUnit mock-builder parameter signature, when there is one, replaces the plain types of
     * the argument.
     */
    private static Stream<String> classFqns(PhpTypedElement p) {
      final String signature = PhpUnitMockBuilderTP.getParameterSignature(p);
      return signature != null ? Stream.of(signature) : p.getType().getTypes().stream();
    }

    @Nullable
    private static String getClassSignatureIfCheckedReflectionCall(NewExpression expression) {
      final ClassReference reference = expression.getClassReference();
      if (reference == null || !PhpLangUtil.equalsClassNames(reference.getFQN(), REFLECTION_CLASS_FQN)) {
        return null;
      }
      final PhpTypedElement typedElement = ObjectUtils.tryCast(expression.getParameter(0), PhpTypedElement.class);
      PhpType type = typedElement != null ? typedElement.getType() : PhpType.EMPTY;
      if (type.isEmpty() || type.getTypes().stream().anyMatch(PhpType::isNotExtendablePrimitiveType)) {
        return null;
      }
      return SignatureKind.SAFE_REFLECTION_CTOR.sign(StringUtil.join(type.getTypes(), "@@"));
    }

    @Override
    public boolean processConstructorCallInstruction(PhpConstructorCallInstruction instruction) {
      final NewExpression newExpression = instruction.getNewExpression();

      PsiElement parent = newExpression.getParent();
      if (parent instanceof PhpThrowExpression && ((PhpThrowExpression)parent).getArgument() == newExpression) {
        return true;
      }

      final TextRange thrownRange = newExpression.getTextRange();
      final RangeCode[] coughExceptions = getCoughExceptions(instruction.getCatchTargets());
      final ClassReference classReference = newExpression.getClassReference();
      if (classReference != null) {
        // The call reference is the class signature followed by ".__construct", wrapped as a
        // method signature.
        String signature = PhpTypeSignatureKey.METHOD.sign(classReference.getSignature() + ".__construct");
        int[] thrownExceptions = {getCode(CALL + SEPARATOR + signature)};
        final boolean checkedReflectionClass = REFLECTION_CLASS_FQN.equals(classReference.getFQN()) &&
                                               isExistingClassFqnProvider(newExpression.getParameter(0));
        if (!checkedReflectionClass && !isReflectorWithCheckedArgumentExistence(newExpression, instruction)) {
          signatures.add(new Signature(thrownRange, thrownExceptions, coughExceptions,
                                       getClassSignatureIfCheckedReflectionCall(newExpression),
                                       false, PhpExceptionAnalysisService.isConstructorHaveConstantArguments(newExpression)));
        }
      }
      else {
        // Without a class reference the class is unknown, so a bare __construct function signature
        // is used; collectThrownExceptions counts it as resolved even if nothing is found.
        String signature = PhpTypeSignatureKey.FUNCTION.sign("__construct");
        int[] thrownExceptions = {getCode(CALL + SEPARATOR + signature)};
        signatures.add(new Signature(thrownRange, thrownExceptions, coughExceptions,
                                     getClassSignatureIfCheckedReflectionCall(newExpression), false,
                                     PhpExceptionAnalysisService.isConstructorHaveConstantArguments(newExpression)));
      }
      return true;
    }

    /**
     * MethodReference is excluded first because a method call named like these functions is also a
     * FunctionReference.
     */
    private static boolean isExistingClassFqnProvider(PsiElement parameter) {
      // Function calls that return the name of an existing class.
      return !(parameter instanceof MethodReference) &&
             parameter instanceof FunctionReference &&
             ("get_class".equals(((FunctionReference)parameter).getName()) ||
              "get_called_class".equals(((FunctionReference)parameter).getName()) ||
              "get_parent_class".equals(((FunctionReference)parameter).getName()));
    }

    /**
     * Reflection class FQN mapped to the functions whose positive result guarantees that
     * constructing it with the same arguments succeeds.
     */
    private static final Map<String, String[]> REFLECTION_EXISTENCE_CHECKERS =
      Map.of(
        REFLECTION_CLASS_FQN, new String[]{"class_exists", "trait_exists", "interface_exists", "enum_exists"},
        "\\ReflectionEnum", new String[]{"enum_exists"},
        "\\ReflectionMethod", new String[]{"method_exists"},
        "\\ReflectionProperty", new String[]{"property_exists"},
        "\\ReflectionException", new String[]{"class_exists"},
        "\\ReflectionFunction", new String[]{"function_exists"},
        "\\ReflectionClassConstant", new String[]{"defined"}
      );

    private static boolean isReflectorWithCheckedArgumentExistence(NewExpression expression,
                                                                   PhpConstructorCallInstruction instruction) {
      ClassReference classReference = expression.getClassReference();
      String[] existenceCheckerFunctionNames =
        classReference != null ? REFLECTION_EXISTENCE_CHECKERS.get(StringUtil.notNullize(classReference.getFQN())) : null;
      if (existenceCheckerFunctionNames == null) {
        return false;
      }

      List<PhpStateArgumentInfo> argumentsInfos = getArgumentsInfos(expression);
      // Every constructor argument must be representable as argument info; one missing entry makes
      // the existence check untrackable.
      return !argumentsInfos.isEmpty() &&
             !argumentsInfos.contains(null) &&
             isReflectorCheckDfaReachable(instruction, existenceCheckerFunctionNames, argumentsInfos);
    }

    private static boolean isReflectorCheckDfaReachable(PhpConstructorCallInstruction instruction,
                                                        String[] existenceCheckerFunctionNames,
                                                        List<? extends @NotNull PhpStateArgumentInfo> argumentInfos) {
      PhpSimpleFunctionDefinedDFAnalyzer analyzer = new PhpReflectorExistenceDFAnalyzer(existenceCheckerFunctionNames);
      return PhpExceptionAnalysisService.processReachabilityWithArgumentInfos(instruction, argumentInfos, analyzer);
    }

    /**
     * String-like arguments become scalar infos keyed by their text; other arguments get tracked
     * info, or null when none can be built.
     */
    private static @NotNull List<@Nullable PhpStateArgumentInfo> getArgumentsInfos(ParameterListOwner expression) {
      return ContainerUtil.map(expression.getParameters(), parameter -> {
        String stringArgument = PhpCodeInsightUtil.toString(parameter, false);
        if (stringArgument != null) {
          return new PhpScalarStateArgumentInfo(stringArgument);
        }
        return PhpStateArgumentInfo.tryCreateInfo(parameter, false);
      });
    }

    @NotNull
    private RangeCode[] getCoughExceptions(@NotNull Collection<PhpHostInstruction> catchTargets) {
      final Collection<RangeCode> coughExceptions = new SmartList<>();
      for (PhpHostInstruction catchTarget : catchTargets) {
        for (PhpInstruction successor : catchTarget.getSuccessors()) {
          if (successor instanceof PhpCatchConditionInstruction) {
            final PhpCatchConditionInstruction catchCondition = (PhpCatchConditionInstruction)successor;
            final Variable variable = catchCondition.getException();
            final TextRange coughRange = variable != null ? variable.getTextRange() : null;
            for (ClassReference coughException : catchCondition.getExceptionTypes()) {
              final String fqn = coughException.getFQN();
              if (fqn != null) {

                coughExceptions.add(new RangeCode(coughRange != null ? coughRange : coughException.getTextRange(), getCode(fqn)));
              }
            }
          }
        }
      }
      return ContainerUtil.toArray(coughExceptions, RangeCode.ARRAY_FACTORY);
    }

    /**
     * Interns a string: an existing entry keeps its code, and a new one gets the current size. For
     * example, in an empty map "\A" gets 0 and then "\B" gets 1.
     */
    private int getCode(@NotNull String exception) {
      if (exceptions.containsKey(exception)) {
        return exceptions.get(exception);
      }
      final int i = exceptions.size();
      exceptions.put(exception, i);
      return i;
    }

    /**
     * Kinds of extra data attached to a signature, each recognised by a prefix at the start of
     * myData. completeException returns the exception unchanged, or null to suppress it.
     */
    protected enum SignatureKind {
      CHECKED_REFLECTION_CALL("@R") {
        @Override
        public String completeException(Project project, Signature signature, SignatureList list, String exception) {
          String data = signature.myData;
          assert data != null;
          // Suppresses the exception when the checked receiver is a ReflectionClass, since its
          // has-check already guards the lookup.
          return isReflectionClass(project, data) ? null : exception;
        }
      },
      SAFE_REFLECTION_CTOR("@CTOR") {
        @Override
        public String completeException(Project project, Signature signature, SignatureList list, String exception) {
          String data = signature.myData;
          assert data != null;
          final PhpType type = new PhpType();
          // SEPARATOR here resolves to this enum's "@@", the same separator used when the data was
          // signed.
          for (String s : StringUtil.split(unsignData(signature), SEPARATOR)) {
            type.add(s);
          }
          final PhpType reflectionClassCtorType = type.global(project);
          // Suppressed only when every global type is known and none is a non-extendable
          // primitive, so the class argument is certain to be a class.
          return !reflectionClassCtorType.hasUnknown() &&
                 !ContainerUtil.exists(reflectionClassCtorType.getTypes(), typeName -> PhpType.isNotExtendablePrimitiveType(typeName))
                 ? null
                 : exception;
        }
      },
      REFLECTION_GET_METHOD_FROM_REAL_CLASS("@GM") {
        @Override
        public String completeException(Project project, Signature signature, SignatureList list, String exception) {
          // Suppressed when one of the recorded classes really declares the requested method.
          return realClassContainsEntry(project, signature, true) ? null : exception;
        }
      },
      REFLECTION_GET_PROPERTY_FROM_REAL_CLASS("@GP") {
        @Override
        public String completeException(Project project, Signature signature, SignatureList list, String exception) {
          return realClassContainsEntry(project, signature, false) ? null : exception;
        }
      },
      FUNCTION_ACCEPTING_CLOSURE("@C") {
        @Override
        public String completeException(Project project, Signature signature, SignatureList list, String exception) {
          String data = signature.myData;
          assert data != null;
          // The last '.' separates the argument index, because function signatures can themselves
          // contain dots, as the ".__construct" references do.
          int separator = data.lastIndexOf(".");
          assert separator > 0;

          final PhpIndex index = PhpIndex.getInstance(project);
          Collection<? extends PhpNamedElement> elements = StringUtil.split(data.substring(2, separator), "|")
            .stream()
            .flatMap(s -> getBySignature(s, index).stream())
            .collect(Collectors.toSet());
          int argumentIndex = Integer.parseInt(data.substring(separator + 1));

          // The exception is kept only if every resolved target is a global non-method function or
          // is indexed as calling that closure argument without a catch. An empty target set also
          // keeps it; any other target suppresses it.
          return ContainerUtil.all(
            elements, element -> element instanceof Function &&
                                 (!(element instanceof Method) && PhpLangUtil.isGlobalNamespaceFQN(element.getNamespaceName()) ||
                                  isCallingPassedClosureWithoutCatch(element, argumentIndex))) ? exception : null;
        }

        // Looks the function up in the index of functions that call passed parameters outside a
        // catch, and stops at the first file whose stored indexes include this position.
        private static boolean isCallingPassedClosureWithoutCatch(PhpNamedElement function, int index) {
          Ref<Boolean> callsPassedClosureWithoutCatch = new Ref<>(Boolean.FALSE);
          FileBasedIndex.getInstance()
            .processValues(PhpFunctionsWithNotCatchedDynamicPassedCallsIndex.KEY,
                           function.getFQN(),
                           null,
                           (file, value) -> {
                             if (value.contains(index)) {
                               callsPassedClosureWithoutCatch.set(Boolean.TRUE);
                               return false;
                             }
                             return true;
                           },
                           GlobalSearchScope.allScope(function.getProject()));
          return callsPassedClosureWithoutCatch.get();
        }
      },
      RETHROWN_EXCEPTION("@T") {
        @Override
        public String completeException(Project project, Signature signature, SignatureList list, String exception) {
          String data = signature.myData;
          assert data != null;
          // Keeps a rethrown exception only when the catch clause's types are convertible from it,
          // so exceptions that the catch would not have caught are dropped.
          return getExceptionsFromCatchClause(list, data).isConvertibleFrom(new PhpType().add(exception), PhpIndex.getInstance(project))
                 ? exception
                 : null;
        }

        @NotNull
        private static PhpType getExceptionsFromCatchClause(SignatureList list, String data) {
          PhpType exceptionsFromCatch = new PhpType();
          exceptionsFromCatchClause(list, data).forEach(exceptionsFromCatch::add);
          return exceptionsFromCatch;
        }
      },
      CHECKED_PARAMETER_REFLECTION_CALL("@P") {
        @Override
        public String completeException(Project project, Signature signature, SignatureList list, String exception) {
          String data = signature.myData;
          assert data != null;
          // Suppressed when the receiver, from the data after its two-character prefix, is a
          // ReflectionParameter.
          return REFLECTION_PARAMETER.isConvertibleFromGlobal(project, new PhpType().add(data.substring(2)))
                 ? null
                 : exception;
        }
      };

      /**
       * Joins class types inside the data of the reflection kinds.
       */
      static final String SEPARATOR = "@@";
      private static final @NotNull PhpType REFLECTION_CLASS = new PhpType().add(REFLECTION_CLASS_FQN);
      private static final @NotNull PhpType REFLECTION_PARAMETER = new PhpType().add("\\ReflectionParameter");
      protected final String myPrefix;

      private static @NotNull Stream<String> exceptionsFromCatchClause(SignatureList list, String data) {
        return Arrays.stream(data.substring(2).split(RETHROWN_EXCEPTIONS_SEPARATOR))
          .mapToInt(Integer::parseInt)
          .mapToObj(code -> list.exceptions[code]);
      }

      SignatureKind(String prefix) {
        myPrefix = prefix;
      }

      /**
       * Strips this kind's own prefix; this relies on the data having been produced by sign for
       * the same kind.
       */
      protected @NotNull String unsignData(Signature signature) {
        assert signature.myData != null;
        return signature.myData.substring(myPrefix.length());
      }

      protected boolean realClassContainsEntry(Project project, Signature signature, boolean method) {
        String data = unsignData(signature);
        int dot = data.indexOf('.');
        String entryName = data.substring(0, dot);
        int classReferenceIndex = data.indexOf(CHECKED_REFLECTION_CALL.myPrefix);
        if (!isReflectionClass(project, data.substring(classReferenceIndex))) {
          return false;
        }
        PhpIndex index = PhpIndex.getInstance(project);
        String classTypes = data.substring(dot + 1, classReferenceIndex);
        return StreamEx.of(StringUtil.split(classTypes, SEPARATOR))
          .flatMap(s -> s.startsWith("#") ? index.getBySignature(s).stream() : index.getAnyByFQN(s).stream())
          .select(PhpClass.class)
          .anyMatch(c -> method ? c.findMethodByName(entryName) != null : c.findFieldByName(entryName, false) != null);
      }

      public boolean isReflectionClass(Project project, String data) {
        // Skips the two-character prefix ("@R" or similar) and checks the remaining receiver type
        // against \ReflectionClass.
        return REFLECTION_CLASS.isConvertibleFromGlobal(project, new PhpType().add(data.substring(2)));
      }

      private String sign(String signature) {
        return myPrefix + signature;
      }

      public abstract String completeException(Project project, Signature signature, SignatureList list, String exception);

      private static @Nullable SignatureKind getKindFromData(String data) {
        return data == null ? null
                            : ContainerUtil.find(values(),
                                                 kind -> StringUtil.startsWith(data, kind.myPrefix));
      }
    }

    /**
     * Checks whether a {@code getMethod}/{@code getProperty} call on a reflection variable is guarded
     * by a reachable {@code hasMethod}/{@code hasProperty} check with the same argument.
     */
    private static boolean isCheckerReflectionCall(PhpCallInstruction instruction,
                                                   FunctionReference functionReference,
                                                   Variable classReference) {

      String name = functionReference.getName();
      if (PhpLangUtil.equalsMethodNames(name, "getMethod")) {
        PsiElement methodNameParameter = functionReference.getParameter(0);

        // Without a first argument there is nothing to compare with the has-check argument.
        return methodNameParameter != null &&
               isReflectionMethodCheckerReachable(instruction, classReference, methodNameParameter, "hasMethod");
      }
      else if (PhpLangUtil.equalsMethodNames(name, "getProperty")) {
        PsiElement propertyNameParameter = functionReference.getParameter(0);
        return propertyNameParameter != null &&
               isReflectionMethodCheckerReachable(instruction, classReference, propertyNameParameter, "hasProperty");
      }

      return false;
    }

    /**
     * Walks backwards from the call. Condition instructions containing
     * receiver->checker(sameArgument) set defined on the true branch and undefined on the false
     * branch. A write to the argument variable, a call on the argument's object, or a field write
     * through it sets undefined and stops that path. The result needs a check on some path and no
     * path that invalidates it.
     */
    private static boolean isReflectionMethodCheckerReachable(PhpCallInstruction instruction,
                                                              @NotNull Variable classReference,
                                                              @NotNull PsiElement parameter,
                                                              @NotNull String reflectionCheckerName) {
      final Ref<Boolean> defined = new Ref<>(Boolean.FALSE);
      final Ref<Boolean> undefined = new Ref<>(Boolean.FALSE);
      PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processConditionInstruction(PhpConditionInstruction conditionInstruction) {
          // Conditions without an expression carry no check, so the walk goes on through them.
          return conditionInstruction.getCondition() == null || performDFA(conditionInstruction).apply(defined, undefined);
        }

        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          final PhpAccessInstruction.Access access = instruction.getAccess();
          if (((PhpAccessInstructionImpl)instruction).isReadOrReadRefAccessLocalAware() || access.isWrite()) {
            if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), classReference.getName())) {
              // An access to the reflection variable ends the path without marking it, so checks
              // made before that access are not counted on this path.
              return false;
            }

            final Variable targetParameterVariable = parameter instanceof Variable ? ((Variable)parameter) :
                                                     getParameterVariableClassReference(parameter);
            if (targetParameterVariable != null &&
                access.isWrite() &&
                PhpLangUtil.equalsVariableNames(instruction.getVariableName(), targetParameterVariable.getName())) {
              undefined.set(true);
              return false;
            }
          }

          return true;
        }

        @Override
        public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
          // A method call on the object that supplies the argument may change it, so it counts as
          // invalidating.
          if (!checkMemberReferenceIsActualAfterAccess(
            ObjectUtils.tryCast(instruction.getFunctionReference(), MethodReference.class))) return false;
          return super.processPhpCallInstruction(instruction);
        }

        @Override
        public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
          if (instruction.getAccess().isWrite() &&
              !checkMemberReferenceIsActualAfterAccess(
                ObjectUtils.tryCast(instruction.getAnchor(), FieldReference.class))) {
            return false;
          }
          return super.processAccessFieldByVariableInstruction(instruction);
        }

        private boolean checkMemberReferenceIsActualAfterAccess(MemberReference memberReference) {
          final Variable parameterVariableClassReference = getParameterVariableClassReference(parameter);
          if (parameterVariableClassReference != null && memberReference != null) {
            Variable variableClassReference = ObjectUtils.tryCast(memberReference.getClassReference(), Variable.class);
            if (variableClassReference != null &&
                PhpLangUtil.equalsVariableNames(variableClassReference.getName(), parameterVariableClassReference.getName())) {
              undefined.set(true);
              return false;
            }
          }
          return true;
        }

        @NotNull
        private PhpReachingDefinitionDFAnalyzer.Result performDFA(PhpConditionInstruction instruction) {
          return new PhpReachingDefinitionDFAnalyzer() {
            @Override
            public @NotNull PhpReachingDefinitionDFAnalyzer.Result performDFA(@Nullable PsiElement condition, boolean result) {
              // The argument must be the equivalent expression, so hasMethod($a) does not guard
              // getMethod($b).
              if (condition instanceof MethodReference &&
                  PhpLangUtil.equalsMethodNames(((MethodReference)condition).getName(), reflectionCheckerName) &&
                  sameClassReferences(((MethodReference)condition).getClassReference()) &&
                  PhpPsiUtil.areElementsEquivalent(parameter, ((MethodReference)condition).getParameter(0))) {
                PhpReachingDefinitionDFAnalyzer.Result dfaResult = new PhpReachingDefinitionDFAnalyzer.Result();
                if (result) {
                  dfaResult.setDefined(Boolean.TRUE);
                }
                else {
                  dfaResult.setUndefined(Boolean.TRUE);
                }
                return dfaResult;
              }

              return super.performDFA(condition, result);
            }

            private boolean sameClassReferences(PsiElement checkerClassReference) {
              return checkerClassReference instanceof Variable &&
                     PhpLangUtil.equalsVariableNames(((Variable)checkerClassReference).getName(), classReference.getName());
            }
          }.performDFA(instruction);
        }
      });
      return defined.get() && !undefined.get();
    }

    /**
     * For an argument such as $obj->name, returns $obj so that changes to $obj can be detected;
     * returns null for other arguments.
     */
    private static Variable getParameterVariableClassReference(@NotNull PsiElement parameter) {
      if (parameter instanceof MemberReference) {
        return ObjectUtils.tryCast(((MemberReference)parameter).getClassReference(), Variable.class);
      }
      else {
        return null;
      }
    }

    /**
     * Extra exception names implied by the arguments: only plain functions json_decode and
     * json_encode with JSON_THROW_ON_ERROR among their flags yield "\JsonException".
     */
    private static List<String> getCustomExceptions(@NotNull FunctionReference functionReference) {
      if (functionReference instanceof MethodReference) return ContainerUtil.emptyList();
      int jsonThrowOnErrorParameterIndex = getJsonThrowOnErrorParameterIndex(functionReference.getName());
      if (jsonThrowOnErrorParameterIndex < 0) return ContainerUtil.emptyList();
      ParameterList parameterList = functionReference.getParameterList();
      // The flags argument is found by the name "flags" or by its position, 3 for json_decode and
      // 1 for json_encode.
      PsiElement parameter = parameterList != null ? parameterList.getParameter("flags", jsonThrowOnErrorParameterIndex) : null;
      if (parameter == null) return ContainerUtil.emptyList();
      // A binary flags expression such as JSON_PRETTY_PRINT | JSON_THROW_ON_ERROR is split into
      // operands, and any operand may be the constant.
      Collection<PsiElement> unwrappedOperands = parameter instanceof BinaryExpression
                                                 ? PhpCompletionContributor.unwrapOperands((BinaryExpression)parameter)
                                                 : Collections.singletonList(PhpPsiUtil.unparenthesize(parameter));
      return unwrappedOperands.stream().anyMatch(LocalControlFlowProcessor::isJsonThrowOnErrorArgument) ?
             Collections.singletonList("\\JsonException") :
             ContainerUtil.emptyList();
    }

    private static boolean isJsonThrowOnErrorArgument(PsiElement argument) {
      return argument instanceof ConstantReference && PhpLangUtil.equalsClassNames("JSON_THROW_ON_ERROR", ((ConstantReference)argument).getName());
    }

    private static int getJsonThrowOnErrorParameterIndex(String functionName) {
      if (PhpLangUtil.equalsClassNames("json_decode", functionName)) {
        return 3;
      }
      if (PhpLangUtil.equalsClassNames("json_encode", functionName)) {
        return 1;
      }
      return -1;
    }
  }

  /**
   * Walks backwards from the instruction and applies the analyzer to each condition, keyed by the
   * argument names joined with "|". Any instruction that may invalidate an argument's state, and
   * reaching the entry point, marks that a path exists without a valid check. The check counts
   * only when it is found and no such path exists.
   */
  private static boolean processReachabilityWithArgumentInfos(PhpInstruction instruction,
                                                              List<? extends @NotNull PhpStateArgumentInfo> argumentInfos,
                                                              PhpReachingDefinitionsDFAnalyzer analyzer) {
    Set<java.util.function.Function<PhpInstruction, Boolean>> dependencies =
      argumentInfos.stream()
        .flatMap(i -> i.getStateDependenciesCheckers(false).stream())
        .collect(Collectors.toSet());
    Ref<Boolean> canBeDefined = new Ref<>(false);
    Ref<Boolean> canBeUndefined = new Ref<>(false);
    PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processConditionInstruction(PhpConditionInstruction instruction) {
        return ((PhpReachingDefinitionsDFAnalyzer.Result)analyzer.performDFA(instruction)).apply(joinArgumentsNames(argumentInfos),
                                                                                                 canBeDefined,
                                                                                                 canBeUndefined);
      }

      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        if (PhpPreviousDfaAnalyzerProcessor.dependenciesMayBeInvalidated(instruction, dependencies, false)) {
          canBeUndefined.set(true);
        }
        return super.processInstruction(instruction);
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the entry point means a path from the start of the scope does not pass through
        // the check.
        canBeUndefined.set(true);
        return super.processEntryPointInstruction(instruction);
      }
    });
    return canBeDefined.get() && !canBeUndefined.get();
  }

  @NotNull
  private static String joinArgumentsNames(List<? extends @NotNull PhpStateArgumentInfo> info) {
    return StringUtil.join(info, PhpStateArgumentInfo::getArgumentName, "|");
  }

  public static boolean shouldSkipConstructorWithConstantArguments(NewExpression newExpression) {
    return getSkipConstantParams(newExpression) && isConstructorHaveConstantArguments(newExpression);
  }

  public static boolean getSkipConstantParams(PsiElement context) {
    return PhpAnalysisConfiguration.getInstance(context.getProject()).getSkipConstantParams();
  }

  /**
   * Counts only string literals, class constants and constants; with no arguments the check
   * passes, so new X() counts as having constant arguments.
   */
  public static boolean isConstructorHaveConstantArguments(NewExpression newExpression) {
    return ContainerUtil.and(newExpression.getParameters(), param -> param instanceof StringLiteralExpression ||
                                                                     param instanceof ClassConstantReference ||
                                                                     param instanceof ConstantReference);
  }

  /**
   * Argument info for a value given by its text alone; it has no dependencies, so
   * processReachabilityWithArgumentInfos never finds it invalidated.
   */
  private static class PhpScalarStateArgumentInfo implements PhpStateArgumentInfo {
    private final String myRepresentation;

    private PhpScalarStateArgumentInfo(String representation) { myRepresentation = representation; }

    @Override
    public @NotNull String getArgumentName() {
      return myRepresentation;
    }

    @Override
    public @Nullable PhpStateArgumentInfo getBaseInfo() {
      return null;
    }

    @Override
    public Collection<java.util.function.Function<PhpInstruction, Boolean>> doGetStateDependenciesCheckers(boolean isInCondition) {
      return Collections.emptyList();
    }

    @Override
    public Predicate<PsiElement> getElementPredicate() {
      return Predicates.alwaysTrue();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpScalarStateArgumentInfo info = (PhpScalarStateArgumentInfo)o;
      return Objects.equals(myRepresentation, info.myRepresentation);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myRepresentation);
    }
  }

  /**
   * Existence-check analyzer that names arguments through PhpStateArgumentInfo, so constructor
   * arguments and checker call arguments can be matched by the same names.
   */
  private static class PhpReflectorExistenceDFAnalyzer extends PhpSimpleFunctionDefinedDFAnalyzer {
    private PhpReflectorExistenceDFAnalyzer(String... existenceCheckerFunctionName) {
      super(existenceCheckerFunctionName);
    }

    @Override
    protected @Nullable String toString(PsiElement parameter) {
      PhpStateArgumentInfo argumentInfo = PhpStateArgumentInfo.tryCreateInfo(parameter, false);
      return argumentInfo != null ? argumentInfo.getArgumentName() : null;
    }

    @Override
    protected @Nullable String getParameterStringRepresentation(@NotNull FunctionReference functionReference) {
      List<@Nullable PhpStateArgumentInfo> argumentsInfos = LocalControlFlowProcessor.getArgumentsInfos(functionReference);
      // Any argument without info makes the call unmatched, and an empty joined name is turned
      // into null as well.
      return argumentsInfos.contains(null) ? null : StringUtil.nullize(joinArgumentsNames(argumentsInfos));
    }
  }

  /**
   * Exception strings indexed by code, plus the signatures whose codes index into them; EMPTY is
   * returned for scopes with no entry.
   */
  private static final class SignatureList {
    private static final SignatureList EMPTY = new SignatureList(ArrayUtilRt.EMPTY_STRING_ARRAY, Signature.EMPTY_ARRAY);
    private final String[] exceptions;
    private final Signature[] signatures;

    private SignatureList(String @NotNull [] exceptions, Signature @NotNull [] signatures) {
      this.exceptions = exceptions;
      this.signatures = signatures;
    }
  }

  /**
   * One possible throwing site: its text range, interned codes of what may be thrown, the
   * surrounding catch clauses as RangeCodes, optional SignatureKind data, an ambiguity flag and
   * whether it is a constructor call with constant arguments.
   */
  private static final class Signature {
    private static final Signature[] EMPTY_ARRAY = new Signature[0];
    private static final ArrayFactory<Signature> ARRAY_FACTORY = size -> size == 0 ? EMPTY_ARRAY : new Signature[size];
    private final TextRange thrownRange;
    private final int[] thrownExceptions;
    private final RangeCode[] coughExceptions;
    @Nullable private final String myData;
    private final boolean myAbmiguous;
    private final boolean myThrownInConstructorWithConstantParameters;

    private Signature(@NotNull TextRange thrownRange,
                      int @NotNull [] thrownExceptions,
                      RangeCode @NotNull [] coughExceptions,
                      @Nullable String data) {
      this(thrownRange, thrownExceptions, coughExceptions, data, false);
    }

    private Signature(@NotNull TextRange thrownRange,
                      int @NotNull [] thrownExceptions,
                      RangeCode @NotNull [] coughExceptions,
                      @Nullable String data,
                      boolean ambiguous) {
      this(thrownRange, thrownExceptions, coughExceptions, data, ambiguous, false);
    }

    private Signature(@NotNull TextRange thrownRange,
                      int @NotNull [] thrownExceptions,
                      RangeCode @NotNull [] coughExceptions,
                      @Nullable String data,
                      boolean ambiguous,
                      boolean thrownInConstructorWithConstantParameters) {
      this.thrownRange = thrownRange;
      this.thrownExceptions = thrownExceptions;
      this.coughExceptions = coughExceptions;
      myData = data;
      myAbmiguous = ambiguous;
      myThrownInConstructorWithConstantParameters = thrownInConstructorWithConstantParameters;
    }

    private Signature(@NotNull TextRange thrownRange,
                      int @NotNull [] thrownExceptions,
                      RangeCode @NotNull [] coughExceptions) {
      this(thrownRange, thrownExceptions, coughExceptions, null);
    }

    public boolean isAmbiguous() {
      return myAbmiguous;
    }
  }

  /**
   * A catch clause entry: the range used for coughRange filtering and the code of the caught type
   * name.
   */
  private static final class RangeCode {
    private final static RangeCode[] EMPTY_ARRAY = new RangeCode[0];
    private static final ArrayFactory<RangeCode> ARRAY_FACTORY = size -> size == 0 ? EMPTY_ARRAY : new RangeCode[size];
    private final TextRange range;
    private final int code;

    private RangeCode(@NotNull TextRange range, int code) {
      this.range = range;
      this.code = code;
    }
  }

  static {
    // The loop runs with <=, so keys are created for levels 0, 1, 2 and 3.
    final int size = 3;
    final Int2ObjectMap<Key<CachedValue<Set<PhpThrownExceptionItem>>>> map = new Int2ObjectOpenHashMap<>(size);
    for (int i = 0; i <= size; i++) {
      map.put(i, Key.create("PhpExceptionAnalysisService.KEY.LEVEL" + i));
    }
    KEY_MAP = map;
  }
}
