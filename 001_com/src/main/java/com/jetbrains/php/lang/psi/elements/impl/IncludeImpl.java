/*
 * Implements a PHP include expression, built from either the AST or a stub, whose first child is
 * the path argument. Path evaluation, references, the static element and the dynamic path are all
 * delegated to PhpFilePathUtils. getFileName stores the message of an
 * UnsupportedOperationException in myError, so getError reflects only the latest getFileName call.
 * getIncludedFile resolves the evaluated name to a PHP file.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpIncludeStub;
import com.jetbrains.php.lang.psi.stubs.PhpStubBasedPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IncludeImpl extends PhpPsiElementImpl<PhpIncludeStub> implements Include, PhpStubBasedPsiElement<PhpIncludeStub> {
  /**
   * Reset to null at the start of every getFileName call and set only when evaluation throws.
   */
  private String myError;


  public IncludeImpl(ASTNode node) {
    super(node);
  }

  public IncludeImpl(PhpIncludeStub stub) {
    super(stub, PhpStubElementTypes.INCLUDE_EXPRESSION);
  }

  @Nullable
  public PhpPsiElement getArgument() {
    return getFirstPsiChild();
  }

  @Override
  @Nullable
  public String getFileName() {
    try {
      myError = null;
      return PhpFilePathUtils.evaluate(getArgument());
    }
    catch (UnsupportedOperationException ex) {
      myError = ex.getMessage();
    }
    return null;
  }

  public String getError() {
    return myError;
  }

  @NotNull
  public PhpType getType() {
    return PhpType.MIXED;
  }

  @Nullable
  public PsiFile getIncludedFile() {
    final VirtualFile currentFile = getContainingFile().getOriginalFile().getVirtualFile();
    final String relPath = getFileName();

    // findFileByRelativePath is called on the file itself, so the leading ".." first steps to its
    // directory; if nothing is found and a name exists, it is retried as a URL.
    VirtualFile includeFile = currentFile.findFileByRelativePath("../" + relPath);
    if (includeFile == null && relPath != null) {
      includeFile = VirtualFileManager.getInstance().findFileByUrl(relPath);
    }
    PsiFile file = includeFile != null ? PsiManager.getInstance(getProject()).findFile(includeFile) : null;
    // Any non-PHP file found at the path yields null, as does a failed lookup.
    return (file instanceof PhpFile) ? (PhpFile) file : null;
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpInclude(this);
  }

  @Nullable
  public PhpPsiElement getStaticElement() {
    return PhpFilePathUtils.getStaticElement(getArgument());
  }

  @Nullable
  public String getDynamicPath() {
    return PhpFilePathUtils.getSingleDynamicPath(getArgument());
  }

  @NotNull
  public PsiReference[] getReferences() {
    return PhpFilePathUtils.getReferences(this, getArgument());
  }

  public Icon getIcon() {
    return PhpIcons.INCLUDE;
  }

}
