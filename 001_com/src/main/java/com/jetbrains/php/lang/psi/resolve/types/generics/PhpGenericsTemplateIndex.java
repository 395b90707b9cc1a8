/*
 * Builds a file-based index that maps each top-level function's type signature to a table linking
 * the generic templates it returns to the parameters that decide them. The indexer pulls functions
 * out of the file's top-level definitions and passes each one to getMap. getMap finds the doc
 * types in return tags that mention a declared template. It then matches them against param-tag
 * doc types in several shapes: bare, class-string, list, generator and generic argument. Each
 * match stores a parameter index under an indicator key, and per-function results are merged into
 * one map.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocPrefixProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaTypeMappingsTable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Index for functions whose '@return' type refers to a generic template declared in their doc comment.
 *
 * Key: function signature, calculated via PhpTypeSignatureKey#getSignature
 * Value: table with the following key and value:
 * key = indicator
 * value = related function parameter
 * where the indicator may be the following:
 * - "π†" - value is a parameter index, that parameter is documented with the same type as the returned template
 *         for example,
 *         /**
 *         * @param T $name
 *         * @return T
 *         * /
 * - "π" - value is a parameter index prefixed with "$", that parameter is documented as class-string of the returned template
 *         for example,
 *         /**
 *         * @param class-string<T> $name
 *         * @return T
 *         * /
 * - "πe†" - value is a parameter index, that parameter is documented as a list of the returned template
 *           for example,
 *           /**
 *           * @param T[] $name
 *           * @return T
 *           * /
 * - "†e" - value is a parameter index, the returned type is a list of a template and that parameter is documented
 *          with the list element type or as class-string of it
 *          for example,
 *          /**
 *          * @param T $name
 *          * @return T[]
 *          * /
 * - "&π†" - same as "π†" when the returned template is a part of an intersection type
 * - "&π" - same as "π" when the returned template is a part of an intersection type
 * - "~" - value is "parameterIndex.templateIndex.genericType" for a parameter documented with a generic type
 *         containing the returned template
 *         for example,
 *         /**
 *         * @param PropertyDescriptor<T> $name
 *         * @return T
 *         * /
 * - "ω" - value is a parameter index, the returned type is Generator of a template and that parameter is documented
 *         with the generator argument or as class-string of it
 *          for example,
 *          /**
 *          * @param T $name
 *          * @return Generator<T>
 *          * /
 */
public final class PhpGenericsTemplateIndex extends FileBasedIndexExtension<@NotNull String, @NotNull PhpMetaTypeMappingsTable> {
  /**
   * Identifier of the index; when the stored key or value format changes, getVersion must change
   * too so that existing data is rebuilt.
   */
  @NotNull @NonNls public static final ID<String, PhpMetaTypeMappingsTable> KEY = ID.create("php.generic.template.index");

  @Override
  public @NotNull ID<String, PhpMetaTypeMappingsTable> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, PhpMetaTypeMappingsTable, FileContent> getIndexer() {
    // PSI that is not a PhpFile yields an empty map; otherwise each function's singleton-or-empty
    // map is folded into one map with ContainerUtil.union, starting from a fresh HashMap.
    return inputData -> {
      PhpFile file = ObjectUtils.tryCast(inputData.getPsiFile(), PhpFile.class);
      if (file == null) {
        return Collections.emptyMap();
      }
      return file
        .getTopLevelDefs()
        .values()
        .stream()
        .flatMap(PhpFuncGetArgUsageProvider::getFunctions)
        .map(PhpGenericsTemplateIndex::getMap)
        .reduce(new HashMap<>(), ContainerUtil::union);
    };
  }

  private static Map<@NlsSafe String, PhpMetaTypeMappingsTable> getMap(Function f) {
    if (returnedTemplates(f).findFirst().isEmpty()) {
      return Collections.emptyMap();
    }
    boolean isIntersection = returnedTemplates(f).anyMatch(s -> PhpPsiUtil.isOfType(s.getPrevSibling(), PhpDocTokenTypes.DOC_AMPERSAND));
    PhpMetaTypeMappingsTable table = new PhpMetaTypeMappingsTable();
    // Identity match: for "@param T $x" on the first parameter and "@return T", the table gets
    // "π†" mapped to "0".
    parameterIndicesWithDocTypeBySupplier(f, java.util.function.Function.identity())
      .forEach(i -> table.put(getKey("π†", isIntersection), String.valueOf(i)));
    // Class-string match: for "@param class-string<T> $x" as parameter 0, the value is "$0".
    parameterIndicesWithDocTypeBySupplier(f, PhpGenericsTemplateIndex::createTemplateText)
      .forEach(i -> table.put(getKey("π", isIntersection), "$" + i));
    // List-element match, with no intersection variant: "@param T[] $items" against "@return T"
    // stores the position of $items under "πe†".
    parameterIndicesWithDocTypeByPsiSupplier(f, PhpGenericsTemplateIndex::createArrayDocTypePredicate)
      .forEach(i -> table.put("πe†", String.valueOf(i)));
    // Here the return type is the list: "@return T[]" unwraps to "T", which matches "@param T $x";
    // the next step also accepts "@param class-string<T> $x".
    parameterIndicesWithDocTypeMatchesByText(f, PhpGenericsTemplateIndex::unwrapList)
      .forEach(i -> table.put("†e", String.valueOf(i)));
    parameterIndicesWithDocTypeMatchesByText(f, s -> createTemplateText(unwrapList(s)))
      .forEach(i -> table.put("†e", String.valueOf(i)));

    // Generic-argument descriptors are collected per returned template text, one for each param
    // tag whose generic type contains that template.
    List<PhpDocParamTag> paramTags = getParamTags(f.getDocComment());
    List<Parameter> parameters = Arrays.asList(f.getParameters());
    returnedTemplates(f)
      .map(PsiElement::getText)
      .flatMap(returnedTemplate -> genericTypeDescriptors(paramTags, returnedTemplate, parameters))
      .forEach(s -> table.put("~", s));
    // Generator match: "@return Generator<T>" yields "T", which is compared with a bare "T" and
    // with "class-string<T>"; distinct drops an index found by both.
    IntStream
      .concat(parameterIndicesWithDocTypeBySupplier(f, PhpGenericsTemplateIndex::unwrapGenerator),
              parameterIndicesWithDocTypeBySupplier(f, s1 -> createTemplateText(unwrapGenerator(s1))))
      .distinct()
      .forEach(i -> table.put("ω", String.valueOf(i)));

    // A function that declares templates but matches no parameter is not indexed at all.
    if (table.getKeys().isEmpty()) {
      return Collections.emptyMap();
    }
    return Map.of(PhpTypeSignatureKey.getSignature(f), table);
  }

  /**
   * For example, getKey("π", true) returns "&π".
   */
  private static @NotNull @NlsSafe String getKey(@NlsSafe String key, boolean isIntersection) {
    return isIntersection ? "&" + key : key;
  }

  /**
   * Captures the returned template's text. The predicate accepts a param doc type whose list
   * element text equals it: "T[]" unwraps to "T" and matches template "T".
   */
  private static Predicate<PhpDocType> createArrayDocTypePredicate(PhpDocType t) {
    String text = t.getText();
    return (type) -> text.equals(unwrapList(type));
  }

  /**
   * Bracketed types are unpluralized from their text; generic array forms give the text of their
   * first value doc type. Any other shape returns null, and that later becomes a null predicate
   * that matches nothing.
   */
  public static @Nullable String unwrapList(PhpDocType s) {
    if (PhpPsiUtil.isOfType(s.getLastChild(), PhpDocTokenTypes.DOC_RBRACKET)) {
      return PhpType.unpluralize(s.getText());
    }
    else if (PhpWorkaroundUtil.isGenericArray(s)) {
      PhpDocType docType = PhpWorkaroundUtil.valueDocTypes(s).first();
      if (docType != null) return docType.getText();
    }
    return null;
  }

  /**
   * Takes the presentable FQN, then trims a leading "Generator<" and a trailing ">":
   * "Generator<Foo>" gives "Foo". Null is returned only when trimming leaves the text unchanged.
   */
  private static @Nullable String unwrapGenerator(String s) {
    String importedName = PhpLangUtil.toPresentableFQN(s);
    String argument = StringUtil.trimEnd(StringUtil.trimStart(importedName, "Generator<"), ">");
    return argument.equals(importedName) ? null : argument;
  }

  private static @NotNull Stream<String> genericTypeDescriptors(List<PhpDocParamTag> paramTags, String returnedTemplate, List<Parameter> parameters) {
    return paramTags
      .stream()
      .map(paramTag -> getGenericTypeDescriptor(paramTag, returnedTemplate, parameters))
      .filter(Objects::nonNull);
  }

  /**
   * Parts from a param tag such as "PropertyDescriptor<T>" need at least a generic type plus one
   * argument. The template is looked up in both its signed and its plain FQN form, and the larger
   * index wins. If the tag belongs to parameter 1 and the template sits at part 1, the result is
   * "1.0." followed by part 0.
   */
  private static @Nullable String getGenericTypeDescriptor(PhpDocParamTag tag, String returnedTemplate, List<Parameter> parameters) {
    List<String> parts = PhpGenericsTemplatesCustomDocTagValueStubProvider.templatesParts(tag).toList();
    if (parts.size() < 2) return null;
    String paramIndex = getParameterIndex(tag, parameters).findFirst().orElse(null);
    if (paramIndex == null) return null;

    int indexOfReturnedTemplate =
      Math.max(parts.indexOf(PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toFQN(returnedTemplate))),
               parts.indexOf(PhpLangUtil.toFQN(returnedTemplate)));
    // Rejects both "not found" (-1) and a match at position 0, which is the generic type itself
    // rather than an argument.
    if (indexOfReturnedTemplate < 1) return null;
    return StringUtil.join(Arrays.asList(paramIndex, indexOfReturnedTemplate - 1, parts.get(0)), ".");
  }

  /**
   * Returns zero or one index string; a tag naming no declared parameter yields an empty stream,
   * and the caller then drops the descriptor.
   */
  private static Stream<String> getParameterIndex(PhpDocParamTag param, List<Parameter> parameters) {
    String name = param.getVarName();
    int i = ContainerUtil.indexOf(parameters, p -> PhpLangUtil.equalsParameterNames(name, p.getName()));
    if (i < 0) {
      return Stream.empty();
    }
    return Stream.of(String.valueOf(i));
  }

  /**
   * For example "T" becomes "class-string<T>"; used on both return and param sides so the
   * comparison is purely textual.
   */
  private static @NotNull String createTemplateText(@NlsSafe String f) {
    return "class-string<" + f + ">";
  }

  /**
   * Core matcher shared by every indicator. For each returned template, the supplier builds a
   * predicate, and the param tags holding a matching doc type yield their variable names. Names
   * are deduplicated, then turned into positions in the signature. Names with no matching
   * parameter give -1 and are filtered out, and a null predicate skips that template.
   */
  private static IntStream parameterIndicesWithDocTypeByPsiSupplier(Function f,
                                                                    java.util.function.Function<PhpDocType, @Nullable Predicate<PhpDocType>> docTypeBasedOnReturnTemplateSupplier) {
    PhpDocComment comment = f.getDocComment();
    List<PhpDocParamTag> paramTags = getParamTags(comment);
    List<Parameter> parameters = Arrays.asList(f.getParameters());
    return returnedTemplates(f)
      .flatMap(returnTemplate -> paramNamesWithReturnDocTypeByPredicate(paramTags, docTypeBasedOnReturnTemplateSupplier.apply(returnTemplate)))
      .distinct()
      .mapToInt(name -> ContainerUtil.indexOf(parameters, p -> PhpLangUtil.equalsParameterNames(name, p.getName())))
      .filter(i -> i >= 0);
  }

  private static IntStream parameterIndicesWithDocTypeMatchesByText(Function f,
                                                                    java.util.function.Function<PhpDocType, @Nullable String> docTypeBasedOnReturnTemplateSupplier) {
    // Adapts a text-producing function into a predicate that compares the produced text with a
    // candidate doc type's text.
    return parameterIndicesWithDocTypeByPsiSupplier(f, docType -> createTextPredicate(docTypeBasedOnReturnTemplateSupplier, docType));
  }

  private static Predicate<PhpDocType> createTextPredicate(java.util.function.Function<PhpDocType, @Nullable String> docTypeBasedOnReturnTemplateSupplier,
                                                           PhpDocType type) {
    String text = docTypeBasedOnReturnTemplateSupplier.apply(type);
    // A null text, e.g. unwrapList on a non-list return type, gives a null predicate, which
    // paramNamesWithReturnDocTypeByPredicate treats as matching nothing.
    return text != null ? (t) -> text.equals(t.getText()) : null;
  }

  private static @NotNull Stream<String> paramNamesWithReturnDocTypeByPredicate(List<PhpDocParamTag> paramTags,
                                                                                @Nullable Predicate<PhpDocType> predicate) {
    // Tags without a variable name are dropped after filtering, since they cannot be mapped to a
    // parameter.
    if (predicate == null) return Stream.empty();
    return paramTags
      .stream()
      .filter(tag -> !getDocTypesWithText(tag, predicate).isEmpty())
      .map(PhpDocParamTag::getVarName)
      .filter(Objects::nonNull);
  }

  private static IntStream parameterIndicesWithDocTypeBySupplier(Function f,
                                                                 java.util.function.Function<@NlsSafe String, @Nullable @NlsSafe String> docTypeBasedOnReturnTemplateSupplier) {
    // Applies the text-to-text supplier to the return doc type's text, so the rules compare plain
    // strings such as "T" or "class-string<T>".
    return parameterIndicesWithDocTypeMatchesByText(f, s -> docTypeBasedOnReturnTemplateSupplier.apply(s.getText()));
  }

  /**
   * Needs a doc comment that declares at least one template. It collects the doc types inside
   * return tags, including prefixed variants, that mention any template. Entries are deduplicated
   * by text, so "T" in two return tags is counted once.
   */
  private static Stream<PhpDocType> returnedTemplates(Function f) {
    PhpDocComment comment = f.getDocComment();
    if (comment == null) return Stream.empty();
    Collection<String> templates = PhpGenericsTemplatesCustomDocTagValueStubProvider.getTemplates(comment);
    if (templates.isEmpty()) return Stream.empty();

    Collection<PhpDocTag> returnTags = getReturnTags(comment);
    return StreamEx.of(returnTags)
      .flatMap(returnTag -> getDocTypesWithText(returnTag, t -> hasTemplate(t, templates)).stream())
      .distinct(PsiElement::getText);
  }

  public static boolean hasTemplate(PhpDocType t, Collection<String> templates) {
    // Searches t itself and its nested doc types. For plural types "[]" is removed first, so "T[]"
    // counts as mentioning template "T".
    Collection<PhpDocType> docTypes = PhpPsiUtil.findChildrenNonStrict(t, PhpDocType.class);
    return ContainerUtil.exists(docTypes, (tt) -> {
      boolean isArray = tt.getType().types().anyMatch(ttt -> PhpType.isPluralType(ttt));
      if (isArray) {
        return templates.contains(tt.getText().replace("[]", ""));
      }
      return templates.contains(tt.getText());
    });
  }

  public static Collection<PhpDocTag> getReturnTags(PhpDocComment comment) {
    Collection<PhpDocTag> res = new ArrayList<>();
    // Tag names are "@return" plus each prefix provider's prefix followed by "return". Unlike
    // getParamTags, there is no null check here, so callers must pass a non-null comment.
    String[] tagNames = StreamEx.of(PhpDocPrefixProvider.EP_NAME.getExtensionList()).map(p -> p.getPrefix() + "return").prepend(
      "@return").toArray(String.class);
    PhpDocUtil.processTagElementsByNames(comment, res::add, tagNames);
    return res;
  }

  public static @NotNull List<PhpDocParamTag> getParamTags(@Nullable PhpDocComment comment) {
    if (comment == null) {
      return Collections.emptyList();
    }
    List<PhpDocParamTag> res = new ArrayList<>();
    // "@var" tags are collected together with "@param" and the prefixed param tags; every
    // processed tag is cast to PhpDocParamTag.
    String[] tagNames = StreamEx.of(PhpDocPrefixProvider.EP_NAME.getExtensionList())
      .map(p -> p.getPrefix() + "param").prepend("@param", "@var").toArray(String.class);
    PhpDocUtil.processTagElementsByNames(comment, (tag) -> res.add((PhpDocParamTag)tag), tagNames);
    return res;
  }

  /**
   * A null tag yields an empty result. Otherwise only direct PSI children that are doc types are
   * visited, each through the conditional-types-aware visitor, and every visited doc type is
   * tested against the predicate.
   */
  private static Collection<PhpDocType> getDocTypesWithText(@Nullable PhpDocTag tag, Predicate<PhpDocType> predicate) {
    if (tag == null) {
      return Collections.emptyList();
    }
    Collection<PhpDocType> res = new ArrayList<>();
    for (PhpPsiElement child = tag.getFirstPsiChild(); child != null; child = child.getNextPsiSibling()) {
      if (child instanceof PhpDocType) {
        PhpDocTypeImpl.visitPhpDocTypeConditionalTypesAware((PhpDocType) child, (docType -> {
          if (predicate.test(docType)) {
            res.add(docType);
          }
        }));
      }
    }
    return res;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    // Keys are function signature strings, stored through the shared string enumerator.
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<PhpMetaTypeMappingsTable> getValueExternalizer() {
    // Values are serialized with the table's own externalizer.
    return PhpMetaTypeMappingsTable.EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    return 6;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    // Only files accepted by the PHP input filter are indexed.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // The indexer reads PSI built from the file content, so a content change triggers reindexing.
    return true;
  }
}
