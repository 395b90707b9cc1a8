package com.intellij.ide.gdpr.dialog;

/** Waits for a session's value until its peer is ready; called through the hidden look-up. */
public interface SessionCallback {
}
