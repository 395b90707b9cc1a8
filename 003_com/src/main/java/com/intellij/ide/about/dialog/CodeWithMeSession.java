package com.intellij.ide.about.dialog;

/** The model of a shared-session card. */
public interface CodeWithMeSession {
}
