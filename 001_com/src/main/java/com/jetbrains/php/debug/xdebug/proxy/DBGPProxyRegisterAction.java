package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpOutputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyInitResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the IDE key with the DBGp proxy ({@code proxyinit}), naming the first Xdebug port the project listens on:
 * the proxy then sends the sessions started with that key to this IDE.
 */
public final class DBGPProxyRegisterAction extends DBGPProxyActionBase {
  @Override
  protected @NotNull DbgpOutputMessage createOutputMessage(@NotNull Project project) {
    String ideKey = DBGPProxySettings.getInstance(project).getState().getIdeKey();
    // Only the first Xdebug port is announced. The list must hold at least one port, or get(0)
    // throws.
    int port = PhpProjectDebugConfiguration.getInstance(project).getState().getXDebugDebugPorts().get(0);
    return new DbgpOutputMessage("proxyinit") {{
      // "p" is the port the proxy sends sessions to, and "k" is the key sessions are matched by.
      addParameter("p", port);
      addParameter("k", ideKey);
      addParameter("m", 1);
    }};
  }

  @Override
  protected @NotNull ResponseResult createResponseResult(@NotNull DbgpInputMessage inputMessage) {
    // A reply of any other type, or one whose success is false, is reported as an error.
    if (inputMessage instanceof ProxyInitResponse && ((ProxyInitResponse)inputMessage).isSuccess()) {
      return ResponseResult.createSuccessResponseResult(PhpBundle.message("dbgp.proxy.ide.registered"));
    }
    return ResponseResult.createErrorResponseResult();
  }
}
