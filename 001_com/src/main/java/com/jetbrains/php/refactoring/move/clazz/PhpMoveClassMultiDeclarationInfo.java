package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpNamespaceBraceConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The declaration of a class that leaves a file holding other classes or functions for another namespace, while
 * staying in that file: the class goes into a namespace block of its own after the code it leaves.
 */
public abstract class PhpMoveClassMultiDeclarationInfo extends PhpMoveClassDeclarationInfo {
  /**
   * The element is the scope holder the usage acts on; the class is kept only by its fully
   * qualified name.
   */
  protected PhpMoveClassMultiDeclarationInfo(@NotNull PsiElement element, @NotNull PhpClass clazz) {
    super(element, clazz.getFQN());
  }

  /** The namespace of the file named so that holds a class of that name (a file may hold a namespace more than once). */
  protected static @Nullable PhpNamespace findNamespaceWithClass(@NotNull PsiFile file, @NotNull String namespaceName,
                                                                 @NotNull String className) {
    // Names are compared in FQN form. The file may declare this namespace in several blocks, so
    // the class picks the right one.
    String fqn = PhpLangUtil.toFQN(namespaceName);
    for (PhpNamespace namespace : PhpCodeInsightUtil.collectNamespaces(file)) {
      if (PhpLangUtil.equalsNamespaceNames(fqn, namespace.getFQN()) && findClass(namespace, className) != null) return namespace;
    }
    return null;
  }

  /** The class of that name declared in the namespace. */
  private static @Nullable PhpClass findClass(@NotNull PhpNamespace namespace, @NotNull String className) {
    // Searches at any depth in the namespace and returns the first class whose name matches.
    for (PhpClass aClass : PsiTreeUtil.findChildrenOfType(namespace, PhpClass.class)) {
      if (PhpLangUtil.equalsClassNames(aClass.getName(), className)) return aClass;
    }
    return null;
  }

  // the class leaves a namespace: a new namespace block follows the one it leaves
  public static class MultiNamespaceScopeHolderUsage extends PhpMoveClassMultiDeclarationInfo {
    public MultiNamespaceScopeHolderUsage(@NotNull PhpClass clazz, @NotNull PhpNamespace namespace) {
      super(namespace, clazz);
    }

    @Override
    protected @Nullable PsiElement moveClass(@NotNull Project project, @NotNull String newNamespaceName, @NotNull PhpClass clazz) {
      PhpNamespace namespace = (PhpNamespace)getElement();
      // The namespace element may be gone by the time the move runs.
      if (namespace == null) return null;
      PsiFile file = namespace.getContainingFile();
      Document document = PsiDocumentManager.getInstance(project).getDocument(file);
      if (document == null) return null;
      // The document must be free of pending PSI operations before the file is rewritten or edited
      // as text.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);

      // global code cannot follow a namespace declared without braces: all the file's namespaces get braces
      if (!namespace.isBraced() && PhpLangUtil.isGlobalNamespaceName(newNamespaceName)) {
        // The FQN and class name are saved before bracing. Bracing rewrites the file, so the old
        // namespace and class elements are found again by these names.
        String oldFqn = namespace.getFQN();
        String className = clazz.getName();
        PhpNamespaceBraceConverter.braceAllInFile(project, file);
        namespace = findNamespaceWithClass(file, oldFqn, className);
        clazz = namespace == null ? null : findClass(namespace, className);
        if (clazz == null) return null;
      }
      String className = clazz.getName();
      // Built from the class before it is deleted. The new block is braced exactly when the old
      // one is, so the file keeps one namespace style.
      String content = createNamespaceContent(newNamespaceName, clazz, namespace.isBraced(), true);
      deleteClassWithPhpDoc(clazz);
      // the document as the PSI left it
      document = PsiDocumentManager.getInstance(project).getDocument(file);
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
      // The namespace element outlives the class deletion, because the class was inside it. The
      // new block starts two newlines after its end.
      document.insertString(namespace.getTextRange().getEndOffset(), "\n\n" + content);
      commitAndReformat(project, file, document);
      // The inserted text becomes new PSI only after the commit, so the result is looked up by the
      // new namespace and the class name.
      return findNamespaceWithClass(file, newNamespaceName, className);
    }
  }

  // the class leaves a file with no namespace: the code it leaves goes into the global namespace's block
  public static class MultiFileScopeHolderUsage extends PhpMoveClassMultiDeclarationInfo {
    public MultiFileScopeHolderUsage(@NotNull PhpClass clazz, @Nullable PhpPsiElement scopeHolder) {
      // With no scope holder, the class itself is the element the usage acts on.
      super(scopeHolder == null ? clazz : scopeHolder, clazz);
    }

    @Override
    protected @Nullable PsiElement moveClass(@NotNull Project project, @NotNull String newNamespaceName, @NotNull PhpClass clazz) {
      // the class stays where it is: it is already in the global namespace
      if (PhpLangUtil.isGlobalNamespaceName(newNamespaceName)) return clazz.getContainingFile();
      PsiFile file = clazz.getContainingFile();
      Document document = PsiDocumentManager.getInstance(project).getDocument(file);
      if (document == null) return null;
      String className = clazz.getName();
      // Always braced: the code the class leaves becomes a braced global block, and unbraced
      // blocks cannot sit beside it.
      String content = createNamespaceContent(newNamespaceName, clazz, true, true);
      deleteClassWithPhpDoc(clazz);
      // the document as the PSI left it
      document = PsiDocumentManager.getInstance(project).getDocument(file);
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);

      // The file's top-level group statement holds the code the class leaves.
      GroupStatement group = PsiTreeUtil.getChildOfType(file, GroupStatement.class);
      if (group == null) return null;
      PhpPsiElement first = group.getFirstPsiChild();
      // first ends as the first child a namespace block may open before, or null when no child
      // allows it.
      while (first != null && !canInsertNamespaceBefore(first, null)) {
        first = first.getNextPsiSibling();
      }
      int end = group.getTextRange().getEndOffset();
      // Nothing allows a block before it: only the new namespace block is appended.
      if (first == null) {
        document.insertString(end, "\n\n" + content);
      }
      else {
        // The closing brace goes in first because end was measured before any insertion. Inserting
        // "namespace {\n" at the earlier offset first would shift end by 12 characters.
        document.insertString(end, "\n}\n\n" + content);
        document.insertString(first.getTextRange().getStartOffset(), "namespace {\n");
      }
      commitAndReformat(project, file, document);
      return findNamespaceWithClass(file, newNamespaceName, className);
    }
  }
}
