package com.intellij.ide.about.dialog;

/** An action a card's notification offers. */
public interface NotificationAction2 {
}
