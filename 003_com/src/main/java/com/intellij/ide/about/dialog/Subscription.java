package com.intellij.ide.about.dialog;

/** A listener's hold on a {@link BannerModel} value; ends it when unsubscribed. */
@FunctionalInterface
public interface Subscription {
  void unsubscribe();
}
