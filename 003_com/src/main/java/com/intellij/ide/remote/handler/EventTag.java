package com.intellij.ide.remote.handler;

/** A tag a logged event carries. */
public interface EventTag {
}
