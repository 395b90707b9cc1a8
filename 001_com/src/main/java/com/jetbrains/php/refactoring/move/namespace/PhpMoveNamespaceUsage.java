/*
 * Represents each place a namespace move touches as a usage that rewrites itself: the namespace
 * declaration, a namespace reference in code, or a class reference inside a use statement. The
 * factory methods pick the subclass and compute the replacement text. createUsage also consults
 * the aliases imported in the enclosing scope so that aliased references still resolve after the
 * move. performRefactoring runs the subclass edit first and then, if a file configuration was
 * supplied, moves the containing file. An empty new text means removal, so the declaration header
 * or the use entry is deleted rather than rewritten.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.move.dnd.PhpMoveClassesDragAndDropProcessor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveNamespaceUsage extends UsageInfo {

  /**
   * Text the element is rewritten to, already prefixed to a fully qualified name when the
   * reference constructor was asked for one; an empty value makes the subclasses delete instead of
   * replace.
   */
  protected final String myNewReferenceText;
  /**
   * Target for relocating the containing file after the edit; null leaves the file where it is.
   */
  private final PhpFileCreationInfo myMovedFileConfiguration;

  public static PhpMoveNamespaceUsage createDeclarationUsage(@NotNull PhpNamespace namespace,
                                                             @NotNull String newNamespaceName,
                                                             @Nullable PhpFileCreationInfo newRelativePath) {
    return new PhpMoveNamespaceDeclaration(namespace, newNamespaceName, newRelativePath);
  }

  /**
   * A ClassReference is taken to sit in a use statement and gets no alias analysis; every other
   * reference goes through the alias and qualification logic below.
   */
  @Nullable
  public static PhpMoveNamespaceUsage createUsage(@NotNull PsiReference namespace,
                                                  @NotNull String oldNamespaceName,
                                                  @NotNull String newNamespaceName,
                                                  @NotNull String newReferenceText,
                                                  @Nullable PhpFileCreationInfo newFileConfiguration) {
    PsiElement element = namespace.getElement();
    if (namespace instanceof ClassReference) {
      return new PhpMoveNamespaceReferenceInUse(namespace, newNamespaceName, newFileConfiguration, false);
    }
    boolean isInsideUse = PhpPsiUtil.getParentOfClass(element, true, PhpUse.class) != null;
    // A reference written with a leading backslash keeps it, except when the new text is empty.
    boolean fqnExpected = element.getText().startsWith("\\") && !StringUtil.isEmpty(newReferenceText);
    PsiElement parent = element.getParent();
    // A reference that forms the name part of a namespace declaration skips alias handling and
    // falls through to the plain replacement at the end.
    if (!(parent instanceof PhpNamespace)) {
      PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
      // When moving into the global namespace (empty new name) from inside a named namespace, a
      // relative name would resolve against the enclosing namespace, so the result must be fully
      // qualified.
      if (StringUtil.isEmpty(newNamespaceName) && scope instanceof PhpNamespace && !StringUtil.isEmpty(((PhpNamespace)scope).getName()) &&
          !StringUtil.isEmpty(newReferenceText)) {
        fqnExpected = true;
      }
      if (scope != null) {
        Map<String, String> aliases = PhpCodeInsightUtil.getAliasesInScope(scope);
        String alias = PhpLangUtil.toAliasName(element.getText());
        // The reference begins with an alias imported in this scope, so the new text has to be
        // expressed through that import.
        if (aliases.containsKey(alias)) {
          String importedName = PhpLangUtil.toName(aliases.get(alias));
          // This is a plain string prefix check that the moved namespace lies at or under the
          // imported name; for example, old A\B\C with an imported A\B.
          if (StringUtil.startsWith(oldNamespaceName, importedName)) {
            // If the import is the moved namespace itself, the alias now stands for the new
            // namespace; otherwise the import is unchanged. For example, import A\B with old A\B
            // and new X\Y gives \X\Y.
            String newFqn = PhpLangUtil.toFQN(PhpLangUtil.equalsClassNames(importedName, oldNamespaceName) ? newNamespaceName : importedName);
            String newReferenceFqn = PhpLangUtil.toFQN(newReferenceText);
            String shortOldNamespaceName = PhpLangUtil.toShortName(oldNamespaceName);
            // An alias equal to the old short name follows the rename: with old A\B, alias B and
            // new X\Y, the alias becomes Y.
            if (PhpLangUtil.equalsClassNames(shortOldNamespaceName, alias)) {
              alias = PhpLangUtil.toShortName(newNamespaceName);
            }
            // A null result means the new reference cannot be written through this alias, and
            // control falls back to the scope-based qualification below.
            String qualifiedName = PhpCodeInsightUtil.createQualifiedName(newReferenceFqn, newFqn, alias, true);
            if (qualifiedName != null) {
              boolean fqnRequired = !isInsideUse && fqnExpected;
              return new PhpMoveNamespaceReference(namespace, qualifiedName, newFileConfiguration, fqnRequired);
            }
          }
          // Fallback: qualify the new fully qualified text against whatever the scope imports.
          String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scope, PhpLangUtil.toFQN(newReferenceText));
          boolean fqnRequired = !isInsideUse && fqnExpected;
          return new PhpMoveNamespaceReference(namespace, qualifiedName, newFileConfiguration, fqnRequired);
        }
      }
    }
    // Reached for declaration name parts, for references without a use scope, and for references
    // whose first segment is not an imported alias.
    boolean fqnRequired = !isInsideUse && fqnExpected;
    return new PhpMoveNamespaceReference(namespace, newReferenceText, newFileConfiguration, fqnRequired);
  }

  /**
   * Reference-based constructor used by the two reference subclasses.
   */
  public PhpMoveNamespaceUsage(@NotNull PsiReference reference,
                               @NotNull String newReferenceText,
                               @Nullable PhpFileCreationInfo movedFileConfiguration,
                               boolean fqnExpected) {
    super(reference);
    myNewReferenceText = fqnExpected ? PhpLangUtil.toFQN(newReferenceText) : newReferenceText;
    myMovedFileConfiguration = movedFileConfiguration;
  }

  /**
   * Element-based constructor used by the declaration; the text is stored exactly as given.
   */
  public PhpMoveNamespaceUsage(@NotNull PsiElement element,
                               @NotNull String newReferenceText,
                               @Nullable PhpFileCreationInfo movedFileConfiguration) {
    super(element);
    myNewReferenceText = newReferenceText;
    myMovedFileConfiguration = movedFileConfiguration;
  }

  public abstract void moveNamespace();

  /**
   * The tree edit happens before the file move, and the move is skipped if the file is no longer
   * valid.
   */
  public void performRefactoring() {
    moveNamespace();

    if(myMovedFileConfiguration != null) {
      PsiFile file = getFile();
      if (file != null && file.isValid()) {
        PhpMoveClassesDragAndDropProcessor.moveFile(file, myMovedFileConfiguration);
      }
    }
  }

  public static class PhpMoveNamespaceDeclaration extends PhpMoveNamespaceUsage {
    PhpMoveNamespaceDeclaration(@NotNull PsiElement element, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo baseDirectory) {
      super(element, newReferenceText, baseDirectory);
    }

    /**
     * In a braced namespace, the range after the keyword through the identifier is removed, so the
     * braces remain as a global namespace block. If there is no keyword, the range starts at the
     * reference or the identifier. In an unbraced namespace, everything from the keyword through
     * the semicolon (or the identifier if no semicolon exists) is removed.
     */
    private static void deleteNamespaceDeclaration(@NotNull PhpNamespace namespace,
                                                   @NotNull PsiElement identifier,
                                                   @Nullable PsiElement namespaceReference) {
      PsiElement kwNamespace = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.kwNAMESPACE);
      boolean braced = namespace.isBraced();
      if (braced) {
        PsiElement firstElementToDelete = kwNamespace == null ? (namespaceReference == null ? identifier : namespaceReference)
                                                              : kwNamespace.getNextSibling();
        namespace.deleteChildRange(firstElementToDelete, identifier);
      } else {
        PsiElement semicolon = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.opSEMICOLON);
        namespace.deleteChildRange(kwNamespace, semicolon == null ? identifier : semicolon);
      }
    }



    @Override
    public void moveNamespace() {
      PhpNamespace namespace = getNamespace();
      moveNamespace(namespace, myNewReferenceText);
    }

    /**
     * Rewrites the parent-namespace segment and the last identifier separately, leaving either
     * untouched when it already matches. It is static so it can run without a usage instance.
     */
    public static void moveNamespace(PhpNamespace namespace, String newReferenceText) {
      PsiElement identifier = namespace.getNameIdentifier();
      PsiElement namespaceReference = PhpPsiUtil.getChildOfType(namespace, PhpElementTypes.NS_REFERENCE);
      if (StringUtil.isEmpty(newReferenceText)) {
        assert identifier != null;
        deleteNamespaceDeclaration(namespace, identifier, namespaceReference);
        return;
      }
      // For new text A\B\C, the new parent is A\B and the new short name is C.
      String newParentName = PhpLangUtil.toName(PhpLangUtil.getParentNamespaceFQN(PhpLangUtil.toFQN(newReferenceText)));
      String parentNamespaceName = PhpLangUtil.toName(namespace.getParentNamespaceName());
      // The target has no parent namespace, so the existing qualifier segment is dropped and only
      // the identifier remains.
      if (StringUtil.isEmpty(newParentName)) {
        if (namespaceReference != null) {
          namespaceReference.getParent().deleteChildRange(namespaceReference, namespaceReference);
        }
      }
      else if (!PhpLangUtil.equalsClassNames(parentNamespaceName, newParentName)) {
        PsiElement newNamespaceReference = PhpPsiElementFactory.createNamespaceReference(namespace.getProject(), newParentName, false);
        if (namespaceReference != null) {
          namespaceReference.replace(newNamespaceReference);
        }
        else if (identifier != null) {
          // A declaration that had no qualifier gets the new parent inserted before its
          // identifier.
          identifier.getParent().addBefore(newNamespaceReference, identifier);
        }
      }

      String name = namespace.getName();
      String newName = PhpLangUtil.toShortName(newReferenceText);
      if (!PhpLangUtil.equalsClassNames(name, newName) && identifier != null) {
        // Only the IDENTIFIER token of a throwaway parsed declaration is kept and swapped in.
        PsiElement newIdentifier = PhpPsiElementFactory.createFromText(namespace.getProject(), PhpTokenTypes.IDENTIFIER, "namespace Foo\\" + newName + ";");
        identifier.replace(newIdentifier);
      }
    }

    @NotNull
    private PhpNamespace getNamespace() {
      PsiElement element = getElement();
      // Holds because createDeclarationUsage is the only caller of this constructor and it passes
      // a PhpNamespace.
      assert element instanceof PhpNamespace;
      return (PhpNamespace)element;
    }
  }

  private static class PhpMoveNamespaceReference extends PhpMoveNamespaceUsage {
    PhpMoveNamespaceReference(@NotNull PsiReference reference,
                              @NotNull String newReferenceText,
                              @Nullable PhpFileCreationInfo fileConfiguration,
                              boolean fqnExpected) {
      super(reference, newReferenceText, fileConfiguration, fqnExpected);
    }

    @Override
    public void moveNamespace() {
      PsiElement element = getElement();
      // Elements that are not namespace references are left unchanged.
      if (element instanceof PhpNamespaceReference) {
        PsiElement parent = element.getParent();
        PhpCodeEditUtil.replaceNamespaceReference((PhpPsiElement)parent, myNewReferenceText, (PhpNamespaceReference)element);
      }
    }
  }

  private static class PhpMoveNamespaceReferenceInUse extends PhpMoveNamespaceUsage {
    PhpMoveNamespaceReferenceInUse(@NotNull PsiReference reference,
                                   @NotNull String newReferenceText,
                                   @Nullable PhpFileCreationInfo fileConfiguration,
                                   boolean fqnExpected) {
      super(reference, newReferenceText, fileConfiguration, fqnExpected);
    }

    @Override
    public void moveNamespace() {
      ClassReference reference = getClassReference();
      PhpUseList useList = PhpPsiUtil.getParentOfClass(reference, PhpUseList.class);
      assert useList != null;
      if (StringUtil.isEmpty(myNewReferenceText)) {
        PhpUse[] declarations = useList.getDeclarations();
        assert !ArrayUtil.isEmpty(declarations);
        // A list with a single declaration is removed whole so that no empty use statement
        // remains. Otherwise only the clause containing this reference is removed.
        if (declarations.length == 1) {
          useList.getParent().deleteChildRange(useList, useList);
        }
        else {
          PsiElement parent = reference.getParent();
          useList.deleteChildRange(parent, parent);
        }
      }
      else {
        // With non-empty text, the reference is replaced by a new class reference parsed from the
        // stored text.
        ClassReference newReference = PhpPsiElementFactory.createClassReference(reference.getProject(), myNewReferenceText);
        reference.replace(newReference);
      }
    }

    @NotNull
    private ClassReference getClassReference() {
      PsiElement element = getElement();
      assert element instanceof ClassReference;
      return (ClassReference)element;
    }
  }
}
