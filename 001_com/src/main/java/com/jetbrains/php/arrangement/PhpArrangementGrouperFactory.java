package com.jetbrains.php.arrangement;

import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the PHP grouper of a grouping rule of the arrangement, or null where PHP has none for the rule's grouping.
 */
public interface PhpArrangementGrouperFactory {
  /**
   * Called per grouping rule; a null result means PHP applies nothing for that rule.
   */
  @Nullable PhpArrangementGrouper getPhpArrangementGrouper(@NotNull ArrangementGroupingRule rule);
}
