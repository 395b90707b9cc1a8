package com.intellij.ide.remote;

/** The description of a remote proxy's root item. */
public interface Description {
}
