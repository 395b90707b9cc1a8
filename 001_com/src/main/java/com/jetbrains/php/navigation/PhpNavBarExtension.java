/*
 * Tailors the IDE navigation bar for PHP files, building it from a PHP structure-view model that
 * adds anonymous-class and lambda nodes through two node providers. Labels come from
 * getPresentableText, while adjustElement and getLeafElement both redirect a PHPDoc comment to the
 * element it documents, so the bar shows the documented element rather than the comment.
 * findParentInModel fills gaps in the model: a function parameter is parented to its function, and
 * an unplaced PHP element is parented to its file.
 */
package com.jetbrains.php.navigation;

import com.google.common.collect.ImmutableList;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.ide.navigationToolbar.StructureAwareNavBarModelExtension;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.util.treeView.smartTree.NodeProvider;
import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.DataMap;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.structureView.PhpAnonymousClassesNodeProvider;
import com.jetbrains.php.structureView.PhpLambdasNodeProvider;
import com.jetbrains.php.structureView.PhpStructureViewBuilderProvider;
import com.jetbrains.php.structureView.PhpStructureViewTreeElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles navigation bar model and popup for PHP files.
 * Provides ability to navigate anonymous classes and lambdas through navigation bar popup
 */
public final class PhpNavBarExtension extends StructureAwareNavBarModelExtension {

  /**
   * Built once per extension instance and returned unchanged by getApplicableNodeProviders; the
   * list is immutable, so callers cannot alter it.
   */
  private final List<NodeProvider<?>> myNodeProviders = ImmutableList.of(
    new PhpAnonymousClassesNodeProvider(),
    new PhpLambdasNodeProvider()
  );

  @Nullable
  @Override
  public String getPresentableText(Object object) {
    // Closures have no real name, so every closure gets the same localized label; anonymous
    // classes get the generated name used by the structure view.
    if (object instanceof Function && ((Function)object).isClosure()) {
      return PhpBundle.message("lambda");
    }
    if (object instanceof PhpClass && ((PhpClass)object).isAnonymous()) {
      return PhpStructureViewTreeElement.getAnonymousClassName((PhpClass)object);
    }
    // Named PHP elements are shown by their name only when they are also stub-based PSI; anything
    // else yields null.
    return object instanceof PhpNamedElement && object instanceof StubBasedPsiElementBase ? ((PhpNamedElement)object).getName() : null;
  }

  @NotNull
  @Override
  protected Language getLanguage() {
    return PhpLanguage.INSTANCE;
  }

  @Override
  public @Nullable PsiElement adjustElement(@NotNull PsiElement psiElement) {
    // A caret inside a PHPDoc block is treated as being on its owner.
    if (psiElement instanceof PhpDocComment) {
      return ((PhpDocComment)psiElement).getOwner();
    }
    return super.adjustElement(psiElement);
  }

  @Nullable
  @Override
  protected PsiElement findParentInModel(@NotNull StructureViewTreeElement root, @NotNull PsiElement psiElement) {
    // Parameters are matched by identity against the root function's parameter list, so a
    // parameter of this exact function resolves to that function.
    if (root.getValue() instanceof Function function &&
        ContainerUtil.exists(function.getParameters(), parameter -> parameter == psiElement)) {
      return function;
    }

    var res = super.findParentInModel(root, psiElement);
    // When the base search finds nothing and the root is the element's own file, the file itself
    // becomes the parent instead of returning null.
    if (res == null && psiElement instanceof PhpPsiElement && root.getValue() == psiElement.getContainingFile()){
      return psiElement.getContainingFile();
    }
    return res;
  }

  @Override
  protected StructureViewModel createModel(@NotNull PsiFile file, @Nullable Editor editor) {
    if (file instanceof PhpFile) {
      // PHP files use the PHP-only structure builder with PhpDocComment as its extra argument;
      // other file types fall back to the base model.
      return PhpStructureViewBuilderProvider.createPhpOnlyBuilder(file, PhpDocComment.class).createStructureViewModel(editor);
    }

    return super.createModel(file, editor);
  }

  @Override
  public @Nullable PsiElement getLeafElement(@NotNull DataMap dataProvider) {
    PsiElement element = super.getLeafElement(dataProvider);
    // Same doc-to-owner mapping as adjustElement, applied to the element taken from the data
    // context.
    if (element instanceof PhpDocComment) {
      return ((PhpDocComment)element).getOwner();
    }
    return element;
  }

  @NotNull
  @Override
  protected List<NodeProvider<?>> getApplicableNodeProviders() {
    return myNodeProviders;
  }
}
