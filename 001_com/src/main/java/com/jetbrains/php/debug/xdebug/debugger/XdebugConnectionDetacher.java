/*
 * Detaches the debugger from an Xdebug engine by sending one opening request and then answering
 * each status reply until the engine reports it has stopped. start() picks the opening request
 * from the engine version: a detach request carrying the optional reason for version 3 or later,
 * otherwise a run request. Each reply goes to a fresh MyStatusResponseHandler, which passes the
 * status to the connection and sends the next request with another new handler.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.openapi.util.Version;
import com.jetbrains.php.debug.connection.PhpDebugConnectionDetacher;
import com.jetbrains.php.debug.connection.Request;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpStatus;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DetachRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.RunRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StopRequest;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugConnectionDetacher extends PhpDebugConnectionDetacher<XdebugConnection> {
  private final String myReason;

  public XdebugConnectionDetacher(XdebugConnection connection, @Nullable String reason) {
    super(connection);
    myReason = reason;
  }

  /**
   * Left empty because every reply is handled by the MyStatusResponseHandler passed along with
   * each send.
   */
  @Override
  protected void registerHandlers() {}

  @Override
  protected void start() {
    final Version xdebugVersion = getConnection().getEngineVersion();

    // An unknown (null) version takes the run-request path, as does any version below 3.
    if (xdebugVersion != null && xdebugVersion.isOrGreaterThan(3)) {
      getConnection().send(new DetachRequest(myReason), new MyStatusResponseHandler());
    }
    else {
      getConnection().send(new RunRequest(), new MyStatusResponseHandler());
    }
  }

  private class MyStatusResponseHandler extends DbgpResponseHandler<StatusResponse> {

    @Override
    public void onSuccessResponse(@NotNull StatusResponse message) {
      DbgpStatus status = message.getStatus();
      getConnection().onDebugSessionStatusChanged(status);
      // A STOPPED status ends the loop; a STOPPING status is answered with StopRequest; any other
      // status sends RunRequest again.
      if (status == DbgpStatus.STOPPED) {
        return;
      }
      final Request<StatusResponse> request = status == DbgpStatus.STOPPING
                                              ? new StopRequest()
                                              : new RunRequest();
      getConnection().send(request, new MyStatusResponseHandler());
    }

    /**
     * An error reply does not end the loop: it sends another run request with a new handler, so an
     * engine that keeps returning errors keeps receiving run requests.
     */
    @Override
    public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
      getConnection().send(new RunRequest(), new MyStatusResponseHandler());
    }
  }
}
