// Stand-in for the platform's SlowOperations: marks a block that does slow work on the UI thread; the host does
// not check for that, so the mark only has to be closed.
package com.intellij.util;

import com.intellij.openapi.application.AccessToken;

public final class SlowOperations {
  private SlowOperations() {
  }

  public static AccessToken knownIssue(String ytIssueId) {
    return AccessToken.EMPTY_ACCESS_TOKEN;
  }
}
