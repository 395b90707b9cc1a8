/*
 * Supplies class documentation: the title is the class definition from PhpDocUtil, there is no
 * return type, and package data comes from the class's doc comment tags.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpClassDocSource extends PhpNamedElementDocSource {

  protected PhpClass myClass;

  public PhpClassDocSource(PhpClass klass, boolean isGenerationForRenderedDoc) {
    super(klass, isGenerationForRenderedDoc);
    myClass = klass;
  }

  @Override
  public @NotNull @NlsSafe String getTitle() {
    return PhpDocUtil.extractDefinition(myClass, myIsGenerationForRenderedDoc);
  }

  @Override
  public String getReturnType() {
    // A class has no return type, so this section is always absent.
    return null;
  }

  @Override
  public String getPackage() {
    // Without a doc comment there is no package; otherwise the value of the first @package tag is
    // used and any later ones are ignored.
    if (myDocComment == null) return null;
    final PhpDocTag[] packages = myDocComment.getTagElementsByName("@package");
    if (packages.length == 0) return null;
    return PhpDocUtil.getTagValue(packages[0], myIsGenerationForRenderedDoc);
  }

  @Override
  public String getSubpackage() {
    // Follows the same rule as getPackage, but reads the first @subpackage tag.
    if (myDocComment == null) return null;
    final PhpDocTag[] subpackages = myDocComment.getTagElementsByName("@subpackage");
    if (subpackages.length == 0) return null;
    return PhpDocUtil.getTagValue(subpackages[0], myIsGenerationForRenderedDoc);
  }
}
