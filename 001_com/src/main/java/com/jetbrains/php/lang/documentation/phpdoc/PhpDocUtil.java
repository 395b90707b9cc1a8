package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInspection.actions.InspectionElement;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.lang.ASTNode;
import com.intellij.lang.documentation.QuickDocHighlightingHelper;
import com.intellij.markdown.utils.doc.DocMarkdownToHtmlConverter;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.PsiTodoSearchHelper;
import com.intellij.psi.search.TodoItem;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.xml.util.XmlStringUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.PhpDocLinkResolver;
import com.jetbrains.php.lang.documentation.PhpFunctionDocSource;
import com.jetbrains.php.lang.documentation.PhpNamedElementDocSource;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.intentions.PhpImportClassIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class PhpDocUtil {
  @NlsSafe
  public static final String API_TAG = "@api";
  @NlsSafe
  public static final String AUTHOR_TAG = "@author";
  @NlsSafe
  public static final String CATEGORY_TAG = "@category";
  @NlsSafe
  public static final String COPYRIGHT_TAG = "@copyright";
  @NlsSafe
  public static final String DEPRECATED_TAG = "@deprecated";
  @NlsSafe
  public static final String EXAMPLE_TAG = "@example";
  @NlsSafe
  public static final String FILESOURCE_TAG = "@filesource";
  @NlsSafe
  public static final String GLOBAL_TAG = "@global";
  @NlsSafe
  public static final String IGNORE_TAG = "@ignore";
  @NlsSafe
  public static final String INTERNAL_TAG = "@internal";
  @NlsSafe
  public static final String LICENSE_TAG = "@license";
  @NlsSafe
  public static final String LINK_TAG = "@link";
  @NlsSafe
  public static final String METHOD_TAG = "@method";
  @NlsSafe
  public static final String PACKAGE_TAG = "@package";
  @NlsSafe
  public static final String PARAM_TAG = "@param";
  @NlsSafe
  public static final String PROPERTY_TAG = "@property";
  @NlsSafe
  public static final String PROPERTY_READ_TAG = "@property-read";
  @NlsSafe
  public static final String PROPERTY_WRITE_TAG = "@property-write";
  @NlsSafe
  public static final String RETURN_TAG = "@return";
  @NlsSafe
  public static final String SEE_TAG = "@see";
  @NlsSafe
  public static final String SINCE_TAG = "@since";
  @NlsSafe
  public static final String REMOVED_TAG = "@removed";
  @NlsSafe
  public static final String SUBPACKAGE_TAG = "@subpackage";
  @NlsSafe
  public static final String THROWS_TAG = "@throws";
  @NlsSafe
  public static final String TODO_TAG = "@todo";
  @NlsSafe
  public static final String USES_TAG = "@uses";
  @NlsSafe
  public static final String USED_BY_TAG = "used-by";
  @NlsSafe
  public static final String VAR_TAG = "@var";
  @NlsSafe
  public static final String VERSION_TAG = "@version";
  @NlsSafe
  public static final String INHERITDOC_TAG = "@inheritDoc";
  @NlsSafe
  public static final String MIXIN_TAG = "@mixin";
  @NlsSafe
  public static final String NOINSPECTION = "@noinspection";
  @NlsSafe
  public static final String TYPE_TAG = "@type";
  @NlsSafe
  public static final String FINAL_TAG = "@final";
  @NlsSafe
  public static final String CODE_TAG = "@code";
  public static final String[] ALL_TAGS = new String[]{
    API_TAG, AUTHOR_TAG, CATEGORY_TAG, COPYRIGHT_TAG, DEPRECATED_TAG, EXAMPLE_TAG, FILESOURCE_TAG, GLOBAL_TAG, IGNORE_TAG, INTERNAL_TAG,
    LICENSE_TAG, LINK_TAG, METHOD_TAG, PACKAGE_TAG, PARAM_TAG, PROPERTY_TAG, PROPERTY_READ_TAG,
    PROPERTY_WRITE_TAG, RETURN_TAG, SEE_TAG, SINCE_TAG, SUBPACKAGE_TAG, THROWS_TAG, TODO_TAG, USES_TAG, USED_BY_TAG, VAR_TAG,
    VERSION_TAG, INHERITDOC_TAG, MIXIN_TAG, FINAL_TAG
  };

  public static final Set<String> ALL_TAGS_SET = new HashSet<>();

  static {
    Collections.addAll(ALL_TAGS_SET, ALL_TAGS);
  }

  /**
   * Non-tag tokens that hasOnlyTagWithName accepts inside a comment besides whitespace: the
   * opening and closing delimiters and the leading asterisks.
   */
  public static final TokenSet ALLOWED_PHP_DOC_TOKENS = TokenSet.create(
    PhpDocTokenTypes.DOC_COMMENT_START,
    PhpDocTokenTypes.DOC_LEADING_ASTERISK,
    PhpDocTokenTypes.DOC_COMMENT_END);

  private PhpDocUtil() {
  }

  public static String getTagValue(final PhpDocTag tagElement) {
    return getTagValue(tagElement, false);
  }

  /**
   * Collects a block tag's text in two steps. First it appends the tag's own value child, then the
   * comment siblings after the tag, until appendDescription rejects one or siblings run out.
   * appendDescription rejects a sibling such as the next block tag, a special tag or the comment
   * end. The text is trimmed before it is returned.
   */
  public static String getTagValue(final PhpDocTag tagElement, boolean isRenderedDocGeneration) {
    final StringBuilder valueBuf = new StringBuilder();

    // Despite the variable name this is the last child; a tag value is only taken from that
    // position.
    final PsiElement first = tagElement.getLastChild();
    if (first != null && PhpPsiUtil.isOfType(first, PhpDocElementTypes.phpDocTagValue)) {
      appendDescription(valueBuf, first, isRenderedDocGeneration);
    }
    PsiElement current = tagElement.getNextSibling();
    while (current != null) {
      // Code sections are written into valueBuf by PhpDocCodeUtil, which returns the element after
      // them; a null result ends the walk.
      current = PhpDocCodeUtil.getNextSiblingAfterCodeSection(current, valueBuf);
      if (current != null && appendDescription(valueBuf, current, isRenderedDocGeneration)) {
        // After an inline tag such as {@link X} this also steps over its closing brace, so the
        // brace is never appended as text.
        current = getNextSiblingIgnoringInlineDocTagRBrace(current);
      } else {
        break;
      }
    }

    return valueBuf.toString().trim();
  }

  /**
   * Returns the next sibling. For an inline tag it returns the one after that, which skips the
   * tag's closing brace. Block tags and non-tag elements get their plain next sibling.
   */
  private static PsiElement getNextSiblingIgnoringInlineDocTagRBrace(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }

    PsiElement nextSibling = element.getNextSibling();
    if (!(element instanceof PhpDocTag)) {
      return nextSibling;
    }

    return PhpDocTagImpl.isInline((PhpDocTag)element) ? nextSibling.getNextSibling() : nextSibling;
  }

  @NotNull
  public static String getDescription(@Nullable PhpDocComment docComment) {
    // Delegates with rendered-doc generation off, so inline link targets are never checked for
    // resolvability.
    return getDescription(docComment, false);
  }

  @NotNull
  public static String getDescription(@Nullable PhpDocComment docComment, boolean isRenderedDocGeneration) {
    // A missing comment yields an empty string without touching the project or the converter.
    if (docComment == null) {
      return "";
    }
    StringBuilder descBuf = new StringBuilder();
    StringBuilder todoBuffer = new StringBuilder();

    // The ranges cover the whole containing file; appendTodo keeps only elements that intersect
    // one.
    List<TextRange> todoRanges = getAllToDo(docComment);
    PsiElement current = docComment.getFirstChild();
    while (current != null) {
      current = PhpDocCodeUtil.getNextSiblingAfterCodeSection(current, descBuf);
      if (!(current != null && (appendTodo(todoRanges, current, todoBuffer) || appendDescription(descBuf, current, isRenderedDocGeneration)))) {
        break;
      }

      current = getNextSiblingIgnoringInlineDocTagRBrace(current);
    }

    if (!todoBuffer.isEmpty()) {
      String description = StringsKt.trimIndent(descBuf.toString()).trim();
      descBuf.setLength(0);
      descBuf.append(description);
      if (!description.isEmpty()) {
        todoBuffer.append("<br>");
      }

      String[] lines = StringUtil.splitByLines(todoBuffer.toString());
      QuickDocHighlightingHelper.appendStyledFragment(
        descBuf, StringUtil.join(lines, line -> line.trim(), "\n"), CodeInsightColors.TODO_DEFAULT_ATTRIBUTES);
    }
    String string = descBuf.toString();
    // Non-breaking space characters produced by the converter are turned back into the "&nbsp;"
    // entity.
    return DocMarkdownToHtmlConverter.convert(docComment.getProject(), string, PhpLanguage.INSTANCE).replace("\u00a0", "&nbsp;");
  }

  /**
   * Appends one element's description text and returns whether the walk should continue. It
   * returns false for a missing node, the comment end, a special tag, or a block tag that follows
   * a node and is not preceded by "{". URL tokens become links, tag values are traversed child by
   * child, and leading asterisks and the comment start are dropped. Any other element is appended
   * as text.
   */
  private static boolean appendDescription(final StringBuilder buf, final PsiElement element, boolean isRenderedDocGeneration) {
    ASTNode childNode = element.getNode();
    if (childNode == null) {
      return false;
    }

    IElementType currType = childNode.getElementType();
    if (currType == PhpDocTokenTypes.DOC_COMMENT_END || currType == PhpDocStubElementTypes.phpDocSpecialTag) {
      return false;
    }

    if (element instanceof PhpDocTag) {
      PsiElement prevChild = element.getPrevSibling();
      if (prevChild != null) {
        ASTNode prevNode = prevChild.getNode();
        if (prevNode != null) {
          /* Getting open brace here as inline tag element also can be a child */
          if (prevNode.getElementType() == PhpDocTokenTypes.DOC_LBRACE) {
            // The "{" was appended as plain text on the previous step, so its last character is
            // removed before the inline tag is rendered in its place.
            buf.deleteCharAt(buf.length() - 1);

            appendInlineTag(buf, (PhpDocTag)element, isRenderedDocGeneration);
            return true;
          }

          // A tag whose previous sibling is not "{" is a block tag, which ends the description or
          // tag value being collected.
          return false;
        }
      }
    } else if (PhpPsiUtil.isOfType(childNode, PhpDocTokenTypes.DOC_URL)) {
      @NlsSafe String linkValue = childNode.getText();
      // The URL text is used both as the link target and as the visible text.
      buf.append(HtmlChunk.link(linkValue, linkValue));
      return true;
    } else if (currType == PhpDocElementTypes.phpDocTagValue) {
      // Walks the value's children. Code sections are delegated, and a "{" followed by an inline
      // tag is replaced by the tag's rendering, with the tag's closing brace skipped. Any other
      // child's characters are appended unchanged.
      PsiElement valueChild = element.getFirstChild();
      while (valueChild != null) {
        valueChild = PhpDocCodeUtil.getNextSiblingAfterCodeSection(valueChild, buf);
        if (valueChild == null) {
          break;
        }

        PsiElement next = valueChild.getNextSibling();
        if (PhpPsiUtil.isOfType(valueChild, PhpDocTokenTypes.DOC_LBRACE) && next instanceof PhpDocTag &&
            PhpDocTagImpl.isInline(((PhpDocTag)next))) {
          appendInlineTag(buf, (PhpDocTag)next, isRenderedDocGeneration);
          valueChild = getNextSiblingIgnoringInlineDocTagRBrace(next);
          continue;
        }

        buf.append(valueChild.getNode().getChars());
        valueChild = valueChild.getNextSibling();
      }
      return true;
    }

    if (currType != PhpDocTokenTypes.DOC_LEADING_ASTERISK && currType != PhpDocTokenTypes.DOC_COMMENT_START) {
      @NlsSafe String elementText = element.getText();
      // For whitespace that contains a newline, only the text up to the last newline is kept. This
      // drops the indentation before the next line's asterisk; for example, "\n     " becomes
      // "\n".
      if (childNode.getPsi() instanceof PsiWhiteSpace && childNode.textContains('\n')) {
        int lastEolPos = elementText.lastIndexOf('\n');
        if (lastEolPos >= 0) {
          elementText = elementText.substring(0, lastEolPos + 1);
        }
      }
      buf.append(elementText);
    }

    return true;
  }

  /**
   * Reads the tag name from the DOC_TAG_NAME child. References are added to the text, each
   * followed by a space, and the characters of the tag value are added as they are. Without a node
   * or a tag name, the raw tag text is written underlined in red via markAsError.
   */
  private static void appendInlineTag(StringBuilder buf, PhpDocTag tagElement, boolean isRenderedDocGeneration) {
    ASTNode node = tagElement.getNode();
    if (node != null) {
      String tagName = null;
      StringBuilder textBuf = new StringBuilder();
      for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (child.getElementType() == PhpDocTokenTypes.DOC_TAG_NAME) {
          tagName = child.getText();
        } else if (child.getElementType() == PhpDocElementTypes.phpDocRef) {
          textBuf.append(child.getText());
          textBuf.append(" ");
        } else if (child.getElementType() == PhpDocElementTypes.phpDocTagValue) {
          ASTNode valueChild = child.getFirstChildNode();
          while (valueChild != null) {
            textBuf.append(valueChild.getText());
            valueChild = valueChild.getTreeNext();
          }
        }
      }
      if (tagName != null) {
        appendInlineTag(buf, tagName, textBuf.toString(), tagElement, isRenderedDocGeneration);
        return;
      }
    }
    buf.append(markAsError(tagElement.getText()));
  }

  private static void appendInlineTag(@NotNull final StringBuilder outBuf, @NotNull final String tagName, @NotNull @NlsSafe final String tagValue, @NotNull final PhpDocTag tag,
                                      boolean isRenderedDocGeneration) {
    if ("@link".equals(tagName) || "@see".equals(tagName)) {
      // The first space-separated chunk is the target. The description is the value with every
      // occurrence of the target removed and then trimmed. For example, "Foo::bar() the bar
      // method" links to Foo::bar() with the text "the bar method".
      String[] chunks = tagValue.split(" ");
      if (chunks.length > 0) {
        String linkValue = chunks[0].trim();
        String linkDesc = tagValue.replace(linkValue, "").trim();
        String target;
        if (linkValue.startsWith("http://") || linkValue.startsWith("https://")) {
          target = linkValue;
        } else {
          // Only for rendered docs: a target that unresolvedLink rejects is written as styled
          // identifier text with no link.
          if (isRenderedDocGeneration) {
            boolean unresolvedLink = unresolvedLink(linkValue, tag.getContext());
            if (unresolvedLink) {
              QuickDocHighlightingHelper.appendStyledSignatureFragment(outBuf, linkValue, PhpHighlightingData.DOC_IDENTIFIER);
              return;
            }
          }
          target = "psi_element://" + linkValue;
        }
        // The link text falls back to the target itself when there is no description.
        outBuf.append(HtmlChunk.link(target, linkDesc.isEmpty() ? linkValue : linkDesc));
      }
    } else if ("@inheritDoc".equalsIgnoreCase(tagName)) {
      // The match ignores case, and the name is written as it appears in the comment.
      outBuf.append(tagName);
    } else if ("@code".equals(tagName)) {
      PhpDocCodeUtil.appendCodeSnippet(tagValue, outBuf, tag.getProject(), true);
    }
  }

  /**
   * Wraps the text unchanged in a red underline element.
   */
  private static String markAsError(String text) {
    return "<u color='red'>" + text + "</u>";
  }

  /**
   * Builds a highlighted HTML signature by walking the element's direct children. It stops at a
   * group statement, a "{" or a ":", so bodies and anything from the colon onward are not
   * included. Identifiers become the styled element name, extends/implements lists become links,
   * and parameters and attributes get their own layout. Other tokens are escaped by prepareText
   * and styled as keywords or parentheses, or appended as plain text.
   */
  public static String extractDefinition(PhpNamedElement psiElement, boolean isGenerationForRenderedDoc) {
    StringBuilder buf = new StringBuilder();

    PsiElement child = psiElement.getFirstChild();

    // A member declared by an @method tag is prefixed with "@method" plus a non-breaking space,
    // except when generating rendered docs.
    if ((psiElement instanceof PhpDocMethod) && !isGenerationForRenderedDoc) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, "@method", PhpHighlightingData.DOC_COMMENT);
      buf.append(HtmlChunk.nbsp());
    }

    // When attributes exist, the doc comment child is skipped in the walk, so its text does not
    // appear in the signature.
    boolean hasAttribute = psiElement instanceof PhpAttributesOwner && !((PhpAttributesOwner)psiElement).getAttributes().isEmpty();

    while (child != null) {
      ASTNode node = child.getNode();
      if (node != null && (PhpElementTypes.ANY_GROUP_STATEMENT.contains(node.getElementType()) || node.getElementType() == PhpTokenTypes.chLBRACE || node.getElementType() == PhpTokenTypes.opCOLON)) {
        break;
      }

      // An identifier is replaced by the element's name, styled as a function or a class. For any
      // other element type it contributes nothing.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.IDENTIFIER)) {
        final String name = psiElement.getName();
        if (psiElement instanceof Function) {
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, name, PhpHighlightingData.FUNCTION);
        } else if (psiElement instanceof PhpClass) {
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, name, PhpHighlightingData.CLASS);
        }
      } else if (child instanceof ExtendsList || child instanceof ImplementsList) {
        // Each referenced class is written as a link to its FQN followed by ", ", and the final
        // separator is removed afterwards. An empty list writes nothing, not even the keyword.
        List<ClassReference> elements =
          child instanceof ExtendsList ? ((ExtendsList)child).getReferenceElements() : ((ImplementsList)child).getReferenceElements();
        if (!elements.isEmpty()) {
          QuickDocHighlightingHelper
            .appendStyledSignatureFragment(buf, child instanceof ExtendsList ? "extends " : "implements ", PhpHighlightingData.KEYWORD);
          for (ClassReference element : elements) {
            PhpNamedElementDocSource.appendLink(buf, element.getFQN(), true);
            buf.append(", ");
          }
          buf.setLength(buf.length() - 2); //delete last ', '
        }
      } else if (child instanceof ParameterList) {
        PsiElement[] parameters = ((ParameterList)child).getParameters();
        // An @method signature keeps its parameter list inline, with separators escaped. For a
        // real function, each parameter goes on its own line, indented by the file's indent size,
        // with a leading and a trailing <br>. An empty parameter list adds nothing here; the
        // parentheses come from the surrounding tokens.
        if (psiElement instanceof PhpDocMethod) {
          PsiElement parameterListChild = child.getFirstChild();
          while (parameterListChild != null) {
            if (parameterListChild instanceof Parameter) {
              PhpFunctionDocSource.appendParameterSignature((Parameter)parameterListChild, buf, true, isGenerationForRenderedDoc);
            } else {
              buf.append(prepareText(parameterListChild.getText()));
            }
            parameterListChild = parameterListChild.getNextSibling();
          }
        } else if (parameters.length > 0) {
          // one parameter per line
          buf.append("<br>");
          for (PsiElement parameter : parameters) {
            if (parameter instanceof Parameter) {
              buf.append(StringUtil.repeatSymbol(' ', CodeStyle.getIndentSize(psiElement.getContainingFile())));
              PhpFunctionDocSource.appendParameterSignature((Parameter)parameter, buf, false, isGenerationForRenderedDoc);
              // The comma is added unless this parameter is the same object as the array's last
              // element.
              if (parameters[parameters.length - 1] != parameter) {
                QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, ",", PhpHighlightingData.COMMA);
                buf.append("<br>");
              }
            }
          }
          buf.append("<br>");
        }
      } else if (child instanceof PhpAttributesList) {
        // Attributes are rendered into a separate buffer, so the following <br> is added only when
        // at least one non-internal attribute produced output.
        StringBuilder attributes = new StringBuilder();
        appendAttributeListDoc(attributes, (PhpAttributesList)child);
        if (!attributes.isEmpty()) {
          attributes.append("<br>");
          buf.append(attributes);
        }
      } else if (child instanceof PsiWhiteSpace && skipWhiteSpace(child)) {
        //do nothing
      }
      else if (!(hasAttribute && child instanceof PhpDocComment)) {
        // Any remaining child text is escaped by prepareText. Keywords and modifier lists get
        // keyword style, parentheses get their own style, semicolons are dropped, and everything
        // else is appended as it is.
        @NlsSafe String text = prepareText(child.getText());
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsKEYWORDS) || (child instanceof PhpModifierList)) {
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, text, PhpHighlightingData.KEYWORD);
        }
        else if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsPARENTHESES)) {
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, text, PhpHighlightingData.PARENTHESES);
        }
        else if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opSEMICOLON)) {
          //do nothing
        }
        else {
          buf.append(text);
        }
      }

      child = child.getNextSibling();
    }

    return buf.toString().trim();
  }

  /**
   * True when the whitespace has a ParameterList on either side or follows a PhpAttributesList.
   * Neighbours are found with whitespace skipped, so such whitespace is not shown in the
   * signature.
   */
  public static boolean skipWhiteSpace(PsiElement child) {
    PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
    PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(child, true);
    return next instanceof ParameterList || (prev instanceof ParameterList)
           || prev instanceof PhpAttributesList;
  }

  /**
   * Renders the attributes that are not internal as "#[A, B(args)] ", with each name linked by FQN
   * and each argument rendered through getDefaultValue. Attributes whose FQN is null are skipped.
   * When no attribute is left after filtering, nothing is written.
   */
  public static void appendAttributeListDoc(StringBuilder buf, PhpAttributesList child) {
    var attributes = (Collection<PhpAttribute>)ContainerUtil.filter(child.getAttributes(), attribute -> !isInternalAtribute(attribute));
    if (!attributes.isEmpty()) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf,"#[", PhpHighlightingData.ATTRIBUTE);
      for (PhpAttribute attribute : attributes) {
        var fqn = attribute.getFQN();
        if (fqn == null) continue;
        PhpNamedElementDocSource.appendAttributeLink(buf, fqn, true);
        var parameters = attribute.getParameters();
        if (parameters.length > 0) {
          buf.append("(");
          buf.append(StringUtil.join(parameters, PhpDocUtil::getDefaultValue, ", "));
          buf.append(")");
        }
        buf.append(", ");
      }
      // Drops the last ", " before the closing bracket.
      buf.setLength(buf.length() - 2);
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf,"] ", PhpHighlightingData.ATTRIBUTE);
    }
  }

  /**
   * Renders an expression as highlighted HTML, recursing through nested parts. Parenthesized
   * expressions are handled before the null check, so an empty extraction yields "()". Elements
   * that are not expressions delegate to their first child. Strings are HTML-escaped, and numbers,
   * arrays, references and binary expressions each get their own renderer. Anything else is styled
   * as an identifier.
   */
  static public String getDefaultValue(@Nullable PsiElement element) {
    StringBuilder buf = new StringBuilder();
    if (element instanceof ParenthesizedExpression parenthesizedExpression) {
      return "(" + getDefaultValue(parenthesizedExpression.extract()) + ")";
    }
    if (element == null) {
      return "";
    }
    else if (!(element instanceof PhpExpression)) {
      return getDefaultValue(element.getFirstChild());
    }
    else if (element instanceof StringLiteralExpression) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, XmlStringUtil.escapeString(element.getText()), PhpHighlightingData.STRING);
    }
    else if (PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, element.getText(), PhpHighlightingData.NUMBER);
    }
    else if (element instanceof ArrayCreationExpression arrayCreation) {
      appendArrayCreation(arrayCreation, buf);
    }
    else if (element instanceof PhpReference) {
      appendReference((PhpReference)element, buf);
    }
    else if (element instanceof BinaryExpression) {
      appendBinaryExpression((BinaryExpression)element, buf);
    }
    else {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, element.getText(), PhpHighlightingData.IDENTIFIER);
    }
    return buf.toString();
  }

  private static void appendReference(@NotNull PhpReference reference, @NotNull StringBuilder buf) {
    // Builds the link text in a separate builder: the class part and "::" or "->", then the styled
    // name. Names whose full text is a primitive type, such as null, get primitive-type styling;
    // the others get constant styling.
    String refText = reference.getText();
    // references like Foo::BAR->value
    boolean enumValueRef = refText.contains("::") && refText.contains("->");
    StringBuilder builder = new StringBuilder();
    String classRefText = "";
    if (reference instanceof MemberReference memberReference) {
      PsiElement classRef = memberReference.getClassReference();
      if (classRef != null) {
        classRefText = classRef.getText();
        builder.append(classRefText).append(memberReference.isStatic() ? "::" : "->");
      }
    }
    // Field references get a "$" prefix. Enum value references such as Foo::BAR->value do not, so
    // that one shows as "Foo::BAR->value" and not "$value".
    String name = (reference instanceof FieldReference && !enumValueRef) ? "$" + reference.getName() : reference.getName();
    QuickDocHighlightingHelper
      .appendStyledSignatureFragment(builder, name,
                                     PhpType.isPrimitiveType(refText) ? PhpHighlightingData.PRIMITIVE_TYPE_HINT : PhpHighlightingData.CONSTANT);
    // The link targets the reference's full text, except for enum value references, which link to
    // the class text, for example "Foo".
    PhpNamedElementDocSource.appendLink(buf, enumValueRef ? classRefText : refText, builder.toString(), true);
  }

  /**
   * Writes "[" and each child, as "key => value" for hash elements, followed by ", ", and then
   * removes the last separator. The buffer passed in from getDefaultValue is fresh, so an empty
   * array leaves only "[" (length one), nothing is removed, and the result is "[]". For [1, 'a' =>
   * 2] the result is "[1, 'a' => 2]", with styled parts.
   */
  private static void appendArrayCreation(@NotNull ArrayCreationExpression arrayCreation, @NotNull StringBuilder buf) {
    buf.append("[");
    for (PsiElement child : arrayCreation.getChildren()) {
      if (child instanceof ArrayHashElement hashElement) {
        buf.append(getDefaultValue(hashElement.getKey()))
          .append(" => ")
          .append(getDefaultValue(hashElement.getValue()));
      }
      else {
        buf.append(getDefaultValue(child));
      }
      buf.append(", ");
    }
    if (buf.length() >= 2) {
      buf.setLength(buf.length() - 2);
    }
    buf.append("]");
  }

  /**
   * Renders "left op right" with the operator HTML-escaped, so "<<" is shown as "&lt;&lt;". A
   * missing operation leaves the two operands side by side with no spaces.
   */
  private static void appendBinaryExpression(@NotNull BinaryExpression binaryExpression, @NotNull StringBuilder buf) {
    buf.append(getDefaultValue(binaryExpression.getLeftOperand()));
    PsiElement operation = binaryExpression.getOperation();
    if (operation != null) {
      buf.append(" ")
         .append(XmlStringUtil.escapeString(operation.getText()))
         .append(" ");
    }
    buf.append(getDefaultValue(binaryExpression.getRightOperand()));
  }

  /**
   * Attributes whose FQN starts with \JetBrains\PhpStorm\Internal\ are hidden from rendered
   * attribute lists.
   */
  public static boolean isInternalAtribute(@NotNull PhpAttribute attribute) {
    return isInternalAttributeFQN(attribute.getFQN());
  }

  public static boolean isInternalAttributeFQN(@Nullable String fqn) {
    // A null FQN is treated as empty, so it is never internal.
    return StringUtil.startsWith(StringUtil.notNullize(fqn), "\\JetBrains\\PhpStorm\\Internal\\");
  }

  /**
   * Escapes script tags and collapses each newline, blank-only run and newline sequence into one
   * <br>. It then escapes any "<" that cannot start an HTML tag. Other markup passes through.
   */
  public static String prepareText(String text) {
    String result = (text).replace("<script", "&lt;script").replace("</script>", "&lt;/script&gt;");
    result = result.replaceAll("\n\\s*\n", "<br>"); // replacing xxx\n\nyyy into xxx<br>yyy
    // A "<" not followed by a letter or "/", or at the end of text, is escaped. For example "a <
    // b" becomes "a &lt; b" while "<b>" is kept.
    result = result.replaceAll("<([^a-zA-Z/]|$)", "&lt;$1"); // '<' should be escaped from being parsed as open html tag
    return result;
  }

  /**
   * Converts Markdown to HTML and strips one leading "<p>", so the result can follow other inline
   * text such as the type written by getTagInfo.
   */
  public static String convertFromMarkdown(@NotNull Project project, @NotNull @NlsSafe String text) {
    return StringUtil.trimStart(DocMarkdownToHtmlConverter.convert(project, text), "<p>");
  }

  /**
   * Extract param name from doc tag of form &lt;[@param type $var desc]|[@param $var desc]|[@param desc $var]&gt;
   * or from function parameters (if it is such standalone doc tag) of form &lt;[@param $var]&gt;
   * @return name or null if cannot find
   */
  @Nullable
  public static String getParamName(@NotNull PhpDocTag docTag, @NotNull Function function) {
    // Only tags whose first child reads exactly "@param" are considered; anything else yields
    // null.
    PsiElement tagName = docTag.getFirstChild();
    if (tagName == null || !("@param".equals(tagName.getText()))) return null;

    PsiElement nextElement = tagName;
    // The first child whose text starts with "$", "&$" or "...$" supplies the name.
    while (nextElement != null) {
      String paramName = getParamName(nextElement);
      if (paramName != null) return paramName;
      nextElement = nextElement.getNextSibling();
    }

    // Fallback for a tag with no variable child: the next PSI sibling, after at most one
    // whitespace, counts only when its text equals one of the function's parameter names exactly.
    nextElement = docTag.getNextPsiSibling();
    if (nextElement instanceof PsiWhiteSpace) {
      nextElement = nextElement.getNextSibling();
    }

    if (nextElement != null) {
      String candidateName = nextElement.getText();
      for (Parameter parameter : function.getParameters()) {
        if (candidateName.equals(parameter.getName())) {
          return candidateName;
        }
      }
    }
    return null;
  }

  /**
   * Strips one of the prefixes "$", "&$" or "...$" and cuts a trailing ",..." when it does not
   * start the name. For example, "...$args" gives "args" and "$items,..." gives "items". Text with
   * no such prefix gives null.
   */
  @Nullable
  private static String getParamName(PsiElement element) {
    String text = element.getText();
    if (StringUtil.startsWithChar(text, '$')) {
      text = text.substring(1);
    }
    else if (text.startsWith("&$")) {
      text = text.substring(2);
    }
    else if (text.startsWith("...$")) {
      text = text.substring(4);
    }
    else {
      return null;
    }

    int pos = text.indexOf(",...");
    if (pos > 0) {     // special case for param names ending with ",..."
      text = text.substring(0, pos);
    }

    return text;
  }

  /**
   * Extract all param's types from doc tag of form [@param type $var desc]|[@param $var desc]
   * @return all param's types
   */
  public static String @NotNull [] getRawParamTypeStrings(@NotNull PhpDocTag docTag, @NotNull Function function) {
    // The tag-name check, the lookup of the name, and the single whitespace skip all mirror
    // getParamName, so both methods agree on which element is the variable.
    PsiElement tagName = docTag.getFirstChild();
    List<String> typeStrings = new ArrayList<>();
    if (tagName != null && "@param".equals(tagName.getText())) {
      String paramName = getParamName(docTag, function);
      PsiElement nextElement = tagName.getNextSibling();

      if (nextElement instanceof PsiWhiteSpace) {
        nextElement = nextElement.getNextSibling();
      }
      if (nextElement != null) {
        String text = nextElement.getText();
        // The first token counts as a type unless it is a variable ("$" or "&$") or the parameter
        // name found above. Later types are taken one after each pipe, with whitespace allowed
        // around the pipe. For example, a sibling run of int, |, null, $x yields int and null and
        // stops at $x.
        if (!(StringUtil.startsWithChar(text, '$') || text.startsWith("&$")) && (paramName == null || !paramName.equals(text))) {
          typeStrings.add(text);
          // now collect rest of them (if any)
          nextElement = nextElement.getNextSibling();
          boolean typeExpected = false;
          while (nextElement != null) {
            final IElementType currType = nextElement.getNode().getElementType();
            if (currType == PhpDocTokenTypes.DOC_PIPE) {
              typeExpected = true;
            }
            else if (!(nextElement instanceof PsiWhiteSpace)) {
              if (typeExpected) {
                typeStrings.add(nextElement.getText());
                typeExpected = false;
              }
              else {
                break;
              }
            }
            nextElement = nextElement.getNextSibling();
          }
        }
      }
    }
    // A tag without type text falls back to a single "mixed", so the returned array is never
    // empty.
    if (typeStrings.isEmpty()) {
      typeStrings.add("mixed");
    }
    return ArrayUtilRt.toStringArray(typeStrings);
  }

  public static PhpType getParamType(@NotNull PhpDocTag docTag, @NotNull Function function) {
    // Param tags that contain a "$" use the tag's resolved global type when it is not empty.
    if (docTag instanceof PhpDocParamTag && docTag.textContains('$')) {
      PhpType docType = docTag.getGlobalType();
      if (!docType.isEmpty()) {
        return docType;
      }
    }

    // otherwise build the type from the raw type strings of the tag
    String[] typeStrings = getRawParamTypeStrings(docTag, function);
    final PhpType paramType = new PhpType();

    // Each raw string is normalized by getTypeString before it is added to the union.
    for (String typeString : typeStrings) {
      paramType.add(getTypeString(typeString, function));
    }

    return paramType;
  }

  /**
   * Returns $this, self and static unchanged. Primitive and plural-primitive names, and those
   * PhpType counts as resource or number, get a leading backslash; for example, "int" becomes
   * "\int" and "\int" stays as it is. Every other name is resolved against the namespace of the
   * given element.
   */
  public static String getTypeString(@NotNull final String text, @NotNull final PhpPsiElement element) {
    String typeString = text;
    if ("$this".equals(text)) {
      return text;
    }
    if ("self".equals(text)) {
      return text;
    }
    if ("static".equals(text)) {
      return text;
    }
    if (!PhpType.isPrimitiveType(typeString) && !PhpType.isPluralPrimitiveType(typeString) && !PhpType.isResourceOrNumberType(typeString)) {
      typeString = PhpReferenceImpl.findNamespaceName(typeString, element);
    }
    else if (!StringUtil.startsWithChar(typeString, '\\')) {
      typeString = '\\' + typeString; // normalize fq primitive types
    }
    return typeString;
  }

  @NotNull
  public static String getParamTagValue(final PhpDocTag paramTag, final Function function) {
    PsiElement childElement = paramTag.getFirstChild();
    if (childElement != null && "@param".equals(childElement.getText())) {
      String afterString = getParamName(paramTag, function);
      String prefixedString = afterString != null ? ("$" + afterString) : null;
      if (afterString == null) {
        String[] typeStrings = getRawParamTypeStrings(paramTag, function);
        afterString = typeStrings[typeStrings.length-1]; // last of several type strings
      }

      StringBuilder result = new StringBuilder();
      boolean isCollecting = false;
      while (childElement != null) {
        final String elementText = childElement.getText();
        if (isCollecting) {
          result.append(elementText); // everything after the param name or type
        }

        // Matching is by exact child text. The first match starts the collection, and it is never
        // stopped afterwards.
        if (elementText.equals(afterString) || elementText.equals(prefixedString)) {
          isCollecting = true; // start reading. aka documentation string after "$var".
        }

        childElement = childElement.getNextSibling();
      }

      return result.toString().trim();
    }

    return "";
  }

  /**
   * True for a tag that starts a line, with only optional whitespace after the leading asterisk.
   * Its name must also be in ALL_TAGS_SET, or be followed by nothing, a type, a variable, a
   * reference, or a value that is empty or starts with an identifier or text token. Inline tags,
   * which follow "{", are never simple.
   */
  public static boolean isSimpleTag(final PsiElement element) {
    if (!(element instanceof PhpDocTag)) {
      return false;
    }
    PsiElement prev = element.getPrevSibling();

    if (prev instanceof PsiWhiteSpace) {
      prev = prev.getPrevSibling();
    }

    final IElementType prevType = PsiUtilCore.getElementType(prev);
    if (prevType == PhpDocTokenTypes.DOC_LEADING_ASTERISK || prevType == PhpDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK) {
      PsiElement child = element.getFirstChild();

      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }

      if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_TAG_NAME)) {
        if (ALL_TAGS_SET.contains(child.getText())) {
          return true;
        }

        child = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
        if (child == null) {
          return true;
        }

        final IElementType childType = child.getNode().getElementType();
        if (childType == PhpDocElementTypes.phpDocType || childType == PhpDocElementTypes.phpDocVariable || childType == PhpDocElementTypes.phpDocRef) {
          return true;
        }

        //explicit free text
        if (childType == PhpDocElementTypes.phpDocTagValue) {
          child = child.getFirstChild();
          // An empty value counts as simple, as does one beginning with an identifier or a text
          // token.
          if (child == null || PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER) || PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_TEXT)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  //This method goes all the way till top level and tries to find phpDocAttributeList or PhpDocComment before it
  public static boolean isInsidePhpDocAttributeList(@NotNull PsiElement element) {
    // The walk starts at the parent, so the element itself is not checked, and it stops at the
    // enclosing file or doc comment.
    PsiElement parent = element.getParent();
    while (parent != null && !(parent instanceof PsiFile) && !(parent instanceof PhpDocComment)) {
      if (PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocAttributeList)) return true;
      parent = parent.getParent();
    }
    return false;
  }

  public static boolean isDocVarType(@Nullable String tagName) {
    return VAR_TAG.equals(tagName) || GLOBAL_TAG.equals(tagName) || TYPE_TAG.equals(tagName);
  }

  @NotNull
  public static String getTypePresentation(@NotNull Project project, @NotNull PhpType phpType, @Nullable PhpPsiElement scope) {
    // Same as the four-argument form without a declaration to take the order from.
    return getTypePresentation(project, phpType, scope, null);
  }

  @NotNull
  public static String getTypePresentation(@NotNull Project project, @NotNull PhpType phpType, @Nullable PhpPsiElement scope, @Nullable PhpTypeDeclaration sortBy) {
    // Code style settings are read only when a scope is given; without one, null placement is not
    // enforced and names stay fully qualified.
    PhpCodeStyleSettings codeStyleSettings = scope != null ? CodeStyle.getCustomSettings(scope.getContainingFile(), PhpCodeStyleSettings.class) : null;
    var comparator = docTypesComparator(sortBy, codeStyleSettings);
    return toQualifiedPresentation(phpType.global(project), scope, codeStyleSettings, comparator);
  }

  /**
   * Orders type strings first by the configured null position, when settings exist. Ties then fall
   * back to the order in the given declaration, or to case-insensitive order when there is none.
   */
  public static Comparator<String> docTypesComparator(@Nullable PhpTypeDeclaration sortBy,
                                                      @Nullable PhpCodeStyleSettings codeStyleSettings) {
    Comparator<String> nullOrder = codeStyleSettings != null ? nullOrderSettingsComparator(codeStyleSettings) : null;
    var originalOrder = sortBy != null
                        ? typeDeclarationComparator(sortBy)
                        : String.CASE_INSENSITIVE_ORDER;
    return nullOrder == null ? originalOrder : nullOrder.thenComparing(originalOrder);
  }

  /**
   * DONT_FORCE returns a comparator that treats all pairs as equal, so only the secondary ordering
   * applies. Otherwise "\null" (in any case) sorts first for IN_THE_BEGINNING and last for any
   * other setting.
   */
  private static Comparator<String> nullOrderSettingsComparator(@NotNull PhpCodeStyleSettings settings) {
    if (settings.NULL_TYPE_POSITION == PhpCodeStyleSettings.PhpDocNullPosition.DONT_FORCE) {
      return (a1, a2) -> 0;
    }
    return (o1, o2) -> {
      if ("\\null".equalsIgnoreCase(o1)) {
        return settings.NULL_TYPE_POSITION == PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_BEGINNING ? -1 : 1;
      }
      if ("\\null".equalsIgnoreCase(o2)) {
        return settings.NULL_TYPE_POSITION == PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_BEGINNING ? 1 : -1;
      }
      return 0;
    };
  }

  /**
   * Ranks each type by the position of its first global type in the declaration's class
   * references. Types not in the declaration sort after those that are, and ties are broken
   * case-insensitively. For example, with references \B then \A, the order is \B, \A, then any
   * other type such as \C.
   */
  private static Comparator<String> typeDeclarationComparator(@NotNull PhpTypeDeclaration element) {
    List<String> references = ContainerUtil.map(element.getClassReferences(), c -> c.getDeclaredType().global(c.getProject())
      .getTypes().iterator()
      .next());
    return (o1, o2) -> {
      int i1 = references.indexOf(o1);
      int i2 = references.indexOf(o2);
      if (i1 == i2) return String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
      if (i1 < 0) return +1;
      if (i2 < 0) return -1;
      return Integer.compare(i1, i2);
    };
  }

  @NotNull
  public static PhpType getReturnType(@NotNull Function function) {
    // Uses the declared type when it is not empty, else the inferred one, resolved globally. When
    // that resolved type has only unknown parts but the unresolved type was not empty, mixed is
    // returned instead of an empty type.
    PhpType type = getDeclaredOrInferredType(function);
    PhpType globalInferredType = type.global(function.getProject());
    return globalInferredType.filterUnknown().isEmpty() && !type.isEmpty() ? PhpType.MIXED : globalInferredType;
  }

  /**
   * When the default value is a constant reference whose type does not intersect the parameter's
   * type, that type is added. For example, "int $x = null" gives int|null.
   */
  public static PhpType getParameterType(@NotNull Parameter parameter) {
    PhpType declaredOrInferredType = getDeclaredOrInferredType(parameter).global(parameter.getProject());
    ConstantReference defaultValue = ObjectUtils.tryCast(parameter.getDefaultValue(), ConstantReference.class);
    return defaultValue != null && !PhpType.intersects(defaultValue.getType(), declaredOrInferredType) ?
           PhpType.or(declaredOrInferredType, defaultValue.getType()) : declaredOrInferredType;
  }

  private static PhpType getDeclaredOrInferredType(@NotNull PhpTypedElement e) {
    PhpType declaredType = e.getDeclaredType();
    return !declaredType.isEmpty() ? declaredType : e.getInferredType();
  }

  /**
   * Collects tags of the given name from the function's own doc comment. For methods it then
   * visits super methods, as long as each visited comment has an inheritDoc tag or the visited
   * member has no comment.
   */
  @NotNull
  public static List<PhpDocTag> collectTagsConsideringInheritance(@NotNull Function function, @NotNull String tagName) {
    List<PhpDocTag> tags = new SmartList<>();
    if (processFunction(function, tagName, tags) && function instanceof Method) {
      PhpClassHierarchyUtils.processSuperMethods((Method)function, (classMember, subClass, baseClass) -> processFunction(classMember, tagName, tags));
    }

    return tags;
  }

  private static boolean processFunction(@NotNull Function function, @NotNull String name, @NotNull List<PhpDocTag> tags) {

    if (!(function instanceof PhpDocMethod)) {
      PhpDocComment comment = function.getDocComment();
      if (comment != null) {
        tags.addAll(Arrays.asList(comment.getTagElementsByName(name)));
        if (!comment.hasInheritDocTag()) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Cache key for hasOnlyNoInspectionTag's per-comment result.
   */
  private static final Key<PhpPsiElementImpl.StubBuildCachedValue<Boolean>> NO_INSPECTION_TAG_STUB_BUILDING_KEY =
    Key.create("php.stub.no.inspection.tag");

  public static boolean hasOnlyNoInspectionTag(@NotNull PhpDocComment comment) {
    return PhpPsiElementImpl.getCachedValueStubBuildOptimized(
      comment, NO_INSPECTION_TAG_STUB_BUILDING_KEY,
      () -> CachedValueProvider.Result.createSingleDependency(hasOnlyTagWithName(comment, NOINSPECTION), comment));
  }

  public static TodoItem[] getToDoItems(@NotNull Project project, @NotNull PsiFile file) {
    return CachedValuesManager.getCachedValue(
      file, () -> CachedValueProvider.Result.createSingleDependency(PsiTodoSearchHelper.getInstance(project).findTodoItemsLight(file), file)
    );
  }

  public static boolean hasOnlyTagWithName(@NotNull PhpDocComment comment, String tagName) {
    List<PhpDocTag> tags = PhpPsiUtil.getChildren(comment, PhpDocTag.INSTANCEOF);
    if (tags.size() != 1) {
      return false;
    }
    final PhpDocTag tag = ContainerUtil.getFirstItem(tags);
    if (tag == null || !tagName.equalsIgnoreCase(tag.getName())) {
      return false;
    }
    for (PsiElement child = comment.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!(child instanceof PsiWhiteSpace) && !(child instanceof PhpDocTag) && !PhpPsiUtil.isOfType(child, ALLOWED_PHP_DOC_TOKENS)) {
        return false;
      }
    }
    return true;
  }

  @NotNull
  private static String toQualifiedPresentation(@NotNull PhpType phpType, @Nullable PhpPsiElement scope, PhpCodeStyleSettings codeStyleSettings,
                                                @Nullable Comparator<String> comparator) {
    // Starts from PhpType's own sorted order, which is used as it is when no comparator is given.
    Set<String> types = phpType.getTypesSorted();
    if (comparator != null) {
      // The TreeSet keeps only one of any strings the comparator calls equal, so the comparator
      // also decides which duplicates remain.
      Set<String> sortedTypes = new TreeSet<>(comparator);
      sortedTypes.addAll(types);
      types = sortedTypes;
    }
    final StringBuilder typeBuilder = new StringBuilder();
    boolean flag = false;
    for (String type : types) {
      // Entries starting with "?" are skipped, and separators are added only between written
      // entries.
      if (type.startsWith("?")) continue;
      if (flag) typeBuilder.append("|"); else flag = true;
      String normalizedType = PhpType.toString(type);
      // An intersection type is parenthesized only when the union has more than one member, giving
      // for example "(A&B)|null" while a lone "A&B" stays bare.
      boolean wrap = PhpType.isIntersectionType(type) && types.size() > 1;
      // Fully qualified names are shortened against the scope unless PHPDOC_USE_FQCN is set. The
      // settings come from that same scope in getTypePresentation, so they are present whenever a
      // scope is.
      if (scope != null && !codeStyleSettings.PHPDOC_USE_FQCN && PhpLangUtil.isFqn(normalizedType)) {
        typeBuilder.append(wrapGroupingTypes(
          PhpCodeInsightUtil.createQualifiedName(scope, normalizedType, true, true),
          wrap));
      } else {
        typeBuilder.append(wrapGroupingTypes(normalizedType, wrap));
      }
    }
    return typeBuilder.toString();
  }

  private static String wrapGroupingTypes(String normalizedType, boolean shouldWrap) {
    if (shouldWrap) {
      normalizedType = "(" + normalizedType + ")";
    }
    return normalizedType;
  }

  /**
   * Cache key for the per-comment map from tag name to tags, used by getTagsByName.
   */
  private static final Key<PhpPsiElementImpl.StubBuildCachedValue<MultiMap<String, PhpDocTag>>>
    GET_TAGS_BY_NAME_STUB_BUILDING_KEY = Key.create("php.stub.get.tags.by.name");

  /**
   * Looks the name up in the cached map, so the match is exact on the string returned by each
   * tag's getName.
   */
  public static boolean hasDocTagWithName(@NotNull PhpDocComment docComment, @NotNull String tagName) {
    return !getTagsByName(docComment).get(tagName).isEmpty();
  }

  /**
   * When any requested name is null, every tag of the comment is passed to the consumer. Otherwise
   * the tags are passed name by name in argument order, so a repeated name processes its tags
   * twice. With no names at all, nothing is processed.
   */
  public static void processTagElementsByNames(@NotNull PhpDocComment comment, @NotNull Consumer<? super PhpDocTag> consumer,
                                               String... tagNames) {
    MultiMap<String, PhpDocTag> tagsByName = getTagsByName(comment);
    Stream<PhpDocTag> tagsToProcess =
      ContainerUtil.exists(tagNames, t -> t == null) ? tagsByName.values().stream() : Arrays.stream(tagNames).flatMap(t -> tagsByName
        .get(t).stream());
    tagsToProcess.forEach(consumer);
  }

  /**
   * Builds a name-to-tags map from every tag of the comment and caches it on the comment until the
   * comment changes.
   */
  private static MultiMap<String, PhpDocTag> getTagsByName(@NotNull PhpDocComment comment) {
    return PhpPsiElementImpl.getCachedValueStubBuildOptimized(
      comment, GET_TAGS_BY_NAME_STUB_BUILDING_KEY, () -> {
        MultiMap<String, PhpDocTag> res = MultiMap.create();
        processTagElementsByPredicate(comment, t -> res.putValue(t.getName(), t), t -> true);
        return CachedValueProvider.Result.createSingleDependency(res, comment);
      });
  }

  public static void processTagElementsByPredicate(@NotNull PhpDocComment comment,
                                                   @NotNull Consumer<? super PhpDocTag> consumer,
                                                   @NotNull Predicate<? super PhpDocTag> predicate) {
    // Tags come from the green stub when one is loaded, so the AST need not be loaded. Otherwise
    // they are the comment's direct PhpDocTag children. Both lists are cached on the comment and
    // depend on it.
    PhpDocCommentStub stub = comment instanceof PhpDocCommentImpl ? ((PhpDocCommentImpl)comment).getGreenStub() : null;
    List<PhpDocTag> value = stub != null
                            ? CachedValuesManager.getCachedValue(comment, () ->
                              CachedValueProvider.Result.createSingleDependency(getDocTagsFromStubs(((PhpDocCommentImpl)comment).getGreenStub()),
                                                                                comment))
                            : CachedValuesManager.getCachedValue(comment, () ->
                              CachedValueProvider.Result.createSingleDependency(getDocTagsFromAST(comment), comment));
    for (PhpDocTag tag : value) {
      // Checking for cancellation on each tag lets long tag lists stop promptly when the current
      // operation is cancelled.
      ProgressManager.checkCanceled();
      if (predicate.test(tag)) {
        consumer.accept(tag);
      }
    }
  }

  private static List<PhpDocTag> getDocTagsFromStubs(@Nullable PhpDocCommentStub stub) {
    List<PhpDocTag> res = new ArrayList<>();
    if (stub != null) {
      // Only direct child stubs that are tag stubs are taken, matching the direct-children walk of
      // getDocTagsFromAST.
      for (StubElement child : stub.getChildrenStubs()) {
        if (child instanceof PhpDocTagStub) res.add(((PhpDocTagStub)child).getPsi());
      }
    }
    return res;
  }

  private static List<PhpDocTag> getDocTagsFromAST(PhpDocComment comment) {
    List<PhpDocTag> res = new ArrayList<>();
    for (PsiElement child = comment.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpDocTag) {
        res.add((PhpDocTag)child);
      }
    }
    return res;
  }

  public static void consumeTagElementsByName(@NotNull PhpDocComment comment, @Nullable String tagName,
                                              @NotNull Consumer<? super PhpDocTag> processor) {
    // A null tag name reaches processTagElementsByNames as a null entry, which makes it process
    // every tag.
    processTagElementsByNames(comment, processor, tagName);
  }

  @NotNull
  public static Collection<TextRange> getRangesToHighlight(@NotNull PhpDocComment comment) {
    // Ranges of the comment's first and last children relative to the comment; if both are the
    // same range, the set holds it once.
    return ContainerUtil.newHashSet(comment.getFirstChild().getTextRangeInParent(), comment.getLastChild().getTextRangeInParent());
  }

  /**
   * Shortens fully qualified doc types within the element, the element included, to short names
   * when importIfNeeded returns true for the type's FQN in the nearest scope for use statements.
   * Nothing happens without such a scope or when PHPDOC_USE_FQCN is set. Doc types with an empty
   * name or no name identifier are skipped.
   */
  public static void replaceFqnsWithImports(@NotNull PsiElement element) {
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    if (scope == null) return;
    PhpCodeStyleSettings codeStyleSettings =
      CodeStyle.getCustomSettings(scope.getContainingFile(), PhpCodeStyleSettings.class);
    if (codeStyleSettings.PHPDOC_USE_FQCN) return;
    for (PhpDocType docType : PsiTreeUtil.findChildrenOfAnyType(element, false, PhpDocType.class)) {
      if (StringUtil.isEmpty(docType.getName()) ||
          ((PhpDocTypeImpl)docType).getNameIdentifier() == null) continue;
      String fqn = docType.getFQN();
      if (PhpCodeEditUtil.importIfNeeded(docType, fqn, scope)) {
        PhpImportClassIntention.replaceClassReference(docType, PhpLangUtil.toShortName(fqn));
      }
    }
  }

  /**
   * Writes the tag's type, when it is not empty, and a non-breaking space. It then appends the
   * tag's value converted from Markdown with its leading "<p>" removed.
   */
  public static String getTagInfo(PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    StringBuilder buf = new StringBuilder();

    PhpType type = tag.getType();

    if (!type.isEmpty()) {
      PhpNamedElementDocSource.appendTypeFromDocTag(buf, tag, isGenerationForRenderedDoc);
      buf.append(HtmlChunk.nbsp());
    }

    String tagValue = PhpDocUtil.getTagValue(tag, isGenerationForRenderedDoc);
    buf.append(PhpDocUtil.convertFromMarkdown(tag.getProject(), tagValue));

    return buf.toString();
  }

  /**
   * Reads the attributes for the key from the global editor color scheme, not from a per-editor
   * scheme.
   */
  public static TextAttributes getAttributes(TextAttributesKey textAttributesKey) {
    EditorColorsManager instance = EditorColorsManager.getInstance();
    EditorColorsScheme scheme = instance.getGlobalScheme();
    return scheme.getAttributes(textAttributesKey);
  }

  public static boolean unresolvedLink(@Nullable String linkValue, @Nullable PsiElement context) {
    // A null link or context, or dumb mode while indexes are not ready, all count as unresolved.
    if (linkValue == null || context == null || DumbService.getInstance(context.getProject()).isDumb()) {
      return true; // we cannot resolve if smth wrong, so, make it unresolved
    }
    else {
      return PhpDocLinkResolver.resolve(linkValue, context).isEmpty();
    }
  }

  public static PhpDocTag getFinalDocTag(PhpNamedElement element) {
    PhpDocTag tag;
    PhpDocComment docComment = element.getDocComment();
    if (docComment == null) return null;
    else tag = ArrayUtil.getFirstElement(docComment.getTagElementsByName(PhpDocUtil.FINAL_TAG));
    if (tag == null) {
      tag = getFinalTagFromSuperComments(element);
    }
    return tag;
  }

  @Nullable
  private static PhpDocTag getFinalTagFromSuperComments(PhpNamedElement element) {
    Ref<PhpDocTag> finalTag = new Ref<>(null);
    element.processDocs(docComment -> {
      PhpDocTag tag;

      if (docComment == null) {
        return false;
      }
      tag = ArrayUtil.getFirstElement(docComment.getTagElementsByName(PhpDocUtil.FINAL_TAG));
      if (tag == null) {
        return docComment.hasInheritDocTag();
      }
      finalTag.set(tag);
      return false;
    });
    return finalTag.get();
  }

  @Nullable
  public static InspectionElement tryResolveSuppressedInspection(String shortName, PsiElement context) {
    if (StringUtil.isEmpty(shortName)) return null;
    Project project = context.getProject();
    InspectionProfileImpl profile = InspectionProjectProfileManager.getInstance(project).getCurrentProfile();
    InspectionToolWrapper toolWrapper = profile.getInspectionTool(shortName, project);
    if (toolWrapper == null) return null;
    return new InspectionElement(toolWrapper, PsiManager.getInstance(project));
  }

  private static List<TextRange> getAllToDo(@NotNull PhpDocComment docComment) {
    PsiFile file = docComment.getContainingFile();
    return Arrays.stream(getToDoItems(docComment.getProject(), file))
      .map(item -> item.getTextRange())
      .toList();
  }

  private static boolean appendTodo(List<TextRange> todo, PsiElement element, StringBuilder buffer) {
    if (ContainerUtil.exists(
      todo, r -> r.intersects(element.getTextRange()))) {
      buffer.append(getString(element));
      if (ContainerUtil.exists(
        todo, r -> r.getEndOffset() == element.getTextRange().getEndOffset())) {
        buffer.append("<br>");
      }
      return true;
    }

    return false;
  }

  @NotNull
  private static String getString(@NotNull PsiElement element) {
    String text = element.getText();
    if (text.toLowerCase(Locale.ROOT).equals("todo") || text.toLowerCase(Locale.ROOT).equals("fixme")) {
      text = text.toUpperCase(Locale.ROOT) + ": ";
    }
    if (element instanceof PhpDocTag phpdocTag) {
      String tagName = phpdocTag.getName().toLowerCase(Locale.ROOT);
      PsiElement lastChild = phpdocTag.getLastChild();
      if (lastChild != null) {
        if (tagName.equals("@todo")) {
          text = "TODO: " + lastChild.getText();
        }
        else if (tagName.equals("@fixme")) {
          text = "FIXME: " + lastChild.getText();
        }
      }
    }
    return text;
  }
}
