/*
 * Represents a PHP namespace declaration in the PSI tree, built either from a parsed AST node or
 * from an index stub. The qualified name joins the parent namespace name with the element's own
 * name. The parent name comes from the stub when one is loaded, otherwise from the child namespace
 * reference, and falls back to the global "\\". A lazily built scope supplies the control flow and
 * is cleared after edits. Directory lookup compares the PSR-suggested namespace of the file's
 * directory with this FQN and caches the answer.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.stubs.PhpNamespaceStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.roots.PhpNamespaceByPsrProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceImpl extends PhpNamedElementImpl<PhpNamespaceStub> implements PhpNamespace {
  private PhpScope myScope;

  public PhpNamespaceImpl(ASTNode node) {
    super(node);
  }

  public PhpNamespaceImpl(PhpNamespaceStub stub) {
    super(stub, PhpStubElementTypes.NAMESPACE);
  }

  @Override
  @Nullable
  public GroupStatement getStatements() {
    return PsiTreeUtil.getChildOfType(this, GroupStatement.class);
  }

  @Override
  @NotNull
  public String getParentNamespaceName() {
    // Reading the stub first avoids loading the AST for elements that are still stub-backed.
    PhpNamespaceStub stub = getGreenStub();
    if (stub != null) {
      return stub.getParentNamespaceName().toString();
    }
    PhpNamespaceReference element = findChildByClass(PhpNamespaceReference.class);
    if (element != null) {
      String fqn = element.getFullName();
      // A reference whose full name is null is treated as the global namespace.
      return fqn != null ? PhpLangUtil.toFQN(fqn) : "\\";
    }
    return "\\";
  }

  @Override
  public boolean isBraced() {
    // The semicolon form `namespace Foo;` has a semicolon token child, while the braced form
    // `namespace Foo { }` does not.
    return findChildByType(PhpTokenTypes.opSEMICOLON) == null;
  }

  @NotNull
  @Override
  public String getFQN() {
    // For a top-level declaration the parent is "\\", so a namespace named Foo yields "\\Foo".
    return getParentNamespaceName() + getName();
  }

  @NotNull
  @Override
  @NlsSafe
  public String getNamespaceName() {
    // The declaration itself is reported as living in the global namespace; its own path is given
    // by getFQN.
    return "\\";
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getNamespacePresentation(this);
  }

  /**
   * @param name      namespace name without prefix
   */
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    if (nameNode != null && !getName().equals(name)) {
      // The new name is parsed inside a throwaway `namespace Foo\<name>;` statement, and only its
      // identifier is taken. The name must therefore carry no prefix, and nothing happens when it
      // is unchanged or there is no name node.
      PsiElement namespace = PhpPsiElementFactory.createFromText(getProject(), PhpTokenTypes.IDENTIFIER, "namespace Foo\\" + name + ";");
      nameNode.getTreeParent().replaceChild(nameNode, namespace.getNode());
    }

    return this;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpNamespace(this);
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.NAMESPACE;
  }

  @Override
  @NotNull
  public PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }

  @Override
  @NotNull
  public PhpScope getScope() {
    if (myScope == null) {
      // Created once per element and reused; subtreeChanged clears its contents but keeps the
      // object.
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    if (myScope != null) {
      // Clearing drops data derived from the old tree, so control flow is rebuilt from the edited
      // subtree.
      myScope.clear();
    }
  }

  @Override
  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    // Code directly inside a namespace sees the same predefined variables as file-level code.
    return PhpLangUtil.FILE_PREDEFINED_VARIABLES_SET;
  }

  public PsiDirectory @NotNull [] getDirectories() {
    return getAllDirectories().toArray(PsiDirectory.EMPTY_ARRAY);
  }

  public PsiDirectory @NotNull [] getDirectories(@NotNull GlobalSearchScope scope) {
    // The list is allocated only on the first match, so an empty result returns the shared
    // EMPTY_ARRAY.
    List<PsiDirectory> result = null;
    Collection<PsiDirectory> directories = getAllDirectories();
    for (PsiDirectory directory : directories) {
      if (scope.contains(directory.getVirtualFile())) {
        if (result == null) {
          result = new ArrayList<>();
        }
        result.add(directory);
      }
    }
    return result == null ? PsiDirectory.EMPTY_ARRAY : result.toArray(PsiDirectory.EMPTY_ARRAY);
  }

  private Collection<PsiDirectory> getAllDirectories() {
    // Only the first suggested namespace is used. If the directory suggests "App\\Models" and the
    // FQN is "\\App\\Models", the directory is returned; any other result gives an empty
    // collection.
    final CachedValueProvider<Collection<PsiDirectory>> provider = () -> {
      final PsiDirectory psiDirectory = getContainingFile().getParent();
      final List<String> namespaces = PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(psiDirectory);
      final String namespaceName = !namespaces.isEmpty() ? namespaces.iterator().next() : null;
      Collection<PsiDirectory> directories = namespaceName != null && ("\\" + namespaceName).equals(getFQN())
                                             ? Collections.singletonList(psiDirectory)
                                             : Collections.emptyList();
      // The cached list is recomputed after any PSI change or a change in project roots, since
      // either can alter the PSR mapping.
      return CachedValueProvider.Result.create(directories, PsiModificationTracker.MODIFICATION_COUNT, ProjectRootManager.getInstance(getProject()));
    };
    return CachedValuesManager.getCachedValue(this, provider);
  }

}
