package com.jetbrains.php.restClient;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.run.PhpDebugConnectionInitCallback;

import org.jetbrains.annotations.NotNull;

/**
 * Waits until the debug server an HTTP request's session listens on is ready; a server that failed to start is
 * reported to the project (there is no run configuration to report it for).
 */
final class PhpHttpRequestDebugInitCallback extends PhpDebugConnectionInitCallback {
  void waitForInitialization(@NotNull Project project) {
    // An error text comes back. Null or empty means there is nothing to report, and no warning is
    // shown.
    String error = awaitInitialization();
    if (StringUtil.isNotEmpty(error)) {
      PhpDebugUtil.showWarningNotification(project, PhpBundle.message("http.client.request.init.debug.connection.title"), error);
    }
  }
}
