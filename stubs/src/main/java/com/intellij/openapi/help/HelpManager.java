// Stand-in for the platform's HelpManager: opens a help topic. This host ships no help, so the topic is only logged.
package com.intellij.openapi.help;

import com.intellij.openapi.diagnostic.Logger;

public class HelpManager {
  private static final HelpManager INSTANCE = new HelpManager();

  public static HelpManager getInstance() {
    return INSTANCE;
  }

  public void invokeHelp(String id) {
    Logger.getInstance(HelpManager.class).info("help topic asked for: " + id);
  }
}
