// Stand-in for the HTTP client plug-in's HttpClientRequestProcessHandler: the process handler of a request being sent;
// ending it ends the request's run.
package com.intellij.httpClient.http.request.run;

import com.intellij.execution.process.ProcessHandler;

import java.io.OutputStream;

public class HttpClientRequestProcessHandler extends ProcessHandler {
  @Override
  protected void destroyProcessImpl() {
    notifyProcessTerminated(0);
  }

  @Override
  protected void detachProcessImpl() {
    notifyProcessDetached();
  }

  @Override
  public boolean detachIsDefault() {
    return false;
  }

  @Override
  public OutputStream getProcessInput() {
    return null;
  }
}
