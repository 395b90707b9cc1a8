/*
 * Supplies the PHP inheritors code vision hint. For a class member it counts overriding members.
 * For a trait it counts its usages, and for other classes it counts subclasses. Counting is capped
 * by the "php.code.vision.hierarchy.limit" advanced setting, and getText turns the capped count
 * into a localized label. Clicks are first mapped with
 * PhpReferencesCodeVisionProvider.adjustElement. They then open the gutter navigation popup and
 * are logged through PhpCodeVisionUsageCollector as inheritors clicks.
 */
package com.jetbrains.php.hints;

import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering;
import com.intellij.codeInsight.hints.codeVision.CodeVisionProviderBase;
import com.intellij.codeInsight.hints.codeVision.InheritorsCodeVisionProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLineMarkerProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;

import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInheritorsCodeVisionProvider extends InheritorsCodeVisionProvider {

  /**
   * getId returns this value as the provider's identifier.
   */
  static final String ID = "php.inheritors";

  @Override
  public boolean acceptsFile(@NotNull PsiFile file) {
    return file instanceof PhpFile;
  }

  /**
   * Because && binds tighter than ||, three alternatives are accepted. The first is a named
   * PhpClass that is neither an alias nor an enum. The second is a fields list holding exactly one
   * field. The third is a class member other than an enum case, field, doc element or renameable
   * fake element.
   */
  @Override
  public boolean acceptsElement(@NotNull PsiElement element) {
    return element instanceof PhpClass && !((PhpClass)element).isAnonymous() && !(element instanceof PhpClassAlias)
           && !((PhpClass)element).isEnum() ||
           element instanceof PhpClassFieldsList && ((PhpClassFieldsList)element).getFields().size() == 1 ||
           element instanceof PhpClassMember && !(element instanceof PhpEnumCase) && !(element instanceof Field) &&
           !(element instanceof PhpDocPsiElement) && !(element instanceof RenameableFakePsiElement);
  }

  @Nullable
  @Override
  public CodeVisionProviderBase.CodeVisionInfo getVisionInfo(@NotNull PsiElement element, @NotNull PsiFile file) {
    // A one-element array so the lambdas below can increment the counter.
    int[] count = new int[1];
    int limit = AdvancedSettings.getInt("php.code.vision.hierarchy.limit");

    // When a preview hint is available, it is returned as is and no hierarchy search runs.
    String preview = PhpReferencesCodeVisionProvider.getHintForPreview(file, element, true);
    if (preview != null) {
      return new CodeVisionProviderBase.CodeVisionInfo(preview, null, true);
    }

    // Only the adjusted element is tested for PhpClassMember, while the class branch below tests
    // the original element.
    PsiElement adjusted = PhpReferencesCodeVisionProvider.adjustElement(element);
    if (adjusted instanceof PhpClassMember member) {
      PhpClass containingClass = member.getContainingClass();

      if (containingClass != null) {
        // The processor returns false once the counter passes the limit, which stops the walk.
        // With a limit of 100 and 150 overrides, the count ends at 101.
        PhpClassHierarchyUtils.processOverridingMembers(member, (curMember, subClass, baseClass) -> ++count[0] <= limit);
        @Nls String itemText = getText(count[0], member, containingClass, "code.vision.overrides.hint", limit);
        // The last argument becomes false once the limit was exceeded.
        return itemText == null ? null : new CodeVisionProviderBase.CodeVisionInfo(itemText, count[0], count[0] <= limit);
      }
    }
    else if (element instanceof PhpClass clazz) {
      var index = PhpIndex.getInstance(element.getProject());
      if (clazz.isTrait()) {
        // Trait usages are counted in full with size(), so this count can exceed the limit;
        // getText clamps it for display.
        count[0] = index.getTraitUsages(clazz).size();
      }
      else {
        index.processAllSubclasses(clazz.getFQN(), c -> ++count[0] <= limit);
      }

      @Nls String itemText = getText(count[0], clazz, clazz, "code.vision.inheritors.hint", limit);
      return itemText == null ? null : new CodeVisionProviderBase.CodeVisionInfo(itemText, count[0], count[0] <= limit);
    }
    return null;
  }

  @Nullable
  @Override
  public String getHint(@NotNull PsiElement element, @NotNull PsiFile file) {
    CodeVisionProviderBase.CodeVisionInfo info = getVisionInfo(element, file);
    return info == null ? null : info.getText();
  }

  /**
   * Returns null for a zero count, so no hint is shown. Otherwise the message gets the clamped
   * count and a 0/1 flag for "more than the limit". For example, a count of 101 with a limit of
   * 100 passes 100 and 1. A trait that is its own target uses the "used in" message, and members
   * or classes whose containing class is an interface use the implementations message.
   */
  private static @Nls @Nullable String getText(int count,
                                               PsiElement target,
                                               PhpClass containingClass,
                                               String key,
                                               int limit) {
    if (count <= 0) return null;
    int countForUI = Math.min(count, limit);
    int greaterThenLimit = count > limit ? 1 : 0;
    if (target == containingClass && ((PhpClass)target).isTrait()) {
      return PhpBundle.message("code.vision.used.in.hint", countForUI, greaterThenLimit);
    }
    return containingClass.isInterface()
           ? PhpBundle.message("code.vision.implementations.hint", countForUI, greaterThenLimit)
           : PhpBundle.message(key, countForUI, greaterThenLimit);
  }

  @Override
  public void handleClick(@NotNull Editor editor, @NotNull PsiElement element, @Nullable MouseEvent event) {
    // Any adjusted element that is not a class is cast to PhpClassMember and navigated to its
    // overriding members via findChildrenMembers.
    element = PhpReferencesCodeVisionProvider.adjustElement(element);
    if (element instanceof PhpClass) {
      new PhpLineMarkerProvider.PhpClassGutterIconNavigationHandler((PhpClass)element).navigate(event, element);
    }
    else {
      new PhpLineMarkerProvider.PhpMemberGutterIconNavigationHandler((PhpClassMember)element,
                                                                     PhpLineMarkerProvider::findChildrenMembers)
        .navigate(event, element);
    }
  }

  @Override
  public void logClickToFUS(final @NotNull PsiElement element, final @NotNull String hint) {
    // Logs the adjusted element so the reported location matches the element whose hint was
    // computed.
    final PsiElement adjustedElement = PhpReferencesCodeVisionProvider.adjustElement(element);
    PhpCodeVisionUsageCollector.logInheritorsHintClicked(adjustedElement, hint);
  }

  @Override
  public @NotNull List<CodeVisionRelativeOrdering> getRelativeOrderings() {
    return Collections.emptyList();
  }

  @Override
  public @NotNull String getId() {
    return ID;
  }
}
