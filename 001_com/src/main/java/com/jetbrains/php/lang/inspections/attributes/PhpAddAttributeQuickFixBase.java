/*
 * Adds a PHP attribute, given as text, in front of a function declaration and then imports the
 * attribute's class. applyFix finds the function enclosing the element the fix was invoked on and
 * hands it to addAttribute. addAttribute builds an attributes list from the text with the PSI
 * factory and inserts it before the owner's first child. importClassReference then rewrites the
 * inserted attribute's class reference to the name returned by the import.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddAttributeQuickFixBase extends PsiUpdateModCommandQuickFix {

  private final String myAttributeText;

  public PhpAddAttributeQuickFixBase(String attributeText) {
    myAttributeText = attributeText;
  }

  @Override
  public @IntentionFamilyName @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.add.attribute", PhpLangUtil.toShortName(myAttributeText));
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // When no enclosing Function is found this is null, and addAttribute then does nothing.
    Function function = PhpPsiUtil.getParentOfClass(element, false, Function.class);

    addAttribute(function, myAttributeText);
  }

  public static void addAttribute(@Nullable PhpAttributesOwner attributeOwner, @NotNull String attributeText) {
    if (attributeOwner == null) {
      return;
    }

    PhpAttributesList attributesList = PhpPsiElementFactory.createAttributesList(attributeOwner.getProject(), attributeText);

    // Inserting before the first child puts the attribute at the very start of the declaration.
    // The cast assumes addBefore returns the inserted element as a PhpAttributesList.
    PhpAttributesList addedAttribute = (PhpAttributesList)attributeOwner.addBefore(attributesList, attributeOwner.getFirstChild());
    importClassReference(attributeOwner.getProject(), addedAttribute);
  }

  private static void importClassReference(@NotNull Project project, PhpAttributesList attribute) {
    // Only the first attribute of the list is imported. This assumes the attribute text yields at
    // least one attribute that has a class reference.
    ClassReference attributeReference = ((PhpAttribute)ContainerUtil.getFirstItem(attribute.getAttributes())).getClassReference();
    assert attributeReference != null;
    // The reference text is converted to a fully qualified name before importing. The name the
    // import returns then replaces the original reference.
    String qualifiedName =
      PhpMoveMemberProcessor.importClassAndGetName(attributeReference, Collections.emptyList(), PhpLangUtil.toFQN(attributeReference.getText()));
    attributeReference.replace(PhpPsiElementFactory.createClassReference(project, qualifiedName));
  }
}
