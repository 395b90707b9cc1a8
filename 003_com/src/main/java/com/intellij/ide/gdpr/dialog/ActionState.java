package com.intellij.ide.gdpr.dialog;

/** The state of the actions of the account dialog's cards. */
public interface ActionState {
}
