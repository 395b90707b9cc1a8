/*
 * Represents a PHP file as a node in the inspection reference graph. On construction a PhpFile
 * adds itself to its module, or to the project when it has no module. buildReferences walks the
 * file's top-level PSI children and records each reported expression as a reference from this
 * file. addReference links the file to a resolved target and marks that target as referenced,
 * while markOutReference only fires an event.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefFileImpl;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefModule;
import com.intellij.codeInspection.reference.RefProjectImpl;
import com.intellij.codeInspection.reference.RefVisitor;
import com.intellij.codeInspection.reference.WritableRefEntity;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpExpressionVisitor;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRefFileImpl extends RefFileImpl implements PhpRefEntity {

  public PhpRefFileImpl(PsiFile elem, RefManager manager) {
    super(elem, manager);
    // Only PhpFile elements are added to a module or project here; other PsiFile kinds are left to
    // the superclass alone.
    if (elem instanceof PhpFile) {
      RefModule module = getModule();
      if (module != null) {
        ((WritableRefEntity)module).add(this);
      } else {
        ((RefProjectImpl) manager.getRefProject()).add(this);
      }
    }
  }

  @Override
  public void accept(@NotNull RefVisitor visitor) {
    if (visitor instanceof PhpRefVisitor) {
      // The PHP visitor is called inside a read action, so it can read PSI; any other visitor
      // takes the superclass path.
      ReadAction.run(() -> ((PhpRefVisitor)visitor).visitRefFile(this));
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public void buildReferences() {
    PsiFile file = getPsiElement();
    if (file instanceof PhpFile) {
      // Every expression the visitor reports goes to PhpRefUtil.addReferencesTo, with this file as
      // the referrer.
      PhpExpressionVisitor visitor = new PhpExpressionVisitor(expr -> PhpRefUtil.addReferencesTo((PhpFile) file, this, expr));
      // Only the file's direct children are handed to accept; deeper elements are reached only if
      // the visitor descends into them.
      for (PsiElement element : file.getChildren()) {
        element.accept(visitor);
      }
      // Once the walk is done, the file's injected-language caches are dropped.
      InjectedLanguageManager.getInstance(file.getProject()).dropFileCaches(file);
    }
  }

  //markOutReference doesn't contain real reference so we can't add it as out reference, just fire event
  @Override
  public void markOutReference(@NotNull PhpPsiElement expression) {
    getRefManager().fireAnonymousReferenced(this, false, true, true, expression);
  }

  @Override
  public void addReference(@Nullable RefElement refWhat, @Nullable PsiElement psiWhat, @Nullable PsiElement from, boolean wasUsedForWriting, boolean wasUsedForReading, @Nullable PhpPsiElement expression) {
    // A null target records nothing, even when psiWhat is given.
    if (refWhat != null) {
      // The out reference is added first, and then the target is marked with this file as the
      // source, along with the read and write flags.
      addOutReference(refWhat);
      ((PhpRefElementImpl) refWhat).markReferenced(this, from, psiWhat, wasUsedForWriting, wasUsedForReading, expression);
    }
  }
}
