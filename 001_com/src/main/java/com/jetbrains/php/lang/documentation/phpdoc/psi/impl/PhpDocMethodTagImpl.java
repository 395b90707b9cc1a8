/*
 * Models a PHPDoc @method tag and derives its return type from the tag's own syntax tree.
 * getTypeFromAst walks the tag's PSI children and joins every method-type child into one PhpType,
 * resolving reference children through PhpDocTypeImpl and building plain text for the rest.
 * getType goes through PhpTypeInfo instead of reading the tree directly.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMethodTagImpl extends PhpDocTagImpl implements PhpDocMethodTag {

  public PhpDocMethodTagImpl(ASTNode node) { super(node); }

  public PhpDocMethodTagImpl(PhpDocTagStub stub) { super(stub, PhpDocStubElementTypes.phpDocSpecialTag); }

  @Nullable
  @Override
  public ASTNode getNameNode() {
    // Only a plain identifier is accepted as the name here, whereas PhpDocMethodImpl also accepts
    // keyword tokens.
    return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
  }

  @ApiStatus.Internal
  @Override
  public @NotNull PhpType getTypeFromAst() {
    PhpType type = new PhpType();
    PhpPsiElement element = getFirstPsiChild();

    // Every phpDocMethodType child adds to the same union; children of other kinds are skipped.
    while (element != null) {
      if (PhpPsiUtil.isOfType(element, PhpDocElementTypes.phpDocMethodType)) {
        PsiElement firstChild = element.getFirstChild();
        if (firstChild instanceof PhpReference) {
          type.add(PhpDocTypeImpl.getType((PhpReference)firstChild, element.getText()));
        }
        else {
          type.add(getTypeForLeafElement(element));
        }
      }
      element = element.getNextPsiSibling();
    }
    return type;
  }

  @NotNull
  private static String getTypeForLeafElement(@NotNull PhpPsiElement element) {
    String elementText = element.getText();

    // A plural type or a childless element keeps its text if isPluralPrimitiveType accepts it;
    // otherwise "[]" is appended, turning text X into X[].
    if (PhpType.isPluralType(elementText) || element.getFirstChild() == null) {
      return PhpType.isPluralPrimitiveType(elementText) ? elementText : elementText + "[]";
    }

    // Otherwise the first child's text alone is used.
    return element.getFirstChild().getText();
  }

  @NotNull
  @Override
  public PhpType getType() {
    return PhpTypeInfo.getType(this);
  }
}
