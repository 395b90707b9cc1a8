// Stand-in for the HTTP client plug-in's RestClientIcons: each icon is the plain one the IconManager loads for its path.
package com.intellij.httpClient;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

public final class RestClientIcons {
  public static final Icon Http_requests_run_configuration =
    IconManager.getInstance().loadRasterizedIcon("icons/http_requests_run_configuration.svg", RestClientIcons.class.getClassLoader(), 0, 0);

  private RestClientIcons() {
  }
}
