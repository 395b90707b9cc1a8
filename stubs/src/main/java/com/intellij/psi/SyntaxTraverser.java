// Stand-in for the platform's SyntaxTraverser: walks of a PSI subtree.
package com.intellij.psi;

import com.intellij.util.containers.JBIterable;

import java.util.ArrayList;
import java.util.List;

public final class SyntaxTraverser<T> {
  private final PsiElement myRoot;
  /** The root of a walk of AST nodes (astTraverser), else null. */
  private final com.intellij.lang.ASTNode myAstRoot;

  private SyntaxTraverser(PsiElement root) {
    myRoot = root;
    myAstRoot = null;
  }

  private SyntaxTraverser(com.intellij.lang.ASTNode root) {
    myRoot = null;
    myAstRoot = root;
  }

  /** Walks of the AST nodes under the node (only traverse(TreeTraversal) is offered on them). */
  public static SyntaxTraverser<com.intellij.lang.ASTNode> astTraverser(com.intellij.lang.ASTNode root) {
    return new SyntaxTraverser<>(root);
  }

  public static SyntaxTraverser<PsiElement> psiTraverser(PsiElement root) {
    return new SyntaxTraverser<>(root);
  }

  /** A walk with no root yet (it gives nothing until withRoot names one). */
  public static SyntaxTraverser<PsiElement> psiTraverser() {
    return new SyntaxTraverser<>((PsiElement)null);
  }

  /** The same walk from the root given; a null root gives nothing. */
  public SyntaxTraverser<T> withRoot(PsiElement root) {
    return new SyntaxTraverser<>(root);
  }

  /** The root and every element under it, each after its children. */
  public JBIterable<PsiElement> postOrderDfsTraversal() {
    return new JBIterable<>(() -> {
      List<PsiElement> result = new ArrayList<>();
      collect(myRoot, result);
      return result.iterator();
    }) {
    };
  }

  /** The PSI's walks that start from a given element. */
  public static Api psiApi() {
    return Api.INSTANCE;
  }

  /** Walks that start from a given element. */
  public static final class Api {
    private static final Api INSTANCE = new Api();

    /** The element's children, in order. */
    public JBIterable<PsiElement> children(PsiElement parent) {
      return parent == null ? JBIterable.empty() : siblings(parent.getFirstChild());
    }

    /** The element and each of its parents, up to its file. */
    public JBIterable<PsiElement> parents(PsiElement element) {
      List<PsiElement> result = new ArrayList<>();
      for (PsiElement e = element; e != null; e = e instanceof com.intellij.psi.PsiFile ? null : e.getParent()) result.add(e);
      return JBIterable.from(result);
    }

    /** The element and each sibling after it, in order. */
    public JBIterable<PsiElement> siblings(PsiElement start) {
      List<PsiElement> result = new ArrayList<>();
      for (PsiElement sibling = start; sibling != null; sibling = sibling.getNextSibling()) result.add(sibling);
      return JBIterable.from(result);
    }
  }

  private static void collect(PsiElement element, List<PsiElement> result) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) collect(child, result);
    result.add(element);
  }

  /** The elements of the default walk that the condition accepts. */
  public JBIterable<PsiElement> filter(com.intellij.openapi.util.Condition<? super PsiElement> condition) {
    // On an astTraverser this walks nothing, as only the AST root is set; the platform's filters
    // that tree's nodes.
    return traverse().filter(condition);
  }

  /** The elements of the default walk that are of the class. */
  public <C> JBIterable<C> filter(Class<C> type) {
    return traverse().filter(type);
  }

  /** The root and every element under it, each before its children (the default walk). */
  public JBIterable<PsiElement> traverse() {
    return preOrderDfsTraversal();
  }

  /** The root and every element under it, in the traversal's order. */
  @SuppressWarnings("unchecked")
  public JBIterable<T> traverse(com.intellij.util.containers.TreeTraversal traversal) {
    if (myAstRoot != null) {
      return (JBIterable<T>)new JBIterable<>(() -> traversal.createIterator(List.of(myAstRoot), (com.intellij.lang.ASTNode e) -> List.of(e.getChildren(null)))) {
      };
    }
    return (JBIterable<T>)new JBIterable<>(() -> traversal.createIterator(List.of(myRoot), (PsiElement e) -> {
      List<PsiElement> children = new ArrayList<>();
      for (PsiElement child = e.getFirstChild(); child != null; child = child.getNextSibling()) children.add(child);
      return children;
    })) {
    };
  }

  public JBIterable<PsiElement> preOrderDfsTraversal() {
    return new JBIterable<>(() -> {
      // The whole walk is gathered into a list when iteration starts, while the platform's walk
      // proceeds lazily.
      List<PsiElement> result = new ArrayList<>();
      if (myRoot != null) collectPreOrder(myRoot, result);
      return result.iterator();
    }) {
    };
  }

  private static void collectPreOrder(PsiElement element, List<PsiElement> result) {
    result.add(element);
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) collectPreOrder(child, result);
  }
}
