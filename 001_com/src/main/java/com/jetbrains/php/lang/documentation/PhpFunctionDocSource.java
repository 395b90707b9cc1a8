/*
 * Builds the documentation parts of a PHP function or method: its title, a parameter section, the
 * return tag and the throws tags. Parameter lines merge param tags from the element's doc comments
 * with tags generated from the real signature, choosing for each parameter which one to show.
 * Static helpers render a single parameter either as signature text (appendParameterSignature) or
 * as a doc-tag line (getParameterInfo). Return and throws info come only from the element's own
 * doc comment.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.QuickDocHighlightingHelper;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocSignatureInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFunctionDocSource extends PhpNamedElementDocSource {

  /**
   * Same object as the inherited element, kept with its Function type so the signature can be
   * reached.
   */
  private final Function myFunction;

  public PhpFunctionDocSource(@NotNull Function func, boolean isGenerationForRenderedDoc) {
    super(func, isGenerationForRenderedDoc);
    myFunction = func;
  }

  @Override
  @NlsSafe
  public @NotNull String getTitle() {
    return PhpDocUtil.extractDefinition(myFunction, myIsGenerationForRenderedDoc);
  }

  /**
   * Appends one parameter in signature form in this order: attributes, declared type, & for
   * by-reference, ... for variadic, $name, then = and the default value's source text. For
   * example, a by-reference int parameter a defaulting to 5 becomes int &$a = 5.
   */
  public static void appendParameterSignature(@NotNull Parameter parameter, @NotNull StringBuilder buf, boolean phpDoc, boolean renderedDoc) {
    for (PhpAttributesList attributeList : PhpPsiUtil.<PhpAttributesList>getChildren(parameter, PhpAttributesList.class::isInstance)) {
      PhpDocUtil.appendAttributeListDoc(buf, attributeList);
    }

    String declaredTypeSignature = getDeclaredTypeSignature(parameter, phpDoc, renderedDoc);
    if (StringUtil.isNotEmpty(declaredTypeSignature)) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, declaredTypeSignature, PhpHighlightingData.PRIMITIVE_TYPE_HINT);
      buf.append(" ");
    }

    if (parameter.isPassByRef()) buf.append("&");
    if (parameter.isVariadic()) buf.append("...");

    // An empty name writes no $ fragment, so a nameless parameter shows only its type and
    // modifiers.
    if (!parameter.getName().isEmpty()) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, "$" + parameter.getName(), PhpHighlightingData.PARAMETER);
    }

    final PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue != null) {
      buf.append(" = ").append(defaultValue.getText());
    }
  }

  @Nullable
  private static String getDeclaredTypeSignature(@NotNull Parameter parameter, boolean phpDoc, boolean isGenerationForRenderedDoc) {
    final PhpType type;
    final boolean nullable;
    // Doc-method parameters take their resolved type, unpluralized when variadic and with mixed
    // filtered out.
    if (parameter instanceof ParameterImpl parameterImpl && parameterImpl.isDocMethodParameter()) {
      type = (parameter.isVariadic() ? parameterImpl.getType().unpluralize() : parameterImpl.getType()).filterMixed();
      nullable = type.isNullable();
    }
    else {
      // Without phpDoc the type comes from the declared type hint, otherwise from the parameter
      // itself. A missing owner, or one with no class references, yields null.
      final PhpTypedElement typeReferencesOwner = !phpDoc ? parameter.getTypeDeclaration() : parameter;
      Collection<ClassReference> typeReferences = PhpPsiUtil.getChildren(typeReferencesOwner, ClassReference.INSTANCEOF);
      if (typeReferencesOwner == null || typeReferences.isEmpty()) return null;

      // Nullability is detected only from a leading ? token, so a union written out with null does
      // not set it here.
      nullable = PhpPsiUtil.isOfType(typeReferencesOwner.getFirstChild(), PhpTokenTypes.opQUEST);
      type = typeReferencesOwner.getType();
    }

    final StringBuilder buf = new StringBuilder();
    // When nullable, null is filtered from the type and the single ? prefix stands for it, so null
    // is not printed twice. Any trailing | is trimmed from the result.
    if (nullable) buf.append("?");
    appendType(buf, nullable ? type.filterNull() : type, parameter.getContext(), isGenerationForRenderedDoc);
    return StringUtil.trimTrailing(buf, '|').toString();
  }

  @Override
  public String getParameters() {
    final Map<String, List<PhpDocParamTag>> paramsFromDocComments = new LinkedHashMap<>();

    // The generated comment is needed only for the choice made for each parameter below, so
    // rendered docs skip building it.
    final PhpDocComment generatedDocComment = myIsGenerationForRenderedDoc ? null : generateDocComment(myFunction);
    final Map<String, PhpDocParamTag> paramsFromSignature = new HashMap<>();
    if (generatedDocComment != null) {
      generatedDocComment.getParamTags().forEach(p -> paramsFromSignature.put(p.getVarName(), p));
    }

    // Outside dumb mode every doc comment offered by processDocs is consulted. In dumb mode only
    // the element's own comment is used.
    if (!DumbService.isDumb(myFunction.getProject())) {
      myElement.processDocs((comment) -> processDocComment(paramsFromDocComments, comment));
    }
    else {
      processDocComment(paramsFromDocComments, myDocComment);
    }

    var paramTags = new ArrayList<PhpDocParamTag>();
    if (myIsGenerationForRenderedDoc) {
      for (List<PhpDocParamTag> value : paramsFromDocComments.values()) {
        paramTags.addAll(value);
      }
    }
    else {
      for (Parameter param : myFunction.getParameters()) {
        String paramName = param.getName();
        // useTypeFromSignature returns true whenever the name is missing from the doc map, so the
        // get in the else branch is never null. A missing generated tag adds null, which
        // getParameterInfo renders as an empty string.
        if (useTypeFromSignature(paramsFromSignature, paramsFromDocComments, paramName)) {
          paramTags.add(paramsFromSignature.get(paramName));
        }
        else {
          paramTags.addAll(paramsFromDocComments.get(paramName));
        }
      }
    }

    return appendParametersSection(paramTags, myIsGenerationForRenderedDoc);
  }

  @Nullable
  private static PhpDocComment generateDocComment(@NotNull Function element) {
    final StringBuilder builder = new StringBuilder();
    builder.append("<?php\n");
    builder.append("/**\n");
    if (element instanceof PhpDocMethod method) {
      PhpDocCommentGenerator.FunctionDocCommentGenerator.addDocMethodParameters(builder, method);
    }
    else {
      PhpDocCommentGenerator.FunctionDocCommentGenerator.addParameters(builder, element);
    }
    builder.append("*/");

    return PhpPsiElementFactory.createFromText(element.getProject(), PhpDocComment.class, builder.toString());
  }

  @Override
  public String getVar() {
    return null;
  }

  /**
   * Adds the param tags of a usable comment to the shared map. It returns true for comments that
   * are not PhpDocCommentImpl (null included) or that have no param tags. It returns false once
   * tags were taken, the usual processor signal to stop the walk.
   */
  private boolean processDocComment(Map<String, List<PhpDocParamTag>> paramsFromDocComments, PhpDocComment comment) {
    PhpDocCommentImpl docComment = ObjectUtils.tryCast(comment, PhpDocCommentImpl.class);
    if (docComment == null) {
      return true;
    }

    List<PhpDocParamTag> paramTags = getParamTags(docComment);
    final Map<String, List<PhpDocParamTag>> paramsFromDocComment = new LinkedHashMap<>();
    if (paramTags.isEmpty()) {
      return true;
    }

    processParamsFromDocComment(paramsFromDocComments, paramTags, paramsFromDocComment);

    return false;
  }

  /**
   * Keeps only tags whose name is in PhpDocumentationProvider.PARAM_TAGS and drops other tags of
   * the same PSI class.
   */
  private static List<PhpDocParamTag> getParamTags(PhpDocCommentImpl comment) {
    return ContainerUtil.filter(comment.getDocTagByClass(PhpDocParamTag.class),
                                tag -> PhpDocumentationProvider.PARAM_TAGS.contains(tag.getName()));
  }

  @NlsSafe
  public static @NotNull String appendParametersSection(Collection<PhpDocParamTag> paramTags, boolean isGenerationForRenderedDoc) {
    return StreamEx.of(paramTags)
      .map(paramTag -> getParameterInfo(paramTag, true, isGenerationForRenderedDoc))
      .collect(Collectors.joining("<br>"));
  }

  /**
   * Groups tags by variable name into paramsFromDocComment, then merges that into the accumulated
   * map. Names already present from an earlier comment are skipped, so the first comment wins for
   * each name, while repeats within one comment stay together. Example: with a:[int] accumulated,
   * the new tags string $a, bool $b and float $b leave a unchanged and add b:[bool, float].
   */
  public void processParamsFromDocComment(Map<String, List<PhpDocParamTag>> paramsFromDocComments,
                                          List<PhpDocParamTag> paramTags,
                                          Map<String, List<PhpDocParamTag>> paramsFromDocComment) {
    for (PhpDocParamTag paramTag : paramTags) {
      String paramName = paramTag.getVarName();
      if (paramsFromDocComments.containsKey(paramName)) {
        continue;
      }
      paramsFromDocComment.computeIfAbsent(paramName, p -> new ArrayList<>()).add(paramTag);
    }

    paramsFromDocComments.putAll(paramsFromDocComment);
  }

  private static boolean useTypeFromSignature(Map<String, PhpDocParamTag> paramsFromSignature,
                                              Map<String, List<PhpDocParamTag>> paramsFromDocComments,
                                              String name) {
    if (!paramsFromDocComments.containsKey(name)) {
      return true;
    }
    PhpDocParamTag param = paramsFromSignature.get(name);
    if (param == null) {
      return false;
    }
    PhpType typeFromSignature = param.getType();
    if (typeFromSignature.isEmpty()) {
      return false;
    }
    return ContainerUtil.all(paramsFromDocComments.get(name), t -> !typeFromSignature.equals(t.getType()) &&
                                                                   !PhpDocSignatureInspection.typesMatch(t.getProject(), t.getType(),
                                                                                                         typeFromSignature));
  }

  /**
   * Renders one param tag as type, a non-breaking space, ... if variadic, the styled $name in an
   * inline code tag, then an optional description. A null tag gives an empty string, and a null or
   * empty name omits the name part.
   */
  public static String getParameterInfo(@Nullable PhpDocParamTag paramTag, boolean addDescription, boolean isGenerationForRenderedDoc) {
    final StringBuilder paramBuf = new StringBuilder();
    if (paramTag == null) return paramBuf.toString();

    final String paramName = paramTag.getVarName();

    appendTypeFromDocTag(paramBuf, paramTag, isGenerationForRenderedDoc);
    paramBuf.append(HtmlChunk.nbsp());

    if (paramName != null && !paramName.isEmpty()) {
      StringBuilder builder = new StringBuilder();
      // The ellipsis goes straight into paramBuf, so it sits outside the inline code wrapper built
      // from builder.
      if (paramTag.isVariadic()) {
        paramBuf.append("...");
      }
      QuickDocHighlightingHelper.appendStyledSignatureFragment(builder, "$" + paramName, PhpHighlightingData.PARAMETER);
      QuickDocHighlightingHelper.appendWrappedWithInlineCodeTag(paramBuf, builder);
    }

    if (addDescription) {
      appendDescription(paramBuf, paramTag);
    }

    return paramBuf.toString();
  }

  public static void appendDescription(StringBuilder buf, PhpDocTag tag) {
    String value = PhpDocUtil.convertFromMarkdown(tag.getProject(), tag.getTagValue());
    // Nothing is appended when the Markdown-converted value is empty, so a tag without text gets
    // no dangling dash.
    if (!value.isEmpty()) {
      buf.append(HtmlChunk.nbsp());
      buf.append("\u2013");
      buf.append(HtmlChunk.nbsp());
      buf.append(value);
    }
  }

  @Override
  public String getReturn() {
    // Uses only the element's own comment. It returns null when that comment is absent, is not a
    // PhpDocCommentImpl, or has no return-style tag.
    final PhpDocCommentImpl docComment = ObjectUtils.tryCast(myDocComment, PhpDocCommentImpl.class);
    if (docComment == null) {
      return null;
    }

    final PhpDocReturnTag returnTag = getReturnTag(docComment);
    if (returnTag == null) {
      return null;
    }

    return PhpDocUtil.getTagInfo(returnTag, myIsGenerationForRenderedDoc);
  }

  /**
   * Searches names in RETURN_TAGS order, so a name listed earlier wins even if a later-listed tag
   * comes first in the comment. Tags under those names that are not PhpDocReturnTag are skipped.
   */
  private static PhpDocReturnTag getReturnTag(PhpDocCommentImpl comment) {
    return StreamEx.of(PhpDocumentationProvider.RETURN_TAGS)
      .flatMap(s -> StreamEx.of(comment.getTagElementsByName(s)))
      .select(PhpDocReturnTag.class)
      .findFirst()
      .orElse(null);
  }

  @Override
  public String getThrows() {
    // Lists every throws-style tag, ordered by THROWS_TAGS rather than by comment order, and joins
    // them with <br>. A comment without such tags gives an empty string, while a missing comment
    // gives null.
    if (myDocComment == null) {
      return null;
    }
    return StreamEx.of(PhpDocumentationProvider.THROWS_TAGS)
      .flatMap(s -> StreamEx.of(myDocComment.getTagElementsByName(s)))
      .map(throwsTag -> PhpDocUtil.getTagInfo(throwsTag, myIsGenerationForRenderedDoc))
      .collect(Collectors.joining("<br>"));
  }
}
