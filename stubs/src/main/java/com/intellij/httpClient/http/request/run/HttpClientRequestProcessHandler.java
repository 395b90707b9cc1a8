// Stand-in for the HTTP client plug-in's HttpClientRequestProcessHandler: the process handler of a request being sent,
// which runs no process of its own: ending it ends the request's run.
package com.intellij.httpClient.http.request.run;

import com.intellij.xdebugger.DefaultDebugProcessHandler;

public class HttpClientRequestProcessHandler extends DefaultDebugProcessHandler {
}
