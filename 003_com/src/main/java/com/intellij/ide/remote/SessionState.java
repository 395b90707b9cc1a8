package com.intellij.ide.remote;

/** A state of a {@link PluginSession}; its instances are held in fields reached through the hidden member look-up. */
public final class SessionState {
}
