package com.intellij.ide.collab;

/** Describes the collaboration card of the account dialog: the about dialog's descriptor for a shared session. */
public interface Descriptor extends com.intellij.ide.about.Descriptor {
}
