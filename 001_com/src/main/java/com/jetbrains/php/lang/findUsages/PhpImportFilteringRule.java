/*
 * When import usages are filtered out, hides usages that sit inside a PHP use statement, except
 * trait imports. Usages without a PSI element always stay visible.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.rules.ImportFilteringRule;
import com.intellij.usages.rules.PsiElementUsage;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;

public final class PhpImportFilteringRule extends ImportFilteringRule {

  @Override
  public boolean isVisible(@NotNull final Usage usage, @NotNull UsageTarget @NotNull [] targets) {
    if (usage instanceof PsiElementUsage usageWithPsiElement) {
      final PhpUse phpUse = PhpPsiUtil.getParentOfClass(usageWithPsiElement.getElement(), PhpUse.class);
      // Trait use statements count as real usages, so they are not filtered as imports.
      return phpUse == null || phpUse.isTraitImport();
    }
    return true;
  }
}
