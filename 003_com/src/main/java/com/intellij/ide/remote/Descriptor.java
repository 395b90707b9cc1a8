package com.intellij.ide.remote;

/** Identifies one remote item. */
public interface Descriptor {
}
