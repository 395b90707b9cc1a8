package com.intellij.ide.remote.handler;

/** The action a logged event is about. */
public interface ActionHandler {
}
