package com.intellij.ide.about;

/** Describes what a card of the account dialog shows. */
public interface Descriptor {
}
