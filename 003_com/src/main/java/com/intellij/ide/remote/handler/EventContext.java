package com.intellij.ide.remote.handler;

/** Where an event happened. */
public interface EventContext {
}
