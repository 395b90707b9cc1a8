// Stand-in for the platform's IntentionManager: the intentions the descriptors register under intentionAction
// (<className> names the class), each as an intention an editor can offer.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.extensions.ExtensionPointName;

public final class IntentionManager {
  public static final ExtensionPointName<CommonIntentionAction> EP_INTENTION_ACTIONS = ExtensionPointName.create("com.intellij.intentionAction");
  private static final IntentionManager INSTANCE = new IntentionManager();

  public static IntentionManager getInstance() {
    return INSTANCE;
  }

  public IntentionAction[] getIntentionActions() {
    return EP_INTENTION_ACTIONS.getExtensionList().stream().map(CommonIntentionAction::asIntention).toArray(IntentionAction[]::new);
  }
}
