package com.intellij.ide.sharing.ui.model;

/** One entry a detail card shows. */
public interface DetailEntry {
}
