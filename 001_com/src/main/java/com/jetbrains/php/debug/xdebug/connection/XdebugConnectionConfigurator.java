/*
 * Prepares a new Xdebug connection by sending a chain of DBGP feature-set requests, then
 * optionally asks to redirect stdout before handing control back through a callback. create builds
 * the request list from fixed defaults, two flags and the application-wide return-value setting.
 * configure first fires a separate eval that only logs server ini values, then walks the list with
 * asynchronous sends, where each response triggers the next send. onCompleted runs after the last
 * response and is the only place onConfigured is invoked.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.debug.PhpApplicationDebugConfiguration;
import com.jetbrains.php.debug.PhpDebugSessionLogger;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.FeatureSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.SetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StdoutRedirectRequest;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class XdebugConnectionConfigurator {
  private static final Logger LOG = Logger.getInstance(XdebugConnectionConfigurator.class);

  /**
   * PHP expression that joins five ini values with ';' so evalConfig can split the result back
   * into an array in this order.
   */
  public static final String CONFIG_SCRIPT =
    "ini_get('xdebug.coverage_enable').';'.ini_get('xdebug.profiler_enable').';'.ini_get('xdebug.remote_autostart').';'.ini_get('xdebug.remote_connect_back').';'.ini_get('xdebug.remote_mode')";

  private final List<FeatureSetRequest> myConfigurationCommand;
  private final boolean myWithOutputRedirect;

  /**
   * Always placed first in every list, in this order, before any optional requests.
   */
  private static final List<FeatureSetRequest> DEFAULT_PARAMETERS = List.of(DbgpRequest.setShowHidden(true),
                                                                            DbgpRequest.setMaxDepth(1),
                                                                            DbgpRequest.setMaxChildren(100),
                                                                            DbgpRequest.setExtendedProperties());

  private static final FeatureSetRequest RESOLVE_BREAKPOINTS = DbgpRequest.setResolvedBreakpoints();
  private static final FeatureSetRequest INCLUDE_RETURN_VALUE = DbgpRequest.includeReturnValue();
  private static final FeatureSetRequest REDIRECT = DbgpRequest.setNotifications();

  private XdebugConnectionConfigurator(@NotNull List<FeatureSetRequest> configurationCommand, boolean withOutputRedirect) {
    myConfigurationCommand = configurationCommand;
    myWithOutputRedirect = withOutputRedirect;
  }

  public static @NotNull XdebugConnectionConfigurator create(boolean withRedirect, boolean withResolveBreakpoints) {
    final List<FeatureSetRequest> configurations = new ArrayList<>(DEFAULT_PARAMETERS);
    // Notifications are enabled whenever resolved breakpoints are requested, even without
    // redirect; e.g. create(false, true) yields the four defaults, REDIRECT, then
    // RESOLVE_BREAKPOINTS, while myWithOutputRedirect stays false so no stdout redirect is sent.
    if (withRedirect || withResolveBreakpoints) {
      configurations.add(REDIRECT);
    }

    if (withResolveBreakpoints) {
      configurations.add(RESOLVE_BREAKPOINTS);
    }

    // The setting is read once here, so changing it later does not affect an already created
    // configurator.
    if (PhpApplicationDebugConfiguration.getInstance().getState().isXdebugReturnFunctionValueDebugging()) {
      configurations.add(INCLUDE_RETURN_VALUE);
    }

    return new XdebugConnectionConfigurator(configurations, withRedirect);
  }

  public void configure(@NotNull XdebugConnection connection, @NotNull Runnable onConfigured) {
    // The eval result does not gate the feature chain; it runs alongside it and its errors are
    // ignored.
    evalConfig(connection);

    // Guards setFeature, which calls get(0) and would fail on an empty list.
    if (myConfigurationCommand.isEmpty()) {
      onCompleted(connection, onConfigured);
    }
    else {
      setFeature(connection, 0, onConfigured);
    }
  }

  private static void evalConfig(@NotNull XdebugConnection connection) {
    if (PhpDebugSessionLogger.getInstance().isEnabled()) {
      connection.evalString(CONFIG_SCRIPT, "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
        @Override
        public void evaluated(@NotNull String result) {
          final String[] configurations = result.split(";");

          PhpDebugSessionLogger.getInstance().logDebugConfig(connection, configurations);
        }

        @Override
        public void errorOccurred() {
        }
      });
    }
  }

  // Sends the feature requests one after another; an unsupported one is logged and skipped.
  private void setFeature(@NotNull XdebugConnection connection, final int index, @NotNull final Runnable onConfigured) {
    // The index stays in range because it starts at 0 and only advances while it is below size -
    // 1.
    final FeatureSetRequest request = myConfigurationCommand.get(index);
    connection.send(request, new DbgpResponseHandler<SetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull SetResponse message) {
        onResponse();
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse response) {
        LOG.info("Xdebug protocol doesn't support command: '" + request + "'");
        onResponse();
      }

      private void onResponse() {
        // The next send happens only inside the response callback, so requests go out one at a
        // time in list order; e.g. with six requests, the response to index 5 leads to
        // onCompleted.
        if (index < myConfigurationCommand.size() - 1) {
          setFeature(connection, index + 1, onConfigured);
        }
        else {
          onCompleted(connection, onConfigured);
        }
      }
    });
  }

  private void onCompleted(@NotNull XdebugConnection connection, @NotNull Runnable onConfigured) {
    // A failed redirect is only logged; onConfigured still runs on both response paths, so session
    // start never depends on it.
    if (myWithOutputRedirect) {
      connection.send(new StdoutRedirectRequest(), new DbgpResponseHandler<SetResponse>() {
        @Override
        public void onSuccessResponse(@NotNull SetResponse message) {
          if (!message.isSuccess()) {
            LOG.info("Cannot redirect stdout");
          }
          onConfigured.run();
        }

        @Override
        public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
          LOG.info("Cannot redirect stdout: " + errorResponse.getErrorMessage());
          onConfigured.run();
        }
      });
    }
    else {
      onConfigured.run();
    }
  }
}
