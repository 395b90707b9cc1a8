package com.intellij.ide.about.dialog;

/** The key of one value of type {@code T} in a {@link BannerModel}. */
public final class ActionHandler<T> {
}
