/*
 * Intention inside a trait `use` block that qualifies a bare method reference with a trait name,
 * e.g. turning `hello insteadof B` into `A::hello insteadof B`. It collects the traits of the
 * enclosing class that declare a method of that name, written relative to the surrounding use
 * scope, and picks one as the default. It replaces the reference with a newly built
 * `Trait::method` reference. A template field is then placed on the trait part, with the other
 * candidates offered as lookup choices. When the scope or the class can't be found, or no trait
 * name can be chosen, the action does nothing.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiBasedModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpReplaceTraitMethodReferenceWithAbsoluteIntentionAction extends PsiBasedModCommandAction<MethodReference> {
  PhpReplaceTraitMethodReferenceWithAbsoluteIntentionAction(@NotNull MethodReference reference) {
    super(reference);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("replace.with.absolute.reference");
  }

  @Override
  protected @NotNull ModCommand perform(@NotNull ActionContext context, @NotNull MethodReference methodReference) {
    Set<String> possibleTraitNames = getPossibleTraitNames(methodReference);
    if (possibleTraitNames == null) return ModCommand.nop();

    String suggestedTraitName = getSuggestedTraitName(methodReference, possibleTraitNames);
    if (suggestedTraitName == null) return ModCommand.nop();

    String absoluteMethodReference = getAbsoluteMethodReference(methodReference, suggestedTraitName);

    // The replacement is applied to `ref`, the element passed to the update, while names and text
    // are computed beforehand from the original reference.
    return ModCommand.psiUpdate(methodReference, (ref, updater) -> {
      MethodReference replacedElement = doReplaceWithAbsoluteMethodReference(ref, absoluteMethodReference);
      PsiElement classReference = Objects.requireNonNull(replacedElement.getFirstPsiChild());
      // The inserted trait name becomes an editable field; its default is the suggested name and
      // the candidate names are offered for completion.
      updater.templateBuilder().field(classReference, new ConstantNode(suggestedTraitName).withLookupStrings(possibleTraitNames));
    });
  }

  /**
   * The factory needs a whole class to parse a method reference, so the reference is placed in a
   * minimal dummy class with a `use ... insteadof` rule and the reference parsed from it is used.
   */
  private static MethodReference doReplaceWithAbsoluteMethodReference(MethodReference methodReference, String absoluteMethodReference) {
    return (MethodReference)methodReference.replace(
      PhpPsiElementFactory.createMethodReference(methodReference.getProject(), "class bar{use foo{%s insteadof a;}}".formatted(absoluteMethodReference)));
  }

  private static @NotNull String getAbsoluteMethodReference(MethodReference methodReference, String suggestedTraitName) {
    return suggestedTraitName + "::" + methodReference.getName();
  }

  @Nullable
  private static String getSuggestedTraitName(MethodReference methodReference, Set<String> possibleTraitNames) {
    PhpTraitUseRule traitUseRule = PhpPsiUtil.getParentOfClass(methodReference, PhpTraitUseRule.class);
    assert traitUseRule != null;

    return possibleTraitNames.isEmpty()
           ? ArrayUtil.getFirstElement(traitUseRule.getTraitNames())
           : ContainerUtil.getFirstItem(possibleTraitNames);
  }

  @Nullable
  private static Set<String> getPossibleTraitNames(MethodReference methodReference) {
    String methodName = methodReference.getName();
    PhpPsiElement operator = PhpCodeInsightUtil.findScopeForUseOperator(methodReference);
    if (operator == null) {
      return null;
    }

    PhpClass containingClass = PhpPsiUtil.getParentOfClass(methodReference, PhpClass.class);
    if (containingClass == null) {
      return null;
    }

    return Arrays.stream(containingClass.getTraits())
      .filter(trait -> trait.findMethodByName(methodName) != null)
      .map(trait -> PhpCodeInsightUtil.createQualifiedName(operator, trait.getFQN()))
      .collect(Collectors.toSet());
  }
}
