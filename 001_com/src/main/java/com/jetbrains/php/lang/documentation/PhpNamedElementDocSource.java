/*
 * Builds the HTML pieces of a PHP quick-documentation popup for one named element: a highlighted
 * signature title, a description that merges inherited docs, blocks rendered from doc-comment
 * tags, and the namespace or class it belongs to. The instance methods read the element and doc
 * comment stored by the constructor, plus the superclass flag myIsGenerationForRenderedDoc, which
 * changes highlighting keys and which tags are shown. Types flow through appendTypeFromDocTag or
 * appendType, then appendTypes, then tryToAppendLink, appendLink and generateLink, and are
 * resolved against a context element. Unresolved names become plain styled text instead of links.
 * Many builders append a separator after each item and cut off the last one.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.QuickDocHighlightingHelper;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.util.XmlStringUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTemplateTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocSignatureIsNotCompleteInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Documentation source for a PhpNamedElement; its public static helpers render types, links and
 * tag lists without needing an instance.
 */
public class PhpNamedElementDocSource extends PhpDefaultDocSource {
  /**
   * The documented element, typed so that getTitle can branch on its runtime class.
   */
  protected PhpNamedElement myElement;

  public PhpNamedElementDocSource(PhpNamedElement element, boolean isGenerationForRenderedDoc) {
    super(element, isGenerationForRenderedDoc);
    myElement = element;
    // The doc comment is read once here and may be null; the tag getters then return null, and
    // appendTagDescriptions adds nothing.
    myDocComment = myElement.getDocComment();
  }

  @NotNull
  @Override
  public @NlsSafe String getTitle() {
    // The escaped raw text is used as the label for variables and template parameters and in the
    // fallback branch.
    String title = XmlStringUtil.escapeString(myElement.getText(), false);
    StringBuilder buffer = new StringBuilder();

    if (myElement instanceof Field field) {
      // Class constants are shown bare and properties get a "$" prefix, so a property count gives
      // "$count" and a constant MAX gives "MAX".
      String name = field.isConstant() ? field.getName() : ("$" + field.getName());
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, name, PhpAnnotatorVisitor.getInstanceFieldHighlightingData(field));
      appendDefaultValue(buffer, field.getDefaultValue());
    }
    else if (myElement instanceof PhpEnumCase enumCase) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, enumCase.getName(), PhpHighlightingData.INSTANCE_FIELD);
      appendDefaultValue(buffer, enumCase.getExpression());
    }
    else if (myElement instanceof Variable) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, title, PhpHighlightingData.VAR);
    }
    else if (myElement instanceof Constant constant) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, constant.getName(), PhpHighlightingData.CONSTANT);
      appendDefaultValue(buffer, constant.getValue());
    }
    else if (myElement instanceof Parameter) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, "$" + myElement.getName(), PhpHighlightingData.PARAMETER);
      appendDefaultValue(buffer, ((Parameter)myElement).getDefaultValue());
    }
    else if (myElement instanceof PhpDocTemplateParameter parameter) {
      PsiElement parent = parameter.getParent();
      if (parent instanceof PhpDocTemplateTag templateTag) {
        PhpDocType superType = templateTag.getSuperType();
        String variantString =
          templateTag.isCovariant() ? "covariant " : (templateTag.isContravariant() ? "contravariant " : "");
        QuickDocHighlightingHelper.appendStyledSignatureFragment(
          buffer, "template " + variantString + "parameter", PhpHighlightingData.KEYWORD
        );
        buffer.append(" ");
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, title, PhpHighlightingData.CLASS);
        if (superType != null) {
          buffer.append(" ");
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, "of", PhpHighlightingData.KEYWORD);
          buffer.append(" ");
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, superType.getText(), PhpHighlightingData.CLASS);
        }
      }
    }
    else {
      buffer.append(title);
    }

    return title == null ? "" : buffer.toString();
  }

  /**
   * Appends " = value" only when PhpDocUtil produces non-empty text, so elements without a default
   * value get no trailing "=".
   */
  private static void appendDefaultValue(StringBuilder buffer, @Nullable PsiElement value) {
    String defaultValue = PhpDocUtil.getDefaultValue(value);
    if (StringUtil.isNotEmpty(defaultValue)) {
      buffer.append(" = ").append(defaultValue);
    }
  }

  @NotNull
  @Override
  public String getDescription() {
    // A one-element array lets the lambda below write the result it builds.
    final String[] description = {""};
    // With indexes available, processDocs hands over doc blocks in turn. The callback asks for the
    // next block while the current one is empty or still contains @inheritDoc, and stops at the
    // first description without it.
    if (!DumbService.isDumb(myElement.getProject())) {
      myElement.processDocs(block -> {

        String superDesc = PhpDocUtil.getDescription(block, myIsGenerationForRenderedDoc);
        if (!superDesc.isEmpty()) {
          description[0] = updateDescription(description[0], superDesc);

          return StringUtil.containsIgnoreCase(superDesc, "@inheritDoc");
        }
        return true;
      });
    }
    else if (myDocComment != null) {
      // In dumb mode only the element's own comment is used, with no @inheritDoc expansion.
      description[0] = PhpDocUtil.getDescription(myDocComment, myIsGenerationForRenderedDoc);
    }

    StringBuilder descBuilder = new StringBuilder();
    // @var text appears only in the non-rendered popup. @xglobal text is always included, and both
    // come before the main description.
    if (!myIsGenerationForRenderedDoc) {
      appendTagDescriptions(myDocComment, "@var", descBuilder, false);
    }
    appendTagDescriptions(myDocComment, "@xglobal", descBuilder, myIsGenerationForRenderedDoc);
    descBuilder.append(description[0]);

    return descBuilder.toString();
  }

  private static String updateDescription(String description, String superDescription) {
    if (description.isEmpty()) {
      return superDescription;
    }
    String wrappedInheritDoc = "<p>@inheritDoc</p>";
    String updatedDescription = StringUtil.containsIgnoreCase(description, wrappedInheritDoc) ?
                                StringUtil.replaceIgnoreCase(description, wrappedInheritDoc, superDescription) :
                                StringUtil.replaceIgnoreCase(description, "@inheritDoc", superDescription);

    // Replacing inside a paragraph can stack tags, as in "<p><p>X</p></p>"; this collapses
    // repeated opening tags at the start and closing tags at the end into one each.
    return updatedDescription.replaceAll("^(<p>)+", "<p>").replaceAll("(</p>)+$", "</p>");
  }

  /**
   * Joins the values of every tag with the given name, using newlines between them and none after
   * the last. The last tag is found by reference comparison with the final array element.
   */
  public static void appendTagDescriptions(PhpDocComment comment, String tagName, StringBuilder descBuilder,
                                           boolean generationForRenderedDoc) {
    if (comment == null) {
      return;
    }
    PhpDocTag[] tags = comment.getTagElementsByName(tagName);
    for (PhpDocTag tag : tags) {
      String tagDesc = PhpDocUtil.getTagValue(tag, generationForRenderedDoc);
      descBuilder.append(tagDesc);
      if (tags[tags.length - 1] != tag) {
        descBuilder.append('\n');
      }
    }
  }

  /**
   * Goes through each tag name in PROPERTY_TAGS in order, renders every matching tag and joins the
   * results with "<br>". A tag that is not a property tag renders as an empty string but still
   * gets a separator.
   */
  @Override
  public String getProperties() {
    if (myDocComment == null) {
      return null;
    }
    return StreamEx
      .of(PhpDocumentationProvider.PROPERTY_TAGS)
      .flatMap(n -> StreamEx.of(myDocComment.getTagElementsByName(n)))
      .map(propertyTag -> getProperty(propertyTag, myIsGenerationForRenderedDoc))
      .collect(Collectors.joining("<br>"));
  }

  /**
   * Renders one property tag as its tag name without the first character, then "$name", then the
   * type and the description. Each part is styled, and the name parts are wrapped as inline code.
   */
  private static String getProperty(PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    if (tag instanceof PhpDocPropertyTag propertyTag) {
      StringBuilder buffer = new StringBuilder();
      String name = propertyTag.getName();
      if (!name.isEmpty()) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(
          buffer, QuickDocHighlightingHelper.wrapWithInlineCodeTag(name.substring(1)), PhpHighlightingData.DOC_IDENTIFIER
        );
      }

      PhpDocProperty property = propertyTag.getProperty();

      if (property != null) {
        buffer.append(" ");
        String propertyName = property.getName();
        QuickDocHighlightingHelper.appendStyledSignatureFragment(
          buffer, QuickDocHighlightingHelper.wrapWithInlineCodeTag("$" + propertyName), PhpHighlightingData.PARAMETER
        );
      }
      buffer.append(" ");
      appendTypeFromDocTag(buffer, propertyTag, isGenerationForRenderedDoc);
      PhpFunctionDocSource.appendDescription(buffer, propertyTag);
      return buffer.toString();
    }

    return "";
  }

  @Override
  public String getReturnType() {
    return getReturnType(myElement);
  }

  /**
   * FunctionImpl is asked through its getType(false) overload, and every other element through
   * getType(). The type is resolved against the element's context.
   */
  protected String getReturnType(PhpNamedElement element) {
    StringBuilder buffer = new StringBuilder();
    PhpType type = (element instanceof FunctionImpl) ? ((FunctionImpl)element).getType(false) : element.getType();
    appendType(buffer, type, element.getContext(), myIsGenerationForRenderedDoc);
    return buffer.toString();
  }

  public static void appendTypeFromDocTag(StringBuilder buffer, PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    PhpType tagType = tag instanceof PhpDocParamTag paramTag && paramTag.isVariadic() ? tag.getType().unpluralize() : tag.getType();
    var builder = new StringBuilder();

    final Collection<PhpDocType> types = PhpPsiUtil.getChildren(tag, PhpDocType.class::isInstance);
    if (PhpDocSignatureIsNotCompleteInspection.isExtendedBySpecialType(null, tag)) {
      for (final PhpDocType type : types) {
        if (isSingleType(type) && !isSpecialTypeShouldNotResolve(type)) {
          // A simple, ordinary type is resolved normally but keeps its written text for display.
          appendType(builder, type.getType(), type.getContext(), isGenerationForRenderedDoc, type.getText());
        }
        else {
          appendDocType(builder, type, isGenerationForRenderedDoc);
        }
        builder.append("|");
      }
      if (!builder.isEmpty()) {
        // Removes the "|" appended after the last type.
        builder.setLength(builder.length() - 1);
      }
    }
    else {
      appendType(builder, tagType, tag.getContext(), isGenerationForRenderedDoc);
    }
    QuickDocHighlightingHelper.appendWrappedWithInlineCodeTag(buffer, builder);
  }

  /**
   * Tells whether a doc type must be shown from its written text rather than resolved. This covers
   * negations, float array shapes, advanced callables, generic doc types and the listed
   * pseudo-types.
   */
  private static boolean isSpecialTypeShouldNotResolve(PhpDocType type) {
    final var EXTENDED_STRINGS = List.of(
      "class-string",
      "callable-string",
      "numeric-string",
      "lowercase-string",
      "non-empty-lowercase-string",
      "non-empty-string",
      "non-falsy-string",
      "truthy-string",
      "trait-string",
      "literal-string",
      "never-return",
      "never-returns",
      "no-return",
      "positive-int",
      "non-positive-int",
      "negative-int",
      "non-negative-int",
      "scalar",
      "numeric",
      "array-key",
      "empty",
      "closed-resource",
      "int-mask-of",
      "int-mask"
    );
    return PhpDocTypeImpl.isNegationType(type.getText()) ||
           PhpDocTypeImpl.isFloatArrayShapeType(type.getText()) ||
           PhpDocTypeImpl.isAdvancedCallable(type) ||
           PhpWorkaroundUtil.getGenericDocTypeName(type) != null ||
           EXTENDED_STRINGS.contains(type.getText());
  }

  /**
   * Walks a compound doc type's children and renders each piece: linked identifiers, nested types
   * handled by recursion, resolved simple types, doc variables, and escaped punctuation.
   */
  private static void appendDocType(StringBuilder buffer, PhpDocType type, boolean isGenerationForRenderedDoc) {
    PsiElement child = type.getFirstChild();
    while (child != null) {
      // A non-primitive identifier followed by an attribute list, like Collection in
      // Collection<int>, is linked to the first global type that resolves.
      if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER)
          && !PhpType.isPrimitiveType(child.getText())
          && PhpPsiUtil.isOfType(child.getNextSibling(), PhpDocElementTypes.phpDocAttributeList)) {
        final String link = type.getGlobalType().getTypes().stream()
          .dropWhile(l -> PhpDocUtil.unresolvedLink(l, type))
          .findFirst().orElse(null);
        tryToAppendLink(buffer, link, child.getText(), true, type, true);
      }
      else if (child instanceof PhpDocType phpDocType && !isSingleType(phpDocType)) {
        appendDocType(buffer, phpDocType, isGenerationForRenderedDoc);
      }
      else if (child instanceof PhpDocType phpDocType && !isSpecialTypeShouldNotResolve(phpDocType)) {
        appendType(buffer, phpDocType.getType(), type.getContext(), isGenerationForRenderedDoc, phpDocType.getText());
      }
      else if (PhpPsiUtil.isOfType(child, PhpDocElementTypes.phpDocAttributeList)) {
        // Steps into the attribute list so that its inner types and punctuation are visited as
        // children.
        child = child.getFirstChild();
        continue;
      }
      else if (child instanceof PhpDocVariable) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, child.getText(), PhpHighlightingData.DOC_VAR);
      }
      else if (!PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_LEADING_ASTERISK) && !(child instanceof PhpNamespaceReference)) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, prepareTypeText(child.getText()), PhpHighlightingData.DOC_IDENTIFIER);
      }

      child = child.getNextSibling();
    }
  }

  /**
   * A type is simple when it has no attribute list and at most one child.
   */
  private static boolean isSingleType(PhpDocType type) {
    final PsiElement attributeList = PhpPsiUtil.getChildOfType(type, PhpDocElementTypes.phpDocAttributeList);
    return attributeList == null && type.getChildren().length <= 1;
  }

  /**
   * The escaping runs before "<br>" is inserted, so the line break is not escaped itself. For
   * example, "Foo<A, B>" becomes "Foo&lt;A,&nbsp;B&gt;", and a newline with its indent becomes
   * "<br>".
   */
  private static String prepareTypeText(String text) {
    return text
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replaceAll("\n *", "<br>")
      .replace(" ", "&nbsp;");
  }

  @Override
  public String getMethods() {
    if (myDocComment == null) {
      return null;
    }
    @Nls StringBuilder builder = new StringBuilder();
    PhpDocMethod[] methods = myDocComment.getMethods();
    for (PhpDocMethod method : methods) {
      PhpType type = method.getType();
      if (!type.isEmpty()) {
        appendType(builder, method.getType(), method.getContext(), myIsGenerationForRenderedDoc);
        builder.append(" ");
      }
      if (method.isStatic()) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(builder, "static", PhpHighlightingData.KEYWORD);
        builder.append(" ");
      }
      builder.append(PhpDocUtil.extractDefinition(method, myIsGenerationForRenderedDoc));
      // The description token is searched for among the children of the method's parent tag, not
      // inside the method element.
      PsiElement description = PhpPsiUtil.getChildByCondition(
        method.getParent(),
        c -> PhpPsiUtil.isOfType(c, PhpDocTokenTypes.DOC_METHOD_DESCRIPTION)
      );
      if (description != null) {
        builder.append(" ");
        builder.append(description.getText());
      }
      builder.append("<br>");
    }
    return QuickDocHighlightingHelper.wrapWithInlineCodeTag(builder).toString();
  }

  /**
   * Without display text, link labels are the type strings themselves.
   */
  public static void appendType(StringBuilder buffer, PhpType type, PsiElement context, boolean isGenerationForRenderedDoc) {
    appendType(buffer, type, context, isGenerationForRenderedDoc, null);
  }

  private static void appendType(
    StringBuilder buffer,
    PhpType type,
    PsiElement context,
    boolean isGenerationForRenderedDoc,
    @Nullable String text
  ) {
    // An empty type appends nothing. A type signed by the generics provider cannot be shown
    // resolved, so it is written from the doc text, or skipped when there is none.
    if (!type.isEmpty()) {
      final var isGenericType = ContainerUtil.exists(
        type.getTypes(),
        t -> PhpGenericsExtendedTypeProvider.KEY.signed(t)
      );
      if (isGenericType) {
        if (text == null) {
          return;
        }
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, prepareTypeText(text), PhpHighlightingData.DOC_IDENTIFIER);
      }
      else {
        // Globalizing needs indexes, so in dumb mode the type is used as it stands.
        type = DumbService.getInstance(context.getProject()).isDumb() ? type : type.global(context.getProject());

        appendTypes(buffer, type.getTypesSorted(), "|", isGenerationForRenderedDoc, context, text);
      }
    }
  }

  /**
   * Appends each type string, separated by the delimiter: primitives are styled and other types
   * become links.
   */
  private static void appendTypes(
    StringBuilder buffer,
    Collection<@NlsSafe String> types,
    String delimiter,
    boolean isGenerationForRenderedDoc,
    PsiElement context,
    @Nullable String text
  ) {
    for (var s : types) {
      // An entry with "&" is split into its parts, rendered with "&" as the delimiter, and the
      // method returns straight after.
      if (s.contains("&")) {
        appendTypes(buffer, StringUtil.split(s, "&"), "&", isGenerationForRenderedDoc, context, text);
        return;
      }
      // Entries starting with '?' are skipped.
      if (StringUtil.startsWithChar(s, '?')) continue;

      if (PhpType.isPrimitiveType(s) || PhpType.isResourceOrNumberType(s) || PhpType.isPluralPrimitiveType(s)) {
        TextAttributesKey attributesKey = isGenerationForRenderedDoc ? PhpHighlightingData.DOC_IDENTIFIER
                                                                     : PhpHighlightingData.PRIMITIVE_TYPE_HINT;
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, PhpType.toString(s), attributesKey);
        buffer.append(delimiter);
      }
      else {
        // With display text, the link goes to s but shows the written doc text.
        if (text != null) {
          tryToAppendLink(buffer, s, text, true, context, true);
        }
        else {
          tryToAppendLink(buffer, s, true, context, true);
        }
        buffer.append(delimiter);
      }
    }
    final int bufferLength = buffer.length();
    // Cuts the trailing delimiter by checking only its first character; the delimiters passed here
    // are one character long.
    if (bufferLength > 0 && buffer.charAt(bufferLength - 1) == delimiter.charAt(0)) {
      buffer.setLength(bufferLength - 1);
    }
  }

  @Override
  public String getDataProvider() {
    return getSeeItemsInternal(myDocComment, "@dataProvider");
  }

  @Override
  public String getCovers() {
    return getSeeItemsInternal(myDocComment, "@covers");
  }

  @Override
  public String getCoversDefaultClass() {
    if (myDocComment == null) {
      return null;
    }
    PhpDocTag[] tags = myDocComment.getTagElementsByName("@coversDefaultClass");
    StringBuilder builder = new StringBuilder();
    for (PhpDocTag tag : tags) {
      builder.append(PhpDocUtil.getTagInfo(tag, myIsGenerationForRenderedDoc));
      builder.append("<br>");
    }
    if (tags.length != 0) {
      builder.delete(builder.length() - 4, builder.length());
    }
    return builder.toString();
  }

  @Override
  public String getDepends() {
    return getSeeItemsInternal(myDocComment, "@depends");
  }

  /**
   * Renders non-inline tags with the given name, one per line separated by "<br>". A tag may hold
   * reference children, a resolvable reference, or a URL, and otherwise falls back to its raw
   * value. Returns null when there is no comment.
   */
  public static String getSeeItemsInternal(PhpDocComment comment, String name) {
    if (comment == null) {
      return null;
    }
    StringBuilder buf = new StringBuilder();
    List<PhpDocTag> seeTags = ContainerUtil.filter(comment.getTagElementsByName(name), seeTag -> !PhpDocTagImpl.isInline(seeTag));
    for (PhpDocTag seeTag : seeTags) {
      final List<PsiElement> types = PhpPsiUtil.getChildren(seeTag, topElement -> PhpPsiUtil.isOfType(topElement, PhpDocElementTypes.phpDocRef));
      if (!types.isEmpty()) {
        for (PsiElement child : types) {
          tryToAppendLink(buf, child.getText(), false, comment, true);
          buf.append(", ");
        }
        // Removes the ", " after the last reference, then adds the tag value with a trailing '}'
        // trimmed.
        buf.delete(buf.length() - 2, buf.length());
        buf.append(" ").append(StringUtil.trimEnd(seeTag.getTagValue(), '}'));
      }
      else if (seeTag.getReferences().length != 0) {
        appendReference(buf, seeTag);
      }
      else {
        // Check if it is a schema:// URL
        PsiElement value = PhpPsiUtil.getChildOfType(seeTag, PhpDocElementTypes.phpDocTagValue);
        // With no value element, nothing is appended for this tag except the line break.
        if (value != null) {
          PsiElement url = PhpPsiUtil.getChildOfType(value, PhpDocTokenTypes.DOC_URL);
          if (url != null) {
            String urlText = url.getText();
            buf.append("<a href='").append(urlText).append("'>");
            // The text after the URL token becomes the anchor label. For a value of the form "U
            // label", the label is "label", and the URL itself is used when nothing follows it.
            String valueText = value.getText().substring(urlText.length()).trim();
            if (valueText.isEmpty()) {
              valueText = url.getText();
            }
            buf.append(valueText).append("</a>");
          }
          else {
            // Fallback to raw value
            buf.append(seeTag.getTagValue());
          }
        }
      }
      buf.append("<br>");
    }
    if (!seeTags.isEmpty()) {
      // Removes the final "<br>".
      buf.delete(buf.length() - 4, buf.length());
    }
    return buf.toString();
  }

  /**
   * Returns null for a null or blank link, so appendLink then adds nothing. The label is the short
   * form of the text.
   */
  private static String generateLink(String link, String text) {
    if (link == null || link.trim().isEmpty()) return null;
    link = link.trim();

    return "<a href='" + getLinkUrl(link) + "'>" + PhpLangUtil.toShortName(text) + "</a>"; //NON-NLS
  }

  /**
   * A link counts as unresolved only if it does not resolve and the suppressed-inspection lookup
   * also finds nothing. Unresolved links are dropped when appendUnresolvedLink is false. Otherwise
   * they are written as styled plain text.
   */
  public static void tryToAppendLink(StringBuilder buf, String link, String text, boolean quickDocSignature, PsiElement context,
                                     boolean appendUnresolvedLink) {
    final boolean unresolvedLink = PhpDocUtil.unresolvedLink(link, context)
                                   && PhpDocUtil.tryResolveSuppressedInspection(link, context) == null;
    if (unresolvedLink && !appendUnresolvedLink) {
      return;
    }
    if (unresolvedLink) {
      if (quickDocSignature) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, text, PhpHighlightingData.DOC_IDENTIFIER);
      }
      else QuickDocHighlightingHelper.appendStyledLinkFragment(buf, text, PhpHighlightingData.DOC_IDENTIFIER);
    }
    else appendLink(buf, link, text, quickDocSignature);
  }

  public static void tryToAppendLink(StringBuilder buf, String link, boolean quickDocSignature, PsiElement context,
                                     boolean appendUnresolvedLink) {
    tryToAppendLink(buf, link, link, quickDocSignature, context, appendUnresolvedLink);
  }

  /**
   * Identifier-styled link with separate target and label.
   */
  public static void appendLink(StringBuilder buf, String link, String text, boolean quickDocSignature) {
    appendLink(buf, link, text, quickDocSignature, PhpHighlightingData.IDENTIFIER);
  }

  /**
   * Identifier-styled link whose label is its target.
   */
  public static void appendLink(StringBuilder buf, String link, boolean quickDocSignature) {
    appendLink(buf, link, link, quickDocSignature, PhpHighlightingData.IDENTIFIER);
  }

  /**
   * Signature mode and link mode use different QuickDocHighlightingHelper fragment styles with the
   * same attributes key.
   */
  private static void appendLink(StringBuilder buf, String link, String text, boolean quickDocSignature,
                                 TextAttributesKey textAttributesKey) {
    final String generatedLink = generateLink(link, text);
    if (generatedLink != null && !generatedLink.isEmpty()) {
      if (quickDocSignature) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, generatedLink, textAttributesKey);
      }
      else {
        QuickDocHighlightingHelper.appendStyledLinkFragment(buf, generatedLink, textAttributesKey);
      }
    }
  }

  /**
   * The same as appendLink, but styled as an attribute name.
   */
  public static void appendAttributeLink(StringBuilder buf, String link, boolean quickDocSignature) {
    appendLink(buf, link, link, quickDocSignature, PhpHighlightingData.ATTRIBUTE);
  }

  private static String getLinkUrl(String link) {
    String linkPrefix = "";
    if (!link.startsWith("http://")) {
      linkPrefix = "psi_element://";
    }
    return linkPrefix + link.trim();
  }

  /**
   * Uses only references that resolve to a Function, and takes the first one. Its FQN has '.'
   * replaced by "::" before linking. If it is not a PhpNamedElement, the canonical reference text
   * is written instead.
   */
  public static void appendReference(StringBuilder builder, PhpDocTag tag) {
    final List<PsiReference> references = ContainerUtil.filter(
      tag.getReferences(),
      r -> r.resolve() instanceof Function
    );
    if (references.isEmpty()) return;

    final PhpNamedElement element = ObjectUtils.tryCast(references.get(0).resolve(), PhpNamedElement.class);
    if (element != null) {
      final var fqn = element.getFQN().replace(".", "::");
      appendLink(builder, fqn, true);
    }
    else {
      builder.append(references.get(0).getCanonicalText());
    }
  }

  /**
   * Renders each template tag from TEMPLATE_TAGS, each ending in "<br>". The final "<br>" is cut
   * when the builder is longer than those four characters.
   */
  @Override
  public String getGenerics() {
    if (myDocComment == null) {
      return null;
    }
    final var builder = new StringBuilder();

    StreamEx.of(PhpDocumentationProvider.TEMPLATE_TAGS)
            .flatMap(s -> Arrays.stream(myDocComment.getTagElementsByName(s)))
            .filter(dt -> dt instanceof PhpDocTemplateTag)
            .forEach(dt -> getGenericInfo(builder, (PhpDocTemplateTag) dt));

    if (builder.length() > 4) {
      builder.setLength(builder.length() - 4);
    }

    return builder.toString();
  }

  /**
   * Writes one template line such as "covariant T of Foo description<br>". Tags without a
   * parameter are skipped. The "of" part is rendered from the tag's type through
   * appendTypeFromDocTag.
   */
  private void getGenericInfo(final StringBuilder builder, final PhpDocTemplateTag tag) {
    final PhpDocTemplateParameter parameterElement = tag.getTemplateParameter();
    if (parameterElement == null) {
      return;
    }
    final PhpDocType superTypeElement = tag.getSuperType();

    final var variantString = tag.isCovariant() ? "covariant" : (tag.isContravariant() ? "contravariant" : "");
    if (!variantString.isEmpty()) {
      builder.append(variantString).append(" ");
    }
    QuickDocHighlightingHelper.appendStyledSignatureFragment(builder, parameterElement.getText(), PhpHighlightingData.DOC_IDENTIFIER);

    if (superTypeElement != null) {
      builder.append(" of ");
      appendTypeFromDocTag(builder, tag, myIsGenerationForRenderedDoc);
    }
    PhpFunctionDocSource.appendDescription(builder, tag);
    builder.append("<br>");
  }

  /**
   * A template parameter points to the owning class, with the class icon, or to nothing when the
   * comment owner is not a class. A namespace points to its parent namespace. Other elements point
   * to their own namespace. An empty name or the root "\" gives null.
   */
  @Override
  public HtmlChunk.@Nullable Element getContainerInfo() {
    String name;

    if (myElement instanceof PhpDocTemplateParameter parameter) {
      final var comment = parameter.getDocComment();
      final var owner = comment == null ? null : comment.getOwner();

      final var clazz = ObjectUtils.tryCast(owner, PhpClass.class);

      return clazz == null ? null : getContainerInfo(clazz.getFQN(), PhpNamespaceDocSource.getIcon(clazz), myElement);
    }
    if (myElement instanceof PhpNamespace namespace) {
      name = namespace.getParentNamespaceName();
    }
    else {
      name = myElement.getNamespaceName();
    }
    if (!name.isEmpty() && !name.equals("\\")) {
      return getContainerInfo(name, "AllIcons.Nodes.Package", myElement);
    }

    return null;
  }

  public static HtmlChunk.@Nullable Element getContainerInfo(@NlsSafe final String text, final String icon, final PsiElement context) {
    return getLinkWithIcon(text, icon, "bottom", context);
  }

  /**
   * Passing false for appendUnresolvedLink leaves the builder empty for a target that does not
   * resolve, so null is returned. The label has its trailing backslash trimmed. Otherwise the
   * result is a div with the given class holding the icon, a space and the link as code.
   */
  public static HtmlChunk.@Nullable Element getLinkWithIcon(@NlsSafe final String text,
                                                            final String icon,
                                                            String style,
                                                            final PsiElement context) {
    final @NlsSafe StringBuilder link = new StringBuilder();
    tryToAppendLink(link, text, StringUtil.trimEnd(text, "\\"), false, context, false);

    if (link.isEmpty()) return null;

    return HtmlChunk.div()
      .setClass(style)
      .children(
        HtmlChunk.tag("icon").attr("src", icon),
        HtmlChunk.nbsp(),
        HtmlChunk.raw(QuickDocHighlightingHelper.wrapWithInlineCodeTag(link).toString())
      );
  }
}
