// Stand-in for the platform's CommonIntentionAction: what intentions and mod-command actions share.
package com.intellij.codeInsight.intention;

public interface CommonIntentionAction {
  CommonIntentionAction[] EMPTY_ARRAY = new CommonIntentionAction[0];

  String getFamilyName();

  /** This action as an intention that an editor can offer. */
  IntentionAction asIntention();
}
