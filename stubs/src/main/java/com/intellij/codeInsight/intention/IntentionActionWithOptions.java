// Stand-in for the platform's IntentionActionWithOptions: an intention that offers further choices of its own.
package com.intellij.codeInsight.intention;

public interface IntentionActionWithOptions extends IntentionAction {
}
