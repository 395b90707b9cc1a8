package com.intellij.ide.about.dialog;

/** The kind of banner a card shows; the kinds are named through hidden strings. */
public enum BannerKind {
}
