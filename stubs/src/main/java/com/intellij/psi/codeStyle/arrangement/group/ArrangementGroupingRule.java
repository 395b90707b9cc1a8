// Stand-in for the platform's ArrangementGroupingRule: a grouping of the arrangement (e.g. dependent methods) with the
// order of the entries it groups.
package com.intellij.psi.codeStyle.arrangement.group;

import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;

public class ArrangementGroupingRule {
  private final ArrangementSettingsToken myGroupingType;
  private final ArrangementSettingsToken myOrderType;

  public ArrangementGroupingRule(ArrangementSettingsToken groupingType) {
    this(groupingType, StdArrangementTokens.Order.KEEP);
  }

  public ArrangementGroupingRule(ArrangementSettingsToken groupingType, ArrangementSettingsToken orderType) {
    myGroupingType = groupingType;
    myOrderType = orderType;
  }

  public ArrangementSettingsToken getGroupingType() {
    return myGroupingType;
  }

  public ArrangementSettingsToken getOrderType() {
    return myOrderType;
  }
}
