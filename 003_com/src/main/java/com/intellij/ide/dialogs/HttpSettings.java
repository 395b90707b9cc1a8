package com.intellij.ide.dialogs;

/** The settings a signed account token carries, as {@link com.intellij.ide.remote.CachedValue} reads them. */
public abstract class HttpSettings {
}
