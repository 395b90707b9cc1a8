/*
 * Builds a detach command that can carry a reason as its data payload; a null or empty reason
 * sends the bare command.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.Nullable;

public class DetachRequest extends DbgpRequest<StatusResponse> {
  private static final Logger LOG = Logger.getInstance(DetachRequest.class);

  public DetachRequest() {
    super(DetachRequest.DETACH_REQUEST);
  }

  public DetachRequest(@Nullable final String reason) {
    super(DetachRequest.DETACH_REQUEST);
    if (reason != null && !reason.isEmpty()) {

      // The reason is followed by a fixed pointer to help documentation, then sent UTF-8 encoded
      // and logged at info level.
      final String message = reason + ". For more information, refer to https://www.jetbrains.com/help/phpstorm/troubleshooting-php-debugging.html#detach-from-debug-session-reasons.";
      setData(message, "UTF-8");
      LOG.info("Sending detach request with reason: " + message);
    }
  }
}
