/*
 * Supplies documentation for a PHP function parameter from the @param tag of its doc comment. The
 * constructor looks the tag up once by the parameter's name, and that tag then serves both the
 * description and the type. When no tag is found, the description is empty and the type falls back
 * to the superclass. The remaining sections return false or null, so parameter docs show no
 * deprecation, since, uses, links, see, version or container info.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.text.HtmlChunk;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.psi.elements.Parameter;

import org.jetbrains.annotations.NotNull;

public class PhpParameterDocSource extends PhpAttributesOwnerElementDocSource {
  private final String myName;
  private PhpDocParamTag myParamTag;

  public PhpParameterDocSource(Parameter element, boolean isGenerationForRenderedDoc) {
    super(element, element, isGenerationForRenderedDoc);
    myName = element.getName();
    // Reads myDocComment, so it must run after the superclass constructor.
    resolveParamTag();
  }

  private void resolveParamTag() {
    // With no doc comment or an unnamed parameter, myParamTag stays null and the fallbacks apply.
    if (myDocComment == null || myName == null) return;

    myParamTag = myDocComment.getParamTagByName(myName);
  }

  @NotNull
  @Override
  public String getDescription() {
    return myParamTag == null ? "" : myParamTag.getTagValue();
  }

  @Override
  public String getReturnType() {
    if (myParamTag == null) return super.getReturnType();

    StringBuilder buffer = new StringBuilder();
    // Formats the tag's type differently for rendered and raw documentation.
    appendTypeFromDocTag(buffer, myParamTag, myIsGenerationForRenderedDoc);

    return buffer.toString();
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  public String getSince() {
    return null;
  }

  @Override
  public String getUses() {
    return null;
  }

  @Override
  public String getLinks() {
    return null;
  }

  @Override
  public String getSeeItems() {
    return null;
  }

  @Override
  public String getVersion() {
    return null;
  }

  @Override
  public HtmlChunk.Element getContainerInfo() {
    return null;
  }
}
