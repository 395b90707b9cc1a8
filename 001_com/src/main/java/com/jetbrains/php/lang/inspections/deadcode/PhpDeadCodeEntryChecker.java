/*
 * Marks PHP file and namespace PSI elements as dead-code entry points, so the inspection starts
 * its usage search from them. Both isEntryPoint overloads go through the PSI-only check. A public
 * boolean flag records whether the user has this entry-point kind switched on. readExternal and
 * writeExternal persist that flag through XmlSerializer, skipping values equal to their defaults.
 */
package com.jetbrains.php.lang.inspections.deadcode;

import com.intellij.codeInspection.reference.EntryPoint;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElement;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.stubs.PhpFileElementType;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public final class PhpDeadCodeEntryChecker extends EntryPoint {
  /**
   * Kept public because XmlSerializer binds public fields; with the default true, only a false
   * value is written out.
   */
  public boolean PHP_STANDARD_ENTRY_POINTS_CHECK = true;

  @Override
  @NotNull
  public String getDisplayName() {
    return PhpBundle.message("php.dead.code.entries");
  }

  @Override
  public boolean isEntryPoint(@NotNull RefElement refElement, @NotNull PsiElement psiElement) {
    // The RefElement is ignored, so the reference-graph path and the plain PSI path always agree.
    return isEntryPoint(psiElement);
  }

  @Override
  public boolean isEntryPoint(@NotNull PsiElement psiElement) {
    // Validity is checked after the type test, so a file or namespace element that has become
    // invalid is not reported as an entry point.
    return PhpPsiUtil.isOfType(psiElement, PhpFileElementType.FILE, PhpStubElementTypes.NAMESPACE) &&
           psiElement.isValid();
  }

  @Override
  public boolean isSelected() {
    return PHP_STANDARD_ENTRY_POINTS_CHECK;
  }

  @Override
  public void setSelected(boolean selected) {
    PHP_STANDARD_ENTRY_POINTS_CHECK = selected;
  }

  @Override
  public void readExternal(Element element) throws InvalidDataException {
    XmlSerializer.deserializeInto(this, element);
  }

  @Override
  public void writeExternal(Element element) throws WriteExternalException {
    XmlSerializer.serializeInto(this, element, new SkipDefaultValuesSerializationFilters());
  }
}
