/*
 * Suggests replacing the PCRE n modifier, under which plain groups do not capture, with explicit
 * non-capturing groups, for PHP 8.2 and later. doCheck acts only on the n modifier and collects
 * the pattern's unnamed capturing groups. If there are any, it registers one problem over the
 * given range, with a fix attached. The fix holds smart pointers to those groups, removes the
 * modifier from the literal and rewrites each group as (?:...), so the same groups stay
 * non-capturing without the modifier.
 */
package com.jetbrains.php.lang.inspections.regexp;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.intellij.lang.regexp.inspection.RegExpReplacementUtil;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.intellij.lang.regexp.psi.RegExpPattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNModifierCanBeReplacedWithNonCapturingGroupInspection extends PhpRegExpModifierInspectionBase {

  @Override
  protected void doCheck(@NotNull ProblemsHolder holder,
                         @NotNull List<Character> phpRegExpModifiers,
                         @NotNull Character modifier,
                         @NotNull TextRange textRange,
                         @NotNull StringLiteralExpression expression,
                         @NotNull RegExpPattern pattern) {
    if (!modifier.equals(PhpRegExpModifier.PCRE_N.getCharacter())) {
      return;
    }

    // Named groups still capture under n, so they are left out; the search includes groups nested
    // at any depth.
    Collection<RegExpGroup> capturingGroups = PsiTreeUtil.findChildrenOfType(pattern, RegExpGroup.class).stream()
      .filter(RegExpGroup::isCapturing).filter(Predicate.not(RegExpGroup::isAnyNamedGroup))
      .collect(Collectors.toList());

    // With no plain groups there is nothing to rewrite, so no problem is reported.
    if (capturingGroups.isEmpty()) {
      return;
    }

    holder
      .problem(expression, PhpBundle.message("inspection.php.regexp.n.modifier.can.be.replaced.with.non.capturing.groups"))
      .range(textRange)
      .fix(new PhpReplaceNModifierWithNonCapturingGroupQuickFix(expression, capturingGroups, modifier))
      .register();
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP820;
  }

  private static class PhpReplaceNModifierWithNonCapturingGroupQuickFix
    extends PsiUpdateModCommandAction<StringLiteralExpression> {
    private final Collection<SmartPsiElementPointer<RegExpGroup>> myGroups;
    private final char myModifierToDelete;

    protected PhpReplaceNModifierWithNonCapturingGroupQuickFix(@NotNull StringLiteralExpression element,
                                                               @NotNull Collection<RegExpGroup> groups,
                                                               char modifierToDelete) {
      super(element);
      // Smart pointers let the fix find the groups again when it runs later, after the PSI may
      // have been rebuilt.
      SmartPointerManager manager = SmartPointerManager.getInstance(element.getProject());
      myGroups = ContainerUtil.map(groups, group -> manager.createSmartPsiElementPointer(group));
      myModifierToDelete = modifierToDelete;
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull StringLiteralExpression element, @NotNull ModPsiUpdater updater) {
      // Groups whose pointer no longer resolves are dropped, and the rest are mapped to the copies
      // the updater edits.
      List<RegExpGroup> groups = myGroups.stream()
        .map(SmartPsiElementPointer::getElement)
        .filter(Objects::nonNull)
        .map(updater::getWritable)
        .toList();
      Project project = context.project();
      // Example: '/(a)(?<x>b)/n' becomes '/(?:a)(?<x>b)/', and which groups capture stays
      // unchanged.
      PhpRegExpModifierInspectionBase.PhpRemoveRegExpModifierQuickFix.deleteModifier(element, myModifierToDelete, project);
      // Each group is rebuilt from its inner pattern's unescaped text, wrapped in (?: and ).
      groups.forEach(group -> RegExpReplacementUtil.replaceInContext(group, "(?:" + group.getPattern().getUnescapedText() + ")"));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.php.regexp.replace.n.modifier.with.non.capturing.groups");
    }
  }
}
