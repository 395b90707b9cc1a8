/*
 * Builds a proxystop request that carries the project's stored IDE key. It reads the proxy's reply
 * as a success only when that reply is a successful ProxyStopResponse.
 */
package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpOutputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyStopResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the IDE key's registration back from the DBGp proxy ({@code proxystop}).
 */
public final class DBGPProxyCancelAction extends DBGPProxyActionBase {
  @Override
  protected @NotNull DbgpOutputMessage createOutputMessage(@NotNull Project project) {
    String ideKey = DBGPProxySettings.getInstance(project).getState().getIdeKey();
    // Double-brace initialization: an anonymous subclass whose initializer adds the k parameter,
    // capturing ideKey as an effectively final local.
    return new DbgpOutputMessage("proxystop") {{
      addParameter("k", ideKey);
    }};
  }

  @Override
  protected @NotNull ResponseResult createResponseResult(@NotNull DbgpInputMessage inputMessage) {
    if (inputMessage instanceof ProxyStopResponse && ((ProxyStopResponse)inputMessage).isSuccess()) {
      return ResponseResult.createSuccessResponseResult(PhpBundle.message("dbgp.proxy.ide.unregistered"));
    }
    // Any other reply type, or a stop that did not succeed, is reported as an error.
    return ResponseResult.createErrorResponseResult();
  }
}
