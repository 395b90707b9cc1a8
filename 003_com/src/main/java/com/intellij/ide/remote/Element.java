package com.intellij.ide.remote;

/** The element a remote item is shown by. */
public interface Element {
}
