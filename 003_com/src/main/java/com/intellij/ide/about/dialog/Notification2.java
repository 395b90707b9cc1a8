package com.intellij.ide.about.dialog;

/** A notification a card of the account dialog shows as a banner: its text, actions and whether it can be closed. */
public interface Notification2 {
}
