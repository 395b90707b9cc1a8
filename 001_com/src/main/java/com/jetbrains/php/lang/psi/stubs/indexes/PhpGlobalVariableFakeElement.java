/*
 * A renameable synthetic PSI element that stands for a global variable introduced by a
 * `$GLOBALS['name']` assignment. It is built from the containing file, the key name, the inferred
 * type and the offset of the key literal. Its name identifier, AST node and navigation target are
 * looked up from the file at that offset when asked for, and its text range spans the quoted key.
 * It reports the root namespace, no doc comment and no PSI children or siblings.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGlobalVariableFakeElement extends RenameableFakePsiElement implements PhpNamedElement {
  private final String myName;
  private final PhpType myType;
  private final int myOffsetInFile;

  public PhpGlobalVariableFakeElement(@Nullable PsiFile containingFile, String name, PhpType type, int offsetInFile) {
    super(containingFile);
    myName = name;
    myType = type;
    myOffsetInFile = offsetInFile;
  }

  @Override
  public @Nullable PsiElement getNameIdentifier() {
    // The parent is the containing file given to the constructor. This returns the leaf at the
    // start of the key's string literal.
    return getParent().findElementAt(myOffsetInFile);
  }

  @Override
  public @Nullable ASTNode getNode() {
    // The node comes from the leaf found at the stored offset and is null when no element is found
    // there.
    return getNameNode();
  }

  @Override
  public @Nls @Nullable String getTypeName() {
    return PhpBundle.message("global.variable.from.globals.array.assignment");
  }

  @Override
  public @Nullable Icon getIcon() {
    return PhpIcons.VARIABLE;
  }

  @Override
  public @NotNull String getFQN() {
    // The FQN is derived from the bare key name, matching the root namespace that getNamespaceName
    // reports.
    return PhpLangUtil.toFQN(myName);
  }

  @Override
  public @NotNull String getNamespaceName() {
    return "\\";
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Nullable
  public ASTNode getNameNode() {
    final PsiElement identifier = getNameIdentifier();
    return identifier != null ? identifier.getNode() : null;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull CharSequence getNameCS() {
    return myName;
  }

  @Override
  public @Nullable PhpDocComment getDocComment() {
    return null;
  }

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {
  }

  @Override
  public @Nullable PhpPsiElement getFirstPsiChild() {
    return null;
  }

  @Override
  public @Nullable PhpPsiElement getNextPsiSibling() {
    return null;
  }

  @Override
  public @Nullable PhpPsiElement getPrevPsiSibling() {
    return null;
  }

  @Override
  public @NotNull PhpType getType() {
    return myType;
  }

  @Override
  public @Nullable TextRange getTextRange() {
    // the range covers the quoted string literal key
    int endOffset = myOffsetInFile + myName.length() + 2;

    // The 2 accounts for the opening and closing quotes. For example, key cfg at offset 10 gives
    // the range 10 to 15, covering 'cfg'.
    return TextRange.create(myOffsetInFile, endOffset);
  }

  @Override
  public @NotNull PsiElement getNavigationElement() {
    // Falls back to the containing file when no element is found at the stored offset.
    return ObjectUtils.notNull(getNameIdentifier(), getParent());
  }
}
