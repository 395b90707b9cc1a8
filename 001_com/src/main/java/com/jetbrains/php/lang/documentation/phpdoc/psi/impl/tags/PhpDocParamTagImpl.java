/*
 * Implements a PhpDoc parameter tag: the variable name, optional and variadic flags, and a type
 * that becomes plural for variadic parameters. The name comes from a PhpDocParamTagStubImpl when a
 * green stub of that kind exists, otherwise from the first PhpDocVariable child in the tree. The
 * flags and the rename always work on the tree.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocParamTagStubImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocParamTagImpl extends PhpDocTagImpl implements PhpDocParamTag {
  public PhpDocParamTagImpl(ASTNode node) {super(node);}

  public PhpDocParamTagImpl(PhpDocTagStub stub, @NotNull IElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public @Nullable String getVarName() {
    // A stub of any other kind falls through to the tree lookup, which gives "" rather than null
    // when no variable child exists.
    final PhpDocTagStub stub = getGreenStub();
    if (stub instanceof PhpDocParamTagStubImpl paramStub) {
      return paramStub.getVarName();
    }
    else {
      return getVarName(this);
    }
  }

  public static @NotNull String getVarName(PhpDocTag tag) {
    final PhpDocVariable var = PsiTreeUtil.getChildOfType(tag, PhpDocVariable.class);
    return var != null ? var.getName() : "";
  }

  public void setVarName(String newName) {
    final PhpDocVariable var = PsiTreeUtil.getChildOfType(this, PhpDocVariable.class);
    if (var != null) {
      var.setName(newName);
    }
  }

  @Override
  public boolean isOptional() {
    // Only the last child's text is tested, so "[optional]" must begin the final element of the
    // tag.
    return getLastChild().getText().startsWith("[optional]");
  }

  @Override
  public boolean isVariadic() {
    final PhpDocVariable var = PsiTreeUtil.getChildOfType(this, PhpDocVariable.class);
    // A variadic parameter is written with "..." as the variable's first child, as in "...$args".
    return var != null && var.getFirstChild().getText().equals("...");
  }

  @ApiStatus.Internal
  @Override
  public @NotNull PhpType getTypeFromAst() {
    PhpType superType = super.getTypeFromAst();
    // A variadic "int" parameter thus gets the plural form from pluralise instead of the plain
    // declared type.
    return isVariadic() ? superType.pluralise() : superType;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpDocParamTag(this);
  }
}
