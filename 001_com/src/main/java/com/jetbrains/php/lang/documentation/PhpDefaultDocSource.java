/*
 * Builds the HTML pieces of a PHP documentation popup from a PSI element and an optional PHPDoc
 * comment. Tag-based getters read the comment's @author, @var-like, @since, @version, @link,
 * @uses, @see, @deprecated and @internal tags and join multiple entries with <br>. They return
 * null when there is no comment or no matching tag, and several getters return null outright. The
 * rendered-doc flag is passed to the helpers that format tag values.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class PhpDefaultDocSource implements PhpDocSource {
  /**
   * Supplies the title and return type, and is checked for a deprecation attribute before the
   * comment is consulted.
   */
  protected PhpPsiElement myElement;
  /**
   * Forwarded to PhpDocUtil.getTagValue and PhpFunctionDocSource.getParameterInfo, so the same tag
   * can be formatted differently for the rendered doc view.
   */
  protected boolean myIsGenerationForRenderedDoc;

  /**
   * Set only by the three-argument constructor; with the two-argument one every comment-based
   * getter returns null (or "" for the description, as PhpDocUtil decides).
   */
  @Nullable protected PhpDocComment myDocComment;

  public PhpDefaultDocSource(PhpPsiElement element, boolean isGenerationForRenderedDoc) {
    myElement = element;
    myIsGenerationForRenderedDoc = isGenerationForRenderedDoc;
  }

  public PhpDefaultDocSource(PhpPsiElement element, boolean isGenerationForRenderedDoc, @NotNull PhpDocComment comment) {
    myElement = element;
    myIsGenerationForRenderedDoc = isGenerationForRenderedDoc;
    myDocComment = comment;
  }

  @Override
  public @NotNull @NlsSafe String getTitle() {
    // The title is the element's whole text with every "PsiDirectory:" occurrence removed.
    String title = myElement.getText();
    title = title.replace("PsiDirectory:", "");
    return title;
  }

  @Override
  public @Nullable PhpDocComment getDocComment() {
    return myDocComment;
  }

  @Override
  public String getAuthor() {
    if (myDocComment == null) {
      return null;
    }
    PhpDocTag[] authors = myDocComment.getTagElementsByName("@author");
    if (authors.length == 0) {
      return null;
    }

    // Each @author tag yields one entry and the entries are joined with <br>; a tag with no
    // PhpPsiElement child yields an empty entry but still takes its place in the join.
    return Arrays.stream(authors).map(tag -> {
      PsiElement element = PhpPsiUtil.getChildByCondition(tag, c -> c instanceof PhpPsiElement);
      if (element == null) {
        return "";
      }

      StringBuilder builder = new StringBuilder();
      // Identifier tokens are each followed by a space and mail tokens become mailto links, so
      // identifiers A and B followed by mail m give "A B <a href="mailto:m">m</a>"; other tokens
      // are dropped.
      for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER)) {
          builder.append(child.getText());
          builder.append(" ");
        }
        if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_MAIL)) {
          String mail = child.getText();
          builder.append("<a href=\"mailto:").append(mail).append("\">");
          builder.append(mail);
          builder.append("</a>");
        }
      }
      return builder.toString();
    }).collect(Collectors.joining("<br>"));
  }

  @Override
  public String getVar() {
    if (myDocComment == null) {
      return null;
    }
    // getDocTagByClass is used below on the implementation class, so a comment of any other type
    // yields null.
    PhpDocCommentImpl phpDocComment = ObjectUtils.tryCast(myDocComment, PhpDocCommentImpl.class);
    if (phpDocComment == null) return null;

    Collection<PhpDocParamTag> vars = getVarTags(phpDocComment);
    if (vars.isEmpty()) {
      return null;
    }

    // Each tag is formatted by getParameterInfo with true as its second argument, and the results
    // are separated by <br>.
    return vars.stream()
      .map(var -> PhpFunctionDocSource.getParameterInfo(var, true, myIsGenerationForRenderedDoc))
      .collect(Collectors.joining("<br>"));
  }

  private static @Unmodifiable Collection<PhpDocParamTag> getVarTags(PhpDocCommentImpl comment) {
    return ContainerUtil.filter(
      comment.getDocTagByClass(PhpDocParamTag.class),
      tag -> {
        final String name = tag.getName();
        return "@var".equals(name) || "@type".equals(name) || "@psalm-var".equals(name) || "@phpstan-var".equals(name);
      });
  }

  @Override
  public String getProperties() {
    return null;
  }

  @Override
  public String getDataProvider() {
    return null;
  }

  @Override
  public String getCovers() {
    return null;
  }

  @Override
  public String getCoversDefaultClass() {
    return null;
  }

  @Override
  public String getDepends() {
    return null;
  }

  @Override
  public String getMethods() {
    return null;
  }

  @Override
  public String getGenerics() {
    return null;
  }

  @Override
  public HtmlChunk.Element getContainerInfo() {
    return null;
  }

  @Override
  public @NotNull String getDescription() {
    return PhpDocUtil.getDescription(myDocComment, true);
  }

  @Override
  public String getParameters() {
    return null;
  }

  @Override
  public String getReturnType() {
    // Elements that are not typed give null, while a typed element with an empty type gives an
    // empty string.
    if(myElement instanceof PhpTypedElement) {
      StringBuilder buffer = new StringBuilder();
      if(!buffer.isEmpty()) {
        buffer.append(": ");
      }

      final PhpType type = ((PhpTypedElement) myElement).getType();
      if(!type.isEmpty()) {
        // During dumb mode the raw type text is used instead of global(), which resolves the type
        // against the project.
        buffer.append(DumbService.getInstance(myElement.getProject()).isDumb() ? type.toString() : type.global(myElement.getProject()));
      }
      return buffer.toString();
    }
    return null;
  }

  @Override
  public String getReturn() {
    return null;
  }

  @Override
  public String getSince() {
    if(myDocComment == null) {
      return null;
    }

    PhpDocTag[] sinceTags = myDocComment.getTagElementsByName("@since");
    if (sinceTags.length == 0) {
      return null;
    }

    // Only the first @since tag counts; any later ones are ignored.
    return PhpDocUtil.getTagValue(sinceTags[0], myIsGenerationForRenderedDoc);
  }

  @Override
  public String getUses() {
    return PhpNamedElementDocSource.getSeeItemsInternal(myDocComment, "@uses");
  }

  @Override
  public String getLinks() {
    if (myDocComment == null) {
      return null;
    }
    PhpDocLinkTag[] linkTags = myDocComment.getLinkTags();
    if (linkTags == null) {
      return null;
    }
    // Inline {@link} tags are removed so only block tags appear here.
    return StreamEx.of(linkTags)
      .remove(PhpDocTagImpl::isInline)
      .map(linkTag -> {
        String url = linkTag.getURL();
        // Without a URL the tag's text after its name is shown; with a URL but no value, the URL
        // doubles as the link text.
        if (url == null) {
          return HtmlChunk.text(getTextWithoutTag(linkTag));
        }
        else {
          String value = linkTag.getTagValue();
          if (StringUtil.isEmpty(value)) {
            value = url;
          }
          return HtmlChunk.link(url, value);
        }
      })
      .remove(HtmlChunk::isEmpty)
      .collect(HtmlChunk.toFragment(HtmlChunk.br()))
      .toString();
  }

  @SuppressWarnings("HardCodedStringLiteral")
  private static @NlsSafe String getTextWithoutTag(@NotNull PhpDocLinkTag linkTag) {
    // The first child is taken as the tag-name token, so "@link foo" minus the length of "@link",
    // trimmed, gives "foo".
    return linkTag.getText().substring(linkTag.getFirstChild().getTextLength()).trim();
  }

  @Override
  public String getSeeItems() {
    return PhpNamedElementDocSource.getSeeItemsInternal(myDocComment, "@see");
  }

  @Override
  public String getVersion() {
    if(myDocComment == null) {
      return null;
    }

    PhpDocTag[] verTags = myDocComment.getTagElementsByName("@version");
    if (verTags.length == 0) {
      return null;
    }

    // As with @since, only the first @version tag is used.
    return PhpDocUtil.getTagValue(verTags[0], myIsGenerationForRenderedDoc);
  }

  @Override
  public String getPackage() {
    return null;
  }

  @Override
  public String getSubpackage() {
    return null;
  }

  @Override
  public String getThrows() {
    return null;
  }

  @Override
  public boolean isDeprecated() {
    // A deprecation attribute with info is enough on its own; the comment's @deprecated tag is the
    // fallback.
    if (myElement instanceof PhpDeprecationAttributeOwner && ((PhpDeprecationAttributeOwner)myElement).getDeprecationInfo() != null) {
      return true;
    }

    final PhpDocComment comment = getDocComment();
    return comment != null && PhpDocUtil.hasDocTagWithName(comment, "@deprecated");
  }

  @Override
  public String getDeprecationInfo() {
    // A non-empty attribute reason wins; an attribute without a reason falls through to the
    // comment.
    if (myElement instanceof PhpDeprecationAttributeOwner) {
      PhpDeprecationAttributeOwner.PhpDeprecationInfo info = ((PhpDeprecationAttributeOwner)myElement).getDeprecationInfo();
      String reason = info != null ? info.getReason() : null;
      if (StringUtil.isNotEmpty(reason)) {
        return reason;
      }
    }

    final PhpDocComment comment = getDocComment();
    // With no comment the result is null even if the element carries a deprecation attribute.
    if (comment == null) {
      return null;
    }
    final PhpDocTag[] tags = comment.getTagElementsByName("@deprecated");
    if (tags.length == 0) {
      // An empty string, unlike null, separates a comment that lacks the tag from a missing
      // comment.
      return "";
    }
    return PhpDocUtil.getTagValue(tags[0], myIsGenerationForRenderedDoc);
  }

  @Override
  public boolean isInternal() {
    final PhpDocComment comment = getDocComment();
    return comment != null && PhpDocUtil.hasDocTagWithName(comment, "@internal");
  }

  @Override
  public String getInternalInfo() {
    final PhpDocComment comment = getDocComment();
    if (comment == null) {
      return null;
    }
    // Unlike the @since and @deprecated getters, the value comes straight from getTagValue on the
    // first tag, so the rendered-doc flag is not applied.
    final PhpDocTag[] tags = comment.getTagElementsByName("@internal");
    if (tags.length == 0) {
      return "";
    }
    return tags[0].getTagValue();
  }
}
