/*
 * Static helpers that decide success: a message counts as successful only if it has a summary, and
 * a summary counts as successful when its text starts with the success-summary prefix.
 */
package com.jetbrains.php.composer.actions.log.lang.psi;

import com.jetbrains.php.composer.actions.log.ComposerLogConsoleViewInterface;

public final class ComposerLogPsiImplUtilClass {

    public static boolean isSuccessful(ComposerLogMessage message) {
        ComposerLogSummary summary = message.getComposerLogSummary();
        return summary != null && summary.isSuccessful();
    }

    public static boolean isSuccessful(ComposerLogSummary summary) {
        String text = summary.getText();
        return text.startsWith(ComposerLogConsoleViewInterface.MessagePart.SUCCESS_SUMMARY.getPrefix());
    }
}
