package com.intellij.ide.remote.handler;

/** What an event is logged for. */
public interface EventTarget {
}
