package com.intellij.ide.remote.options;

/** The value the user chose for an option of a confirmation dialog. */
public interface OptionValue {
}
