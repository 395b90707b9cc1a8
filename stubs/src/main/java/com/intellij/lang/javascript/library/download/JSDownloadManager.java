// Stand-in for the JavaScript plug-in's download manager: the folder downloaded libraries are saved in.
package com.intellij.lang.javascript.library.download;

import com.intellij.openapi.application.PathManager;

public final class JSDownloadManager {
  private JSDownloadManager() {
  }

  public static String getDefaultTargetDirPath() {
    return PathManager.getConfigDir().resolve("javascript").resolve("extLibs").toString();
  }
}
