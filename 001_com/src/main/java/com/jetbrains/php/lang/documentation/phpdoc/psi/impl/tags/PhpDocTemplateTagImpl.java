/*
 * PSI implementation of a PhpDoc template tag, built either from a parsed AST node or from a stub.
 * Variance is read from the suffix of the tag name, so a tag ending in neither suffix reports
 * itself as neither covariant nor contravariant. The template parameter and the bound type are
 * both looked up among the tag's direct children.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;

import org.jetbrains.annotations.Nullable;

public class PhpDocTemplateTagImpl extends PhpDocTagImpl implements PhpDocTemplateTag {
  public PhpDocTemplateTagImpl(ASTNode node) {
    super(node);
  }

  public PhpDocTemplateTagImpl(PhpDocTagStub stub) {
    // Stub-based instances register under the generic phpDocTag element type, not a
    // template-specific one.
    super(stub, PhpDocStubElementTypes.phpDocTag);
  }

  @Override
  public boolean isCovariant() {
    // Only the suffix is compared, so any text before it in the name is accepted.
    return StringUtil.endsWith(getName(), "template-covariant");
  }

  @Override
  public boolean isContravariant() {
    return StringUtil.endsWith(getName(), "template-contravariant");
  }

  @Nullable
  @Override
  public PhpDocTemplateParameter getTemplateParameter() {
    // findChildByClass returns the first direct child of this class, or null when there is none.
    return findChildByClass(PhpDocTemplateParameter.class);
  }

  @Nullable
  @Override
  public PhpDocType getSuperType() {
    // The first PhpDocType child is treated as the super type; a tag without a bound yields null.
    return findChildByClass(PhpDocType.class);
  }
}
