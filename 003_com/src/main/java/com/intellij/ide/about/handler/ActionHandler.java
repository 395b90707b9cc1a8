package com.intellij.ide.about.handler;

/** Handles an action taken on a card of the account dialog. */
public interface ActionHandler {
}
