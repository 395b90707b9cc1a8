/*
 * Builds the usage records that a PHP class move works from. One record covers the class
 * declaration, and its kind depends on three things: whether the scope holds several classes,
 * whether the extract-to-new-file option is on, and whether the scope holder is a namespace. Each
 * found reference to the class gets one more record. A class reference becomes an internal or an
 * external namespace usage, a callback becomes a callback usage, and a PhpDoc reference carries a
 * flag saying whether it moves along with the class. The scope holder's namespace name, with any
 * trailing backslash trimmed, is what decides internal versus external.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpDocRefReferenceContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMoveClassUsageInfoProvider {
  /**
   * The multi-class branch is checked first, so the extract option only matters when the scope
   * holds more than one class. A single-class scope picks its record from the holder type alone.
   */
  public static @NotNull PhpMoveClassUsageInfo createDeclarationUsageInfo(@Nullable PhpPsiElement scopeHolder,
                                                                          @NotNull PhpMoveClassSettings settings) {
    PhpClass clazz = settings.getClassForRefactoring();
    if (settings.isScopeContainsMultipleClasses()) {
      if (settings.isExtractClassOptionEnabled()) {
        PsiDirectory baseDirectory = settings.getBaseDirectory();
        String filePath = settings.getFilePath();
        // The extract option requires the settings to carry both a base directory and a file path;
        // the assert fails if either is missing.
        assert baseDirectory != null && filePath != null;
        return new PhpMoveClassDeclarationInfo.NewFileScopeHolderUsage(clazz, baseDirectory, filePath);
      }
      else if (scopeHolder instanceof PhpNamespace) {
        return new PhpMoveClassMultiDeclarationInfo.MultiNamespaceScopeHolderUsage(clazz, (PhpNamespace)scopeHolder);
      }
      else {
        // The scopeHolder may be null here, for example when the class is not inside any
        // namespace.
        return new PhpMoveClassMultiDeclarationInfo.MultiFileScopeHolderUsage(clazz, scopeHolder);
      }
    }
    if (scopeHolder instanceof PhpNamespace) {
      return new PhpMoveClassDeclarationInfo.NamespaceScopeHolderUsage((PhpNamespace)scopeHolder,
                                                                       settings.getFilePath(),
                                                                       settings.getBaseDirectory(),
                                                                       clazz);
    }
    else {
      return new PhpMoveClassDeclarationInfo.FileScopeHolderUsage(clazz.getContainingFile(),
                                                                  settings.getFilePath(),
                                                                  settings.getBaseDirectory(),
                                                                  clazz);
    }
  }

  public static @Nullable PhpMoveClassUsageInfo createReferenceUsageInfo(@Nullable PhpPsiElement scopeHolder,
                                                                         @NotNull PhpMoveClassSettings settings,
                                                                         @NotNull PsiReference reference) {
    // This is an empty string unless the holder is a namespace with a non-empty name.
    String scopeNamespaceName = getScopeNamespaceName(scopeHolder);
    PhpClass clazz = settings.getClassForRefactoring();
    if (reference instanceof ClassReference) {
      PhpClass parentClass = PhpPsiUtil.getParentOfClass(reference.getElement(), PhpClass.class);
      if (parentClass != null) {
        // Inside the class being moved, a self reference or the class's own name needs no rewrite,
        // so null means no usage is recorded.
        if (parentClass == clazz) {
          if (PhpLangUtil.isSelfReference(((ClassReference)reference)) || PhpLangUtil.equalsClassNames(((ClassReference)reference).getNameCS(),
                                                                                                       clazz.getNameCS())) {
            return null;
          }
        }
        else if (PhpLangUtil.isParentReference((ClassReference)reference) && PhpClassHierarchyUtils.isSuperClass(clazz, parentClass, true)) {
          return null;
        }
      }
      PhpPsiElement referenceScope = PhpCodeInsightUtil.findScopeForUseOperator(reference.getElement());
      // A reference in the same scope holder as a single moved class gets no record and falls
      // through to the final null. With several classes in the scope, every reference is
      // classified.
      if (referenceScope != scopeHolder || settings.isScopeContainsMultipleClasses()) {
        String referenceScopeNamespaceName = getScopeNamespaceName(referenceScope);
        // Example: a holder named "App\Models\" is trimmed to "App\Models", so a reference in the
        // App\Models namespace is internal and one elsewhere is external.
        if (PhpLangUtil.equalsNamespaceNames(referenceScopeNamespaceName, scopeNamespaceName)) {
          return new PhpMoveClassUsageInfo.InternalNamespaceUsage(reference, clazz.getFQN());
        }
        else {
          return new PhpMoveClassUsageInfo.ExternalNamespaceUsage(reference, clazz.getFQN());
        }
      }
    }
    else if (reference instanceof PhpCallbackReferenceBase) {
      return new PhpMoveClassUsageInfo.CallbackClassUsage(reference.getElement(), clazz.getFQN());
    }
    else if (reference instanceof PhpDocType || reference instanceof PhpDocRefReferenceContributor.PhpDocElementReference) {
      // The flag tells the PhpDoc usage whether the comment moves together with the class.
      boolean moved = isMoved(scopeHolder, settings, reference.getElement());
      return new PhpMoveClassUsageInfo.PhpDocClassReferenceUsage(reference, moved, clazz.getFQN());
    }
    return null;
  }

  /**
   * With several classes in the scope, an element counts as moved when it lies inside the target
   * class or inside the doc comment that belongs to that class. Otherwise it counts as moved when
   * it shares the scope holder being moved.
   */
  private static boolean isMoved(@Nullable PhpPsiElement scopeHolder, @NotNull PhpMoveClassSettings settings, @NotNull PsiElement element) {
    if (settings.isScopeContainsMultipleClasses()) {
      PhpClass targetClass = settings.getClassForRefactoring();
      PhpClass parentClass = PhpPsiUtil.getParentOfClass(element, PhpClass.class);
      if (parentClass == targetClass) {
        return true;
      }
      PhpDocComment comment = PhpPsiUtil.getParentOfClass(element, PhpDocComment.class);
      return comment == targetClass.getDocComment();
    }
    PhpPsiElement movedScopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(element);
    return movedScopeHolder == scopeHolder;
  }

  /**
   * Only a namespace holder yields a name. Any other holder, a null holder or an empty name all
   * give "", so these cases compare as the same namespace.
   */
  private static @NotNull String getScopeNamespaceName(@Nullable PhpPsiElement scopeHolder) {
    if (scopeHolder instanceof PhpNamespace) {
      String name = scopeHolder.getName();
      if (StringUtil.isNotEmpty(name)) {
        return StringUtil.trimEnd(name, "\\");
      }
    }
    return "";
  }
}
