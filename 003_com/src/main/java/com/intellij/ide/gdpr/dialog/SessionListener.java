package com.intellij.ide.gdpr.dialog;

/** Told of a session's peer changing and of the session closing; its methods are called through the hidden look-up. */
public interface SessionListener {
}
