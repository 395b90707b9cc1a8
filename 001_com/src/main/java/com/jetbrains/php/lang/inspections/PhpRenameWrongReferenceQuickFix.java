/*
 * Offers a rename template for a PHP reference together with every look-alike reference in the
 * same scope, so that one edit renames them all. invoke collects, inside the reference's scope
 * holder, the references of exactly the same class that isSameReference matches child by child up
 * to the name. It then turns each one's name node into a template field. The invoked reference
 * gets an editable field, offered with lookup names taken from the classes its class reference
 * resolves to, and the others copy whatever is typed there.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.ModTemplateBuilder;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.Arrays;
import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRenameWrongReferenceQuickFix extends PsiUpdateModCommandAction<PhpReference> {
  /**
   * Template variable names: the editable field on the invoked reference, and the dependent fields
   * that copy its value.
   */
  private static final String CURRENT_VAR = "CURRENT_VAR";
  private static final String OTHER_VAR = "OTHER_VAR";

  public PhpRenameWrongReferenceQuickFix(@NotNull PhpReference element) {
    super(element);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpReference reference, @NotNull ModPsiUpdater updater) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(reference);
    if (scopeHolder == null) return;

    // findChildrenOfType also returns subclasses, so the exact-class test keeps, say, a method
    // reference from matching a field reference; the invoked reference itself passes the filter
    // too.
    Collection<PhpReference> sameReferences = ContainerUtil.filter(
      PsiTreeUtil.findChildrenOfType(scopeHolder, reference.getClass()),
      it -> it.getClass() == reference.getClass() && isSameReference(it, reference)
    );

    PsiElement nameNode = extractElementToRename(reference);
    if (nameNode == null) return;

    ModTemplateBuilder builder = updater.templateBuilder();

    // A null name starts the field as an empty string; the lookup strings are member names, or
    // none when the reference has no class reference.
    ConstantNode expression = new ConstantNode(StringUtil.notNullize(reference.getName())).withLookupStrings(getClassReferenceMembersNames(reference));
    for (PhpReference ref : sameReferences) {
      PsiElement element = extractElementToRename(ref);
      if (element == null) continue;

      // Only the invoked reference gets the editable field; the other fields depend on
      // CURRENT_VAR, and false means the template does not stop on them.
      if (ref.equals(reference)) {
        builder.field(element, CURRENT_VAR, expression);
      }
      else {
        builder.field(element, OTHER_VAR, CURRENT_VAR, false);
      }
    }
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("php.rename.wrong.reference.quick.fix.family.name");
  }

  /**
   * Resolves each FQN type of the class reference through PhpIndex and collects the own methods
   * (for a method reference) or own fields (otherwise). For example, $x->fo with $x typed \A,
   * where A declares foo and bar, gives foo and bar; a non-member reference gives an empty array.
   */
  private static String[] getClassReferenceMembersNames(PhpReference originalReference) {
    PhpExpression classReference = originalReference instanceof MemberReference ? ((MemberReference)originalReference).getClassReference() : null;
    if (classReference == null) return ArrayUtil.EMPTY_STRING_ARRAY;

    PhpIndex index = PhpIndex.getInstance(classReference.getProject());

    return StreamEx.of(classReference.getGlobalType().getTypes())
      .filter(PhpLangUtil::isFqn)
      .flatMap(fqn -> index.getAnyByFQN(fqn).stream())
      .flatMap(aClass -> Arrays.stream(
        originalReference instanceof MethodReference ? aClass.getOwnMethods() : aClass.getOwnFields()
      ))
      .map(PhpNamedElement::getName)
      .distinct()
      .toArray(String.class);
  }

  @Nullable
  private static PsiElement extractElementToRename(PhpReference reference) {
    ASTNode node = reference.getNameNode();
    return node != null ? node.getPsi() : null;
  }

  /**
   * Walks both references' children in step, skipping whitespace, and needs each pair to be
   * equivalent. The name is compared before the stop test, so $a->foo matches $a->foo, while
   * $a->foo and $a->bar fail on foo versus bar.
   */
  private static boolean isSameReference(PhpReference first, PhpReference second) {
    PsiElement f = first.getFirstChild();
    PsiElement s = second.getFirstChild();

    for (; f != null; f = PhpPsiUtil.getNextSiblingIgnoreWhitespace(f, true),
      s = PhpPsiUtil.getNextSiblingIgnoreWhitespace(s, true)) {
      // The second reference running out of children first counts as a mismatch.
      if (s == null) return false;
      if (!PsiEquivalenceUtil.areElementsEquivalent(f, s)) return false;
      if (f.getNode() == first.getNameNode() || s.getNode() == second.getNode()) {
        return true;
      }
    }

    // Reached when the first reference runs out of children; it matches only if the second has
    // run out too.
    return s == null;
  }

  /**
   * Returns a new array with this action, wrapped as a LocalQuickFix, added after the given fixes.
   */
  public static LocalQuickFix @NotNull [] appendQuickFix(@NotNull PhpReference reference, LocalQuickFix[] fixes) {
    return ArrayUtil.append(fixes, LocalQuickFix.from(new PhpRenameWrongReferenceQuickFix(reference)));
  }
}
