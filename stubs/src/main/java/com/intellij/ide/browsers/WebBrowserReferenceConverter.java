// Stand-in for the platform's WebBrowserReferenceConverter: stores a browser by its id.
package com.intellij.ide.browsers;

import com.intellij.util.xmlb.Converter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WebBrowserReferenceConverter extends Converter<WebBrowser> {
  @Override
  public @Nullable WebBrowser fromString(@NotNull String value) {
    return WebBrowserManager.getInstance().findBrowserById(value);
  }

  @Override
  public @NotNull String toString(@NotNull WebBrowser browser) {
    return browser.getId().toString();
  }
}
