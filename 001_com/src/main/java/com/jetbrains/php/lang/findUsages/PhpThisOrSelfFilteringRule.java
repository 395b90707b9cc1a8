package com.jetbrains.php.lang.findUsages;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.rules.UsageFilteringRule;
import com.jetbrains.php.lang.PhpLangUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Hides the usages of a class that name it only from inside itself: {@code $this}, {@code self} and {@code static}.
 */
public final class PhpThisOrSelfFilteringRule implements UsageFilteringRule {
  /**
   * One shared instance; the rule keeps no state.
   */
  public static final PhpThisOrSelfFilteringRule INSTANCE = new PhpThisOrSelfFilteringRule();

  private PhpThisOrSelfFilteringRule() {
  }

  @Override
  public boolean isVisible(@NotNull Usage usage, UsageTarget @NotNull [] targets) {
    // A usage without a PSI element is always shown.
    if (!(usage instanceof PsiElementUsage psiUsage)) return true;
    var element = psiUsage.getElement();
    // Hidden as soon as the element is any one of the three references.
    return !PhpLangUtil.isThisReference(element) && !PhpLangUtil.isSelfReference(element) && !PhpLangUtil.isStaticReference(element);
  }
}
